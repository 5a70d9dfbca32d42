/*
 * The work runs in three steps. doInBackground derives the status URL from the stream URL's
 * protocol, host and port, read fetches at most 8 KB of it, and parse splits the body into six
 * numbers and a title. Every failure goes through fail, which records a code and reason in
 * errorCode and errorReason and returns null. onPostExecute turns a non-null result into
 * taskCompleted, and turns null into onError followed by taskFailed. The url field is written in
 * doInBackground and read in onPostExecute, so both report the URL given to execute.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page ("/7.html", SHOUTcast v1) of a live stream's server and reads its seven
 * comma-separated fields. Execute with the stream's URL.
 */
class ItemInfoFetcher extends TrackInfoTask<String, ItemResult>
{
	/** An I/O error: host unreachable, timeout, reset. */
	private static final int ERROR_IO = -1;
	/** Not a status page: HTTP status other than 200, a bad URL, too few or non-numeric fields. */
	private static final int ERROR_NOT_STATUS_PAGE = -3;

	/**
	 * Milliseconds, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Longer pages are cut at this many bytes, which can shorten the song title at the end of the
	 * fields.
	 */
	private static final int MAX_BYTES = 8192;
	/**
	 * Lazy and DOTALL, so group 1 is the text from the first body start tag up to the first
	 * closing tag, line breaks included.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Hears of a status fetch on the main thread. An implementer overrides the {@code task*}
	 * methods, or {@link #onLoaded} (given {@link ItemResult#empty()} on failure) and
	 * {@link #onError} (the URL given to execute and the error code, before the failure is
	 * delivered). The context argument is always null.
	 */
	public interface LoadCallback
	{
		default void taskStarted(Context context)
		{
		}

		default void taskCancelled(Context context)
		{
		}

		default void taskCompleted(Context context, ItemResult result)
		{
			onLoaded(result);
		}

		default void taskFailed(Context context, String reason)
		{
			onLoaded(ItemResult.empty());
		}

		default void onLoaded(ItemResult result)
		{
		}

		default void onError(String url, int code)
		{
		}
	}

	private final LoadCallback callback;
	private String url;

	ItemInfoFetcher(final LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		callback.taskStarted(null);
	}

	@Override
	protected ItemResult doInBackground(final String... urls)
	{
		// Only the first argument is used. It is kept in a field so onPostExecute can hand it to
		// onError.
		url = urls[0];
		String page;
		try
		{
			URL streamUrl = new URL(url);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			page = read(statusUrl);
		}
		catch (MalformedURLException e)
		{
			return fail(ERROR_NOT_STATUS_PAGE, e.toString());
		}
		catch (IOException e)
		{
			return fail(ERROR_IO, e.toString());
		}
		// A null page means read has already recorded the HTTP status through fail, so that error
		// is kept rather than overwritten.
		if (page == null)
		{
			return null;
		}
		return parse(page);
	}

	/**
	 * The page's text, at most 8 KB of it; null (with the error set) for an HTTP status other
	 * than 200.
	 */
	private String read(final URL statusUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		try
		{
			// the server answers only browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
			{
				fail(ERROR_NOT_STATUS_PAGE, "HTTP " + status);
				return null;
			}
			byte[] buffer = new byte[MAX_BYTES];
			int length = 0;
			InputStream in = connection.getInputStream();
			try
			{
				int n;
				// Each read asks only for the room left, so length never passes MAX_BYTES. The
				// loop ends at end of stream or when the buffer is full.
				while (length < MAX_BYTES && (n = in.read(buffer, length, MAX_BYTES - length)) != -1)
				{
					length += n;
				}
			}
			finally
			{
				in.close();
			}
			// Only the bytes actually read are decoded. A multi-byte character cut at the limit
			// decodes to a replacement character.
			return new String(buffer, 0, length, "UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * The fields currentlisteners, streamstatus, peaklisteners, maxlisteners, uniquelisteners,
	 * bitrate, songtitle of the page body.
	 */
	private ItemResult parse(final String page)
	{
		Matcher body = BODY.matcher(page);
		// Without a body element, all tags are stripped from the whole page instead.
		String text = body.find() ? body.group(1) : page.replaceAll("<[^>]*>", "");
		// The limit of 7 keeps commas inside the title. For example "5,1,9,100,7,128,Artist, Song"
		// gives fields[6] = "Artist, Song".
		String[] fields = text.split(",", 7);
		if (fields.length < 7)
		{
			return fail(ERROR_NOT_STATUS_PAGE, "not a status page");
		}
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < numbers.length; i++)
			{
				// trim allows spaces around the numbers. An empty field or a value outside the int
				// range also throws NumberFormatException.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return fail(ERROR_NOT_STATUS_PAGE, "not a status page: " + e.getMessage());
		}
		// fromHtml turns entities such as &amp; in the title into plain characters.
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		return new ItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}

	/**
	 * Returns null so every caller can write return fail(...) and end the background work in one
	 * step.
	 */
	private ItemResult fail(final int code, final String reason)
	{
		errorCode = code;
		errorReason = reason;
		return null;
	}

	@Override
	protected void onPostExecute(final ItemResult result)
	{
		if (result != null)
		{
			callback.taskCompleted(null, result);
		}
		else
		{
			// onError runs first, so an implementer has the code before the empty result arrives
			// through taskFailed.
			callback.onError(url, errorCode);
			callback.taskFailed(null, errorReason);
		}
	}

	@Override
	protected void onCancelled(final ItemResult result)
	{
		// A cancelled fetch gets only this call, with neither completion nor failure.
		callback.taskCancelled(null);
	}
}
