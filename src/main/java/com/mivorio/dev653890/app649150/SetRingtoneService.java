/*
 * Runs on the IntentService worker thread: onHandleIntent reads the track, its asset folder and
 * the sound type, and setDefault does the work. setDefault gets the bytes through open, which
 * takes the first source that has them, copies them into a public media folder with copy, then
 * replaces any MediaStore row for that path and sets the new row as the default. A temporary
 * download file in the cache directory is always deleted afterwards. Every IOException on the way
 * becomes an ERROR broadcast carrying its text; otherwise RINGTONE_SET is sent.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (from the assets, the
 * cache or the network) into the matching public folder, registers the copy in MediaStore and sets it as
 * the default. The outcome goes out as a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev653890.app649150.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653890.app649150.extra.ERROR_MESSAGE";

	private static final String CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent broadcast;
		try
		{
			setDefault(item, folder, type);
			broadcast = new Intent(BROADCAST_RINGTONE_SET);
		}
		catch (IOException e)
		{
			broadcast = new Intent(BROADCAST_ERROR);
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// The category goes on both outcomes, so a receiver whose filter names CATEGORY_DEFAULT
		// still matches either broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setDefault(AudioItem item, String folder, int type) throws IOException
	{
		// For a url ending in "/songs/bell.mp3" this gives "bell.mp3", so the extension becomes
		// "mp3"; a name with no dot gives an empty extension and a copy without one.
		String fileName = Uri.parse(item.url).getLastPathSegment();
		int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? fileName.substring(dot + 1) : "";
		String title = item.title != null && item.title.length() > 0 ? item.title : fileName;

		// Any type other than notification or alarm lands in the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot create " + dir);
		}
		// Characters that are illegal in file names are replaced, so the title "A/B: C" with
		// extension mp3 becomes "A_B_ C.mp3"; the same title therefore always maps to the same
		// file, which is overwritten.
		File file = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + (dot >= 0 ? "." + extension : ""));

		File download = new File(getCacheDir(), "ringtone.download");
		try
		{
			copy(open(item, folder, download), file);
		}
		finally
		{
			// Runs whether or not the copy worked, and also when the track never needed a
			// download.
			download.delete();
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		// Exactly one of the three flags is true, matching the folder chosen above; an unknown
		// type sets none of them.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// A row left by an earlier copy of the same file would block the insert.
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null)
		{
			throw new IOException("MediaStore refused " + file);
		}
		// The default is set from the new row's uri, so it needs the insert above to succeed
		// first.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** The track's bytes: from the assets, from the cached file, or downloaded into the given file. */
	private InputStream open(AudioItem item, String folder, File download) throws IOException
	{
		if (item.isAsset())
		{
			// A non-empty folder is prefixed, so folder "tones" and url "bell.mp3" open
			// "tones/bell.mp3" from the assets.
			return getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
		}

		// The cache may not be loaded yet (null); then, as on a miss, the track is downloaded.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
		if (cache != null && cache.isCached(item.url))
		{
			return new FileInputStream(cache.getFilePath(item.url));
		}

		Downloader.download(item.url, download, null, Collections.singleton("text/html"), new Downloader.ProgressListener()
		{
			@Override
			public int getBufferSize()
			{
				// Downloads in 64 KiB chunks; progress and total size are ignored because nothing
				// here shows them.
				return 64 * 1024;
			}

			@Override
			public boolean reportProgress(long numBytes)
			{
				return false;
			}

			@Override
			public void setTotalBytes(long totalBytes)
			{
			}
		});
		return new FileInputStream(download);
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		// Both streams are closed even when a read or write fails, and the caller hands over
		// ownership of the input stream.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8 KiB chunks until read returns -1 at the end of the stream.
			while ((count = input.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
	}
}
