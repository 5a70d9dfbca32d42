/*
 * The default methods route each outcome of a tag fetch down to one final hook. Completion passes
 * the info to onItemInfo and failure passes null. onItemInfo splits a non-null info into four
 * strings, and the four-string onTrackInfo then passes the shared ItemResult.empty() on. Start and
 * cancel stop at their own empty methods.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;

/**
 * Hears of a tag fetch ({@link AssetInfoFetcher}, {@link HtmlInfoFetcher}) on the main thread.
 * An implementer overrides one level: the {@code task*} methods, {@link #onItemInfo} (null on
 * failure), {@code onTrackInfo(String, String, String, String)} (all null on failure) or
 * {@code onTrackInfo(ItemResult)}. The context argument is always null.
 */
public interface ItemCallback
{
	default void taskStarted(Context context)
	{
	}

	default void taskCancelled(Context context)
	{
	}

	default void taskCompleted(Context context, ItemInfo info)
	{
		// The info goes on unchanged, so an override of onItemInfo sees success and failure apart
		// only by null.
		onItemInfo(info);
	}

	default void taskFailed(Context context, String reason)
	{
		onItemInfo(null);
	}

	default void onItemInfo(ItemInfo info)
	{
		if (info == null)
		{
			onTrackInfo(null, null, null, null);
		}
		else
		{
			// The four fields go on as they are; by the class's own rule the fetchers give "" for
			// a missing tag, never null.
			onTrackInfo(info.title, info.artist, info.album, info.year);
		}
	}

	default void onTrackInfo(String title, String artist, String album, String year)
	{
		// The four strings are not carried over, so an override of onTrackInfo(ItemResult) alone
		// always receives the shared empty instance.
		onTrackInfo(ItemResult.empty());
	}

	default void onTrackInfo(ItemResult result)
	{
	}
}
