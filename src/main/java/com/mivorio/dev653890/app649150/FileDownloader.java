/*
 * Runs file downloads as an IntentService. Each start intent carries a source URI, a target path
 * and options, and onHandleIntent handles them one at a time on the worker thread. It reports
 * downloading, progress, downloaded, cancelled and error states as local broadcasts that repeat
 * the request's extras. downloadFile resolves the target file, holds a wifi lock and hands the
 * transfer to Downloader with a DownloadProgressListener that turns its callbacks into progress
 * broadcasts. A cancel intent is handled in onStartCommand on the main thread, which sets the
 * volatile cancelled flags; onHandleIntent checks the service's flag after the download returns.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.mivorio.dev653890.app649150.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev653890.app649150.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev653890.app649150.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev653890.app649150.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev653890.app649150.FileDownloader.broadcast.PROGRESS";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev653890.app649150.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev653890.app649150.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev653890.app649150.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev653890.app649150.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev653890.app649150.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev653890.app649150.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev653890.app649150.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev653890.app649150.extra.TOTAL_BYTES";

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	DownloadProgressListener progressListener;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * fromUri and timestamp describe the request now being handled; onStartCommand compares a
	 * cancel intent against them.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent)
	{
		if (fromUri == null || toPath == null)
		{
			return null;
		}

		// If toPath names a directory, the file name is guessed from the URI and placed inside it;
		// otherwise toPath is the file itself.
		File file = new File(toPath);
		if (file.isDirectory())
		{
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, fileName);
		}

		// With overwrite off, an existing file is returned untouched and counts as a success, so
		// onHandleIntent still broadcasts DOWNLOADED for it.
		if (!overwrite && file.exists())
		{
			return file;
		}

		// Use a wifi lock if possible
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so the single release in finally frees it; a failed
				// acquire is only logged and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			// DOWNLOADING is sent before the transfer with the resolved absolute path, which
			// differs from toPath when a directory was given.
			final Intent downloadingIntent = new Intent();
			downloadingIntent.setAction(BROADCAST_DOWNLOADING);
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				downloadingIntent.putExtras(originalIntent.getExtras());
			}
			downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
			localBroadcastManager.sendBroadcast(downloadingIntent);

			// Kept in a field so onStartCommand and onDestroy can flag the running transfer as
			// cancelled; it gets a copy of the request intent for its broadcasts.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			return file;
		}
		catch (IOException e)
		{
			// An IO failure is reported as ERROR and null is returned, so onHandleIntent sends no
			// DOWNLOADED broadcast.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);

			return null;
		}
		finally
		{
			// isHeld avoids releasing a lock whose acquire failed.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
	}

	private void broadcastCancelled(final String fromUri, final Intent originalIntent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Marks any running transfer cancelled when the service is torn down.
		this.cancelled = true;
		if (this.progressListener != null)
		{
			this.progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A cancel was handled in onStartCommand
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Overwrite defaults to true and timestamp to 0, which onStartCommand treats as having no
		// timestamp.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The same check as in downloadFile, made here so a missing parameter produces an ERROR
		// broadcast rather than a silent null.
		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked before the result, so a cancel that arrived during the transfer outranks a
		// returned file.
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (downloadedFile != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean timestampIsValid = true;
				// A zero timestamp on either side skips the check; otherwise a cancel older than
				// the current request is ignored, e.g. with a current timestamp of 1000 a cancel
				// stamped 900 is ignored, while 1000 or 1200 is accepted.
				if (timestamp != 0 && this.timestamp != 0)
				{
					if (timestamp < this.timestamp)
					{
						timestampIsValid = false;
					}
				}
				// A cancel without a URI stops whatever is running; one with a URI must equal the
				// current request's URI, and an empty URI never matches.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampIsValid))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}

					// The CANCELLED broadcast carries the current request's URI rather than the
					// cancel's, and stopSelf ends the service.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is still passed on, so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Bridges Downloader callbacks to PROGRESS broadcasts for one request and carries that
	 * request's cancel flag.
	 */
	private final class DownloadProgressListener implements Downloader.ProgressListener
	{
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		volatile boolean cancelled;

		DownloadProgressListener(final String fromUri, final Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but at least 2 MB
			int minimumBufferSize = 2 * 1024 * 1024;
			// Example: a total of 100,000,000 bytes gives 5,000,000; a total of 10,000,000 gives
			// 500,000, so the 2,097,152 minimum is used, as it also is while totalBytes is still
			// 0.
			return Math.max((int) (totalBytes * 0.05), minimumBufferSize);
		}

		@Override
		public final boolean reportProgress(long numBytes)
		{
			// Progress is broadcast only until the listener is cancelled, and the flag is returned
			// to the caller on each call.
			if (!cancelled)
			{
				broadcastProgress(fromUri, numBytes, totalBytes, originalIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PROGRESS);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				broadcastIntent.putExtras(originalIntent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
			broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
}
