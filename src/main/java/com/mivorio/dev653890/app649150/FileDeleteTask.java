/*
 * Deletes the given paths on AsyncTask's background thread and hands one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev653890.app649150;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * True when none of the paths exists afterwards.
	 */
	@Override
	protected Boolean doInBackground(final String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A missing path counts as deleted. A failed delete makes the result false, but the
			// loop still tries the remaining paths.
			if (file.exists() && !file.delete())
			{
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onResult(success);
	}
}
