/*
 * Tracks the cache state of audio URLs: one CacheItem per URL with file name, download state,
 * cached flag and progress, kept in insertion order. Maps are parsed from and saved to a JSON file
 * and merged with each other, and changes of state or cached flag are forwarded to the status
 * listener. File paths are built under the static root that init sets, so init has to run before
 * getFilePath or getRootPath are used.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file: URL to CacheItem. Every method is synchronized, since the cache
 * workers read a map on their own threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/** An empty sentinel. */
	public static final AudioCacheMap NULL_CACHE = new AudioCacheMap(null);

	/**
	 * One charset for hashing URLs and for the JSON bytes, so reading and writing agree.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Shared by all maps, guarded by the class lock, and null until init runs.
	 */
	private static String rootPath;

	/** Told of files the map itself deletes. */
	public DeleteListener deleteListener;
	/** Told of each change of an entry's state or cached flag. */
	public PlaylistState.StatusListener statusListener;

	/**
	 * Insertion order decides the order entries are written in; putting an existing key again, as
	 * mergeWith does, keeps its place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Sets the directory holding the cached files: audio_cache in the external files directory, or
	 * in the internal one when there is no external storage.
	 */
	public static synchronized void init(final Context c)
	{
		File dir = c.getExternalFilesDir(null);
		if (dir == null)
		{
			dir = c.getFilesDir();
		}
		rootPath = new File(dir, "audio_cache").getAbsolutePath();
	}

	public String getRootPath()
	{
		// Uses the same class lock as the static synchronized init, so the path set there is
		// visible here.
		synchronized (AudioCacheMap.class)
		{
			return rootPath;
		}
	}

	/**
	 * The lowercase MD5 hex of the URL, plus the extension of the URL's path if it has one of 1-5
	 * letters or digits.
	 */
	public synchronized String generateFilename(final String url)
	{
		StringBuilder name = new StringBuilder();
		try
		{
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(UTF_8)))
			{
				// Masking gives 0 to 255, so every byte becomes exactly two hex digits; a byte of
				// -1 becomes ff.
				name.append(String.format("%02x", b & 0xff));
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		String path = Uri.parse(url).getPath();
		if (path != null)
		{
			String extension = path.substring(path.lastIndexOf('/') + 1);
			int dot = extension.lastIndexOf('.');
			extension = dot < 0 ? "" : extension.substring(dot + 1);
			// Example: a name ending .tar.gz gives gz, while song.flac-v2 gives nothing, since the
			// hyphen fails the pattern.
			if (extension.matches("[A-Za-z0-9]{1,5}"))
			{
				name.append('.').append(extension);
			}
		}
		return name.toString();
	}

	/**
	 * Creates the entry or sets its file name; the state is kept.
	 */
	public synchronized void addItem(final String url, final String fileName)
	{
		// An existing entry only has its file name replaced, with null becoming the empty string;
		// its state, cached flag and progress are kept.
		CacheItem item = items.get(url);
		if (item == null)
		{
			items.put(url, new CacheItem(url, fileName));
		}
		else
		{
			item.fileName = fileName == null ? "" : fileName;
		}
	}

	public synchronized CacheItem getItem(final String key)
	{
		CacheItem item = items.get(key);
		// An unknown key gets CacheItem.getNotCached() and nothing is added, so lookups never
		// create entries.
		return item != null ? item : CacheItem.getNotCached();
	}

	public synchronized boolean isTracked(final String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(final String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The path of a tracked key's file; else, for a bare file name, that name under the root; else "".
	 */
	public synchronized String getFilePath(final String keyOrFileName)
	{
		CacheItem item = items.get(keyOrFileName);
		if (item != null && item.fileName.length() > 0)
		{
			return getRootPath() + "/" + item.fileName;
		}
		// Example: the untracked name abc.mp3 gives root/abc.mp3, while an untracked URL contains
		// a slash and gives the empty string, as do null and empty input.
		if (keyOrFileName != null && keyOrFileName.length() > 0 && keyOrFileName.indexOf('/') < 0)
		{
			return getRootPath() + "/" + keyOrFileName;
		}
		return "";
	}

	/**
	 * Creates a missing entry; a change is passed on to the status listener.
	 */
	public synchronized void setStatus(final String key, final CacheItem.CacheState status)
	{
		CacheItem item = getOrCreate(key);
		// Setting the current state again changes nothing and does not call the listener.
		if (item.state != status)
		{
			item.state = status;
			if (statusListener != null)
			{
				statusListener.setStatus(key, status);
			}
		}
	}

	public synchronized CacheItem.CacheState getStatus(final String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Tracked keys only; the listener is not told.
	 */
	public synchronized void setProgress(final String key, final int percent)
	{
		CacheItem item = items.get(key);
		if (item != null)
		{
			item.progress = percent;
		}
	}

	/**
	 * Creates a missing entry; a change is passed on to the status listener with the entry's state,
	 * so that it gets saved.
	 */
	public synchronized void setDownloaded(final String key, final boolean downloaded)
	{
		CacheItem item = getOrCreate(key);
		// Example: an entry DOWNLOADING with cached false, set to true, calls setStatus(key,
		// DOWNLOADING); the listener sees the state, not the flag.
		if (item.cached != downloaded)
		{
			item.cached = downloaded;
			if (statusListener != null)
			{
				statusListener.setStatus(key, item.state);
			}
		}
	}

	/**
	 * Copies the other map's entries in. On a conflict the other entry wins, unless only the entry
	 * here is cached.
	 */
	public synchronized void mergeWith(final AudioCacheMap other)
	{
		// snapshot takes copies under the other map's lock, so the entries stored here are never
		// shared with the other map.
		for (CacheItem otherItem : other.snapshot())
		{
			CacheItem item = items.get(otherItem.url);
			// Example: when the entry here is cached and the other is not, the entry here stays;
			// every other combination takes the other entry whole, and no listener is told.
			if (item == null || !item.cached || otherItem.cached)
			{
				items.put(otherItem.url, otherItem);
			}
		}
	}

	/**
	 * Reads a cache file (a JSON object holding "items"). A DOWNLOADING entry comes back QUEUED, since
	 * no download survives a restart.
	 */
	public static AudioCacheMap read(final InputStream in) throws IOException
	{
		// The whole stream is buffered before parsing; it is not closed here.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try
		{
			JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++)
			{
				JSONObject json = array.optJSONObject(i);
				String key = json == null ? "" : json.optString("key", "");
				// Entries that are not objects or have no key are skipped.
				if (key.length() == 0)
				{
					continue;
				}
				CacheItem item = new CacheItem(key, json.optString("fileName", ""));
				try
				{
					// An unknown state name falls back to NONE instead of failing the whole file.
					item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
				}
				catch (IllegalArgumentException e)
				{
					item.state = CacheItem.CacheState.NONE;
				}
				if (item.state == CacheItem.CacheState.DOWNLOADING)
				{
					item.state = CacheItem.CacheState.QUEUED;
				}
				item.cached = json.optBoolean("cached", false);
				item.progress = json.optInt("progress", 0);
				map.items.put(key, item);
			}
		}
		catch (JSONException e)
		{
			// Malformed JSON is rethrown as IOException, so callers handle one exception type.
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Writes a snapshot of the entries, taken under the lock.
	 */
	public void write(final OutputStream out) throws IOException
	{
		// Not synchronized itself; snapshot supplies a consistent copy, so slow output never holds
		// the lock.
		try
		{
			JSONArray array = new JSONArray();
			for (CacheItem item : snapshot())
			{
				array.put(new JSONObject()
						.put("key", item.url)
						.put("fileName", item.fileName)
						.put("state", item.state.name())
						.put("cached", item.cached)
						.put("progress", item.progress));
			}
			JSONObject json = new JSONObject().put("format", 1).put("items", array);
			out.write(json.toString().getBytes(UTF_8));
			out.flush();
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Copies of the entries, so they can be used outside the lock.
	 */
	private synchronized List<CacheItem> snapshot()
	{
		List<CacheItem> copies = new ArrayList<>(items.size());
		for (CacheItem item : items.values())
		{
			// Each copy is a new CacheItem, so later changes to the live entries do not alter the
			// list.
			CacheItem copy = new CacheItem(item.url, item.fileName);
			copy.state = item.state;
			copy.cached = item.cached;
			copy.progress = item.progress;
			copies.add(copy);
		}
		return copies;
	}

	private CacheItem getOrCreate(final String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key, "");
			items.put(key, item);
		}
		return item;
	}
}
