/*
 * Loads one cache file per intent on the service's worker thread, parses it into an AudioCacheMap
 * and announces the outcome with a local broadcast whose action is the prefix plus LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. The reply carries the file name and merge flag back
 * unchanged, with the flag false when the request had none.
 */
package com.mivorio.dev653890.app649150;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files, registers the map with
 * AudioCacheService.putCache and then reports LOADED. Requests are handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649150.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev653890.app649150.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev653890.app649150.AudioCacheLoader.broadcast.";

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try (InputStream in = openFileInput(filename))
		{
			AudioCacheMap map = AudioCacheMap.read(in);
			// Checked after the read, so a map parsed while the service was being destroyed is
			// dropped and never registered.
			if (destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				// Registered before the broadcast, since the service's receiver looks the map up.
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, its superclass, so a missing file gets its own result
			// instead of ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent response = new Intent(BROADCAST_PREFIX + result);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		response.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
}
