/*
 * Marks one downloaded file as cached in a named cache file on the worker thread, then reports
 * SAVED, CANCELLED or ERROR through a local broadcast. onHandleIntent uses the map
 * AudioCacheService holds for that file name if there is one, else reads the file from app-private
 * storage, else starts an empty map. It then adds the key when untracked, marks it downloaded and
 * writes the map with AudioCacheSaver.write. The destroyed flag set by onDestroy skips only the
 * write. The broadcast action is the prefix plus the result word.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the
 * registered map, else the file on disk, else a new map. Runs in the foreground like
 * AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev653890.app649150.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev653890.app649150.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev653890.app649150.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev653890.app649150.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev653890.app649150.extra.AUTOPLAY_INTENT";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev653890.app649150.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 174502;

	/**
	 * Written by onDestroy on the main thread and read by the worker in onHandleIntent; volatile
	 * so the worker sees the change.
	 */
	private volatile boolean destroyed;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Goes foreground once per instance, before any intent is handled, using AudioCacheSaver's
		// notification.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				// Only FileNotFoundException gives a fresh map; any other read error reaches the
				// outer catch and yields ERROR.
				try (InputStream in = openFileInput(filename))
				{
					map = AudioCacheMap.read(in);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// An untracked key gets an entry named after the last segment of path, e.g.
			// "/x/cache/a1.mp3" gives "a1.mp3".
			if (!map.isTracked(key))
			{
				map.addItem(key, new File(path).getName());
			}
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// By now the map is already changed in memory, and that is the shared map when one was
			// registered; only the write is skipped.
			if (destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheSaver.write(this, filename, map);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		// For example a failed read sends BROADCAST_PREFIX + "ERROR" with the key only; path and
		// autoplay extras go out only with SAVED.
		Intent response = new Intent(BROADCAST_PREFIX + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_KEY, key);
		if ("SAVED".equals(result))
		{
			// Echoed, since the service fires the autoplay intent once the entry is saved.
			response.putExtra(EXTRA_PATH, path);
			response.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			response.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		stopForeground(true);
		super.onDestroy();
	}
}
