/*
 * Reads an asset's audio tags off the caller's thread with MediaMetadataRetriever and reports
 * through an ItemCallback. The order is taskStarted first, then taskCompleted with the ItemInfo
 * built from the tags, taskFailed with the saved error text, or taskCancelled, each passed null as
 * the first argument. The task owns the descriptor it runs with and closes it whether reading
 * succeeds or not.
 */
package com.mivorio.dev653890.app649150;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. Execute with the asset's open descriptor, which the task closes.
 */
class AssetInfoFetcher extends TrackInfoTask<AssetFileDescriptor, ItemInfo>
{
	private final ItemCallback callback;

	AssetInfoFetcher(final ItemCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		callback.taskStarted(null);
	}

	@Override
	protected ItemInfo doInBackground(final AssetFileDescriptor... afds)
	{
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length limit reading to the asset's own bytes, since an asset
			// descriptor can point inside a larger file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return HtmlInfoFetcher.readTags(retriever);
		}
		catch (Exception e)
		{
			// onPostExecute tells failure apart only by a null result, so the reason has to be
			// stored before returning null.
			errorReason = e.toString();
			return null;
		}
		finally
		{
			HtmlInfoFetcher.release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				// nothing left to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(final ItemInfo info)
	{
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
		callback.taskCancelled(null);
	}
}
