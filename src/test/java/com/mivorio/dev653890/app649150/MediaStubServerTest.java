package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.MediaStubServer;

/** The stand-in server the network tracks point at: its feed and its live stream's status page. */
public class MediaStubServerTest
{
	private final File folder = new File(MediaStubServer.DEFAULT_FOLDER);
	private final MediaStubServer server = new MediaStubServer();
	private int port;

	@Before
	public void setUp() throws Exception
	{
		port = server.start(0, folder);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private String get(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8"))
		{
			return scanner.useDelimiter("\\A").next();
		}
	}

	private int currentListeners() throws Exception
	{
		String page = get("/7.html");
		return Integer.parseInt(page.substring(page.indexOf("<body>") + 6, page.indexOf(',')));
	}

	@Test
	public void feedListsEachAudioFileAsAnEnclosure() throws Exception
	{
		String feed = get("/feed.xml");
		File[] files = folder.listFiles();
		assertTrue(files.length >= 2);
		for (File file : files)
		{
			String type = file.getName().endsWith(".wav") ? "audio/wav" : "audio/mpeg";
			assertTrue(feed, feed.contains("<enclosure url=\"http://127.0.0.1:" + port + "/media/" + file.getName()
					+ "\" type=\"" + type + "\" length=\"" + file.length() + "\"/>"));
		}
	}

	@Test
	public void statusPageCountsAConnectedLiveListener() throws Exception
	{
		assertEquals(0, currentListeners());
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			OutputStream out = socket.getOutputStream();
			out.write("GET /live HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			// Several loops of the 16 KB file: the stream goes on
			byte[] buffer = new byte[8192];
			for (int total = 0; total < 64 * 1024; )
			{
				int n = in.read(buffer);
				assertTrue(n > 0);
				total += n;
			}
			assertEquals("<html><body>1,1,1,32,1,32,episode-1</body></html>", get("/7.html"));
		}
		long deadline = System.currentTimeMillis() + 5000;
		while (currentListeners() != 0 && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(50);
		}
		assertEquals(0, currentListeners());
	}
}
