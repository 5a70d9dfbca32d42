/*
 * Saves one registered AudioCacheMap per intent to the app's private storage and announces the
 * outcome with a local broadcast, the prefix plus SAVED, CANCELLED or ERROR, carrying the file
 * name. The map is taken from AudioCacheService.getCache, so it must be registered there under the
 * same file name before the intent is handled; a missing map yields ERROR.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that private file. Started
 * with startForegroundService, so it runs in the foreground while it lives.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649150.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev653890.app649150.AudioCacheSaver.broadcast.";
	/** Not R.id.audio_download_notification, which AudioCacheService raises and drops itself. */
	private static final int NOTIFICATION_ID = 174501;

	/**
	 * Volatile since onDestroy writes it on the main thread and the worker thread reads it.
	 */
	private volatile boolean destroyed;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The quiet notification of the cache workers, on AudioCacheService's channel.
	 */
	static Notification buildNotification(final Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Writes the map to filename + ".tmp" and renames that onto filename.
	 */
	static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		File tmp = context.getFileStreamPath(filename + ".tmp");
		// Output goes to the temporary file first, so a failure partway through leaves the
		// existing file untouched.
		try (FileOutputStream out = new FileOutputStream(tmp))
		{
			map.write(out);
		}
		// renameTo moves the temporary file onto the final name; when it fails, the temporary copy
		// is deleted and the error is thrown.
		if (!tmp.renameTo(file))
		{
			tmp.delete();
			throw new IOException("Unable to rename " + tmp);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called at creation, since a service started with startForegroundService has to enter the
		// foreground promptly.
		startForeground(NOTIFICATION_ID, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (destroyed)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// The failure is only logged, and the result stays ERROR.
				e.printStackTrace();
			}
		}

		Intent response = new Intent(BROADCAST_PREFIX + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}
}
