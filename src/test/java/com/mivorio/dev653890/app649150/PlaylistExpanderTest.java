/*
 * Exercises Playlist.PlaylistExpander against a local server. /feed answers at once with an RSS
 * feed of two audio episodes and one video, while /slow signals slowRequested and then blocks
 * until released. Feed entries are replaced by their audio enclosures and unreachable feeds are
 * dropped. A cancel during a slow fetch keeps the rest of the list from being fetched. stopServer
 * releases the slow handler before stopping, so its handler thread is not left blocked.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
	/**
	 * Only the audio enclosures are expected to survive: the video/mp4 item is dropped, and One
	 * keeps its description.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
		+ "<item><title>One</title><description>First</description>"
		+ "<enclosure url=\"https://example.org/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
		+ "<item><title>Video</title><enclosure url=\"https://example.org/v.mp4\" type=\"video/mp4\"/></item>"
		+ "<item><title>Two</title><enclosure url=\"https://example.org/2.m4a\" type=\"audio/x-m4a\"/></item>"
		+ "</channel></rss>";

	private final HttpHandler feed = LocalHttpServer.response(200, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
	private LocalHttpServer server;
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Counts only /feed requests, which proves that a cancelled expand never reaches the URL after
	 * /slow.
	 */
	private final AtomicInteger feedRequests = new AtomicInteger();

	@Before
	public void startServer() throws IOException
	{
		server = new LocalHttpServer();
		server.handle("/feed", exchange ->
		{
			feedRequests.incrementAndGet();
			feed.handle(exchange);
		});
		server.handle("/slow", exchange ->
		{
			slowRequested.countDown();
			try
			{
				slowRelease.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and still answers the request.
				Thread.currentThread().interrupt();
			}
			feed.handle(exchange);
		});
	}

	@After
	public void stopServer()
	{
		slowRelease.countDown();
		server.stop();
	}

	private static String deadUrl() throws IOException
	{
		// Binding and then closing leaves a port with nothing listening, so fetching from it
		// fails.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/feed";
	}

	@Test
	public void expandReplacesFeedsByTheirAudioEpisodesAndSkipsUnreachableOnes() throws IOException
	{
		Playlist playlist = new Playlist.PlaylistExpander("owner", "Audio1/list")
			.expand(new String[] { server.url("/feed"), deadUrl(), "local.mp3" }, new String[] { "Feed", "Dead", "Local" },
				new String[0], new String[] { "feed", "FEED", "ASSET" }).build();
		// The expected 3 tracks are the two episodes of the live feed, none from the dead one, and
		// the local asset; track types match in either case, "feed" or "FEED".
		assertEquals(3, playlist.size());
		assertEquals("https://example.org/1.mp3", playlist.getUri(0));
		assertEquals("One", playlist.getItem(0).title);
		assertEquals("First", playlist.getItem(0).description);
		// An episode becomes a FILE track whose URI is its enclosure URL.
		assertEquals(AudioItem.TrackType.FILE, playlist.getItem(0).type);
		assertEquals("https://example.org/2.m4a", playlist.getUri(1));
		assertEquals("Local", playlist.getItem(2).title);
		assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(2).type);

		// Nothing could be fetched: the managers' ERROR_EXPANDING path
		assertNull(new Playlist.PlaylistExpander("owner", "Audio1/list")
			.expand(new String[] { deadUrl() }, new String[0], new String[0], new String[] { "FEED" }).build());
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio1/list");
		// A new expander reports pending before expand is called.
		assertTrue(expander.isPending());
		Thread worker = new Thread(() -> expander.expand(new String[] { server.url("/slow"), server.url("/feed") }, new String[0],
			new String[0], new String[] { "FEED", "FEED" }));
		worker.start();
		// Waits until the worker is inside the /slow fetch.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		assertTrue(expander.isRunning());
		expander.cancel();
		// The fetch is released only after the cancel, so the expander sees the cancel when the
		// fetch returns.
		slowRelease.countDown();
		worker.join(10000);
		assertFalse(expander.isRunning());
		assertTrue(expander.isCancelled());
		// The /feed URL after /slow was never requested, and a cancelled expander builds null.
		assertEquals(0, feedRequests.get());
		assertNull(expander.build());
	}
}
