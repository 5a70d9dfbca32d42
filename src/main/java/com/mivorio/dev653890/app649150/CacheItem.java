/*
 * Holds one cache entry's URL, file name, state, cached flag and progress as public fields, with a
 * shared instance standing for a URL that is not cached.
 */
package com.mivorio.dev653890.app649150;

/**
 * One entry of the download cache: the file kept for a URL and its state.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One shared, mutable instance: null url, empty file name, state NONE; changing its fields
	 * changes it for every caller.
	 */
	private static final CacheItem NOT_CACHED = new CacheItem(null, "");

	public String url;
	/** Name relative to the cache root, "" if none. */
	public String fileName;
	public CacheState state = CacheState.NONE;
	public boolean cached;
	public int progress;

	public CacheItem(String url, String fileName)
	{
		this.url = url;
		// Null becomes "", so fileName is never null.
		this.fileName = fileName == null ? "" : fileName;
	}

	public static CacheItem getNotCached()
	{
		return NOT_CACHED;
	}
}
