/*
 * Reads a track's tags with MediaMetadataRetriever on the background thread and reports to an
 * ItemCallback on the main thread. taskStarted comes first, then exactly one of taskCompleted with
 * the ItemInfo, taskFailed with the error text, or taskCancelled. readTags and release are static
 * and package-visible, so the same tag rules can serve other tasks. Only urls[0] is read.
 */
package com.mivorio.dev653890.app649150;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the tags of a track that is not an asset: an http(s) URL or a file path. Execute with the
 * track's URL.
 */
class HtmlInfoFetcher extends TrackInfoTask<String, ItemInfo>
{
	/**
	 * Four digits in a row; the first match in the date tag is taken.
	 */
	private static final Pattern YEAR = Pattern.compile("\\d{4}");

	private final ItemCallback callback;

	HtmlInfoFetcher(final ItemCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		callback.taskStarted(null);
	}

	@Override
	protected ItemInfo doInBackground(final String... urls)
	{
		String url = urls[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if (url.startsWith("http://") || url.startsWith("https://"))
			{
				// Remote sources go through the headers overload; the empty map adds no headers.
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		}
		catch (Exception e)
		{
			// Any exception becomes a null result with its text in errorReason, which
			// onPostExecute passes to taskFailed.
			errorReason = e.toString();
			return null;
		}
		finally
		{
			// Runs on every path, success or failure.
			release(retriever);
		}
	}

	/**
	 * Title, artist (else album artist), album and year (else the first four digits of the date);
	 * "" for a missing tag.
	 */
	static ItemInfo readTags(final MediaMetadataRetriever retriever)
	{
		String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist.isEmpty())
		{
			artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year.isEmpty())
		{
			// For example a date of "20190301T000000.000Z" gives the year "2019".
			Matcher date = YEAR.matcher(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE));
			if (date.find())
			{
				year = date.group();
			}
		}
		return new ItemInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
	}

	private static String tag(final MediaMetadataRetriever retriever, final int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	static void release(final MediaMetadataRetriever retriever)
	{
		try
		{
			// Release errors are swallowed so they cannot replace the result or the original
			// exception.
			retriever.release();
		}
		catch (Exception e)
		{
			// already released or never set up
		}
	}

	@Override
	protected void onPostExecute(final ItemInfo info)
	{
		// Only an exception yields null; a source with no tags still completes, with "" fields.
		if (info != null)
		{
			callback.taskCompleted(null, info);
		}
		else
		{
			callback.taskFailed(null, errorReason);
		}
	}

	@Override
	protected void onCancelled(final ItemInfo info)
	{
		// Called instead of onPostExecute after a cancel, so only one final callback follows
		// taskStarted.
		callback.taskCancelled(null);
	}
}
