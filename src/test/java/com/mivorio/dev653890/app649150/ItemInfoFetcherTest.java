/*
 * Points ItemInfoFetcher at a local server whose /7.html holds a status page and checks what its
 * callback receives. fetch runs the task, waits for the background work with get, then idles the
 * main looper so callbacks posted there run before the asserts. Results and errors land in heard
 * in order.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoFetcherTest
{
	private LocalHttpServer server;

	/** What the callback heard, in order. */
	private final List<Object> heard = new ArrayList<>();

	/**
	 * onError adds two entries, the URL and then the code, so one failure followed by a result
	 * makes three.
	 */
	private final ItemInfoFetcher.LoadCallback callback = new ItemInfoFetcher.LoadCallback()
	{
		@Override
		public void onLoaded(ItemResult result)
		{
			heard.add(result);
		}

		@Override
		public void onError(String url, int code)
		{
			heard.add(url);
			heard.add(code);
		}
	};

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/** Serves {@code page} as the status page /7.html on 127.0.0.1; returns the stream's URL. */
	private String serveStatusPage(final String page) throws Exception
	{
		server = new LocalHttpServer();
		server.serve("/7.html", 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
		// The fetcher is given the /stream URL but only /7.html is served, so a successful read
		// shows it fetched /7.html on the same host.
		return server.url("/stream");
	}

	private void fetch(final String url) throws Exception
	{
		ItemInfoFetcher fetcher = new ItemInfoFetcher(callback);
		fetcher.execute(url);
		fetcher.get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void readsTheSevenFieldsOfTheStreamServersStatusPage() throws Exception
	{
		// The body holds comma-separated fields: 12,1,40,100,9,128 become current listeners,
		// status, peak, max, unique listeners and bitrate. Everything after the sixth comma,
		// commas included, is the title, with &amp; decoded.
		fetch(serveStatusPage("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band &amp; Singer - Song, Live</body></html>"));

		assertEquals(1, heard.size());
		ItemResult result = (ItemResult) heard.get(0);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.streamStatus);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band & Singer - Song, Live", result.getSongTitle());
	}

	@Test
	public void failuresReportTheCodeAndTheUrlGivenToExecuteThenTheEmptyResult() throws Exception
	{
		String url = serveStatusPage("<html><body>Welcome to the radio</body></html>");
		fetch(url);
		// A page without the fields reports code -3, and then the empty result; assertSame shows
		// that empty() returns one shared instance.
		assertEquals(3, heard.size());
		assertEquals(url, heard.get(0));
		assertEquals(-3, heard.get(1));
		assertSame(ItemResult.empty(), heard.get(2));

		heard.clear();
		int closedPort;
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the
		// connection fails and the code is -1.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/stream";
		fetch(unreachable);
		assertEquals(3, heard.size());
		assertEquals(unreachable, heard.get(0));
		assertEquals(-1, heard.get(1));
		assertSame(ItemResult.empty(), heard.get(2));
	}
}
