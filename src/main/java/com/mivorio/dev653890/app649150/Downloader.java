/*
 * Downloads a URL to a file in two steps. connect follows redirects by hand and returns the final
 * connection. download then checks the status and content type, copies the body into a ".part"
 * file while reporting progress, and renames it onto the target. Any IOException deletes the part
 * file and is rethrown, and the connection is always disconnected in finally. The listener sets
 * the reporting interval and can stop the copy by returning true.
 */
package com.mivorio.dev653890.app649150;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP(S), reporting progress to a listener that can cancel.
 */
public class Downloader
{
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Told the total size, then the bytes received so far every getBufferSize() bytes and at the end.
	 */
	public interface ProgressListener
	{
		int getBufferSize();

		/**
		 * @return true to cancel the download
		 */
		boolean reportProgress(long numBytes);

		/**
		 * @param totalBytes the content length, 0 if unknown
		 */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Streams into toFile + ".part" and renames that onto toFile once complete, so toFile is never
	 * partial. A cancelled download deletes the part file and returns normally.
	 *
	 * @param acceptHeader sent as Accept when not null
	 * @param unacceptableMimeTypes content types (lowercase, without parameters) that are refused
	 * @throws IOException on a bad URL, a non-2xx answer, a refused content type or a failed transfer
	 */
	public static void download(final String fromUri, final File toFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = connect(fromUri, acceptHeader);
		File partFile = new File(toFile.getPath() + ".part");
		try
		{
			int code = connection.getResponseCode();
			// Also rejects a 3xx left by connect, e.g. a 302 without Location gives "HTTP 302".
			if (code < 200 || code > 299)
			{
				throw new IOException("HTTP " + code);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				int ix = contentType.indexOf(';');
				// For example "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup.
				contentType = (ix >= 0 ? contentType.substring(0, ix) : contentType).trim().toLowerCase(Locale.ROOT);
				if (unacceptableMimeTypes.contains(contentType))
				{
					throw new IOException("Unacceptable content type " + contentType);
				}
			}
			// getContentLength gives -1 when unknown, which is clamped to 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				byte[] buffer = new byte[8192];
				long numBytes = 0;
				// With a buffer size of 65536, the first report comes at the first read that
				// reaches 65536 bytes, e.g. 65540, and the next at 131076 or more; counts vary
				// with read sizes.
				long nextReport = listener.getBufferSize();
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					numBytes += n;
					if (numBytes >= nextReport)
					{
						nextReport = numBytes + listener.getBufferSize();
						cancelled = listener.reportProgress(numBytes);
					}
				}
				// A final report carries the full count unless the copy was already cancelled;
				// returning true here still discards the finished part file.
				if (!cancelled)
				{
					cancelled = listener.reportProgress(numBytes);
				}
			}
			if (cancelled)
			{
				// A cancelled download leaves toFile untouched.
				partFile.delete();
			}
			else if (!partFile.renameTo(toFile))
			{
				throw new IOException("Unable to rename " + partFile + " to " + toFile);
			}
		}
		catch (IOException e)
		{
			// Also reached by the status, content-type and rename errors thrown above.
			partFile.delete();
			throw e;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Opens the connection, following up to MAX_REDIRECTS redirects, also between http and https
	 * (which HttpURLConnection does not follow by itself).
	 */
	private static HttpURLConnection connect(final String fromUri, final String acceptHeader) throws IOException
	{
		// A bad URL throws MalformedURLException, an IOException
		URL url = new URL(fromUri);
		// With MAX_REDIRECTS 5, the response after five hops is returned whatever it is, and
		// download then rejects a 3xx.
		for (int redirects = 0; ; redirects++)
		{
			// Checked again on each redirect target, so a redirect to another scheme fails.
			if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
			{
				throw new IOException("Not an HTTP URL: " + url);
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Redirects are followed by hand so that http/https switches are handled and counted.
			connection.setInstanceFollowRedirects(false);
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code < 300 || code > 399 || location == null || redirects >= MAX_REDIRECTS)
			{
				return connection;
			}
			connection.disconnect();
			url = new URL(url, location);
		}
	}
}
