/*
 * Marks a holder of playlist and cache state, with a callback for cache entry state changes.
 */
package com.mivorio.dev653890.app649150;

/**
 * Marks a holder of playlist and cache state.
 */
public interface PlaylistState
{
	/**
	 * Told when the state of a cache entry changes.
	 */
	interface StatusListener
	{
		void setStatus(String key, CacheItem.CacheState status);
	}
}
