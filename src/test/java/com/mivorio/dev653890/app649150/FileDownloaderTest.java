/*
 * Runs FileDownloader against a local HTTP server and watches its four broadcasts through a
 * BroadcastLog. start hands every intent to one ServiceController-built instance, as the system
 * reuses a running service. awaitHandled waits for the worker thread by polling the stop-self id,
 * then idles the main looper so queued broadcasts arrive. tearDown destroys the controller, so
 * every test must call start at least once.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * Prefix of the downloader's action, extra and broadcast names, which the tests spell out as
	 * plain strings.
	 */
	private static final String P = "com.mivorio.dev653890.app649150.";

	private final Context context = RuntimeEnvironment.getApplication();
	private LocalHttpServer server;
	private BroadcastLog log;
	private ServiceController<FileDownloader> controller;

	@Before
	public void setUp() throws Exception
	{
		server = new LocalHttpServer();
		log = new BroadcastLog(context, P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.DOWNLOADED",
				P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		log.unregister();
		server.stop();
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		// Counted down once the first 64 KiB are flushed, which proves the download is running.
		final CountDownLatch started = new CountDownLatch(1);
		// Holds back the rest of the body until the cancel has been sent.
		final CountDownLatch released = new CountDownLatch(1);
		server.handle("/long.mp3", exchange ->
		{
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[64 * 1024]);
			out.flush();
			started.countDown();
			try
			{
				released.await(10, TimeUnit.SECONDS);
				// Writing the remaining 3 MiB fails once the client has closed the connection, and
				// the catch below swallows that.
				out.write(new byte[3 * 1024 * 1024]);
			}
			catch (Exception e)
			{
				// The client went away
			}
			exchange.close();
		});
		String url = server.url("/long.mp3");
		File file = new File(context.getFilesDir(), "long.mp3");

		start(new Intent(context, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.TO_PATH", file.getPath()), 1);
		// Cancels only after bytes have been sent, so the cancel meets a running download rather
		// than a queued one.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		start(cancel(url), 2);
		released.countDown();
		// Seeing stop id 2 means the worker has also finished with the intent started as 2.
		awaitHandled(2);

		assertEquals(url, log.find(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
		assertNull(log.find(P + "FileDownloader.broadcast.DOWNLOADED"));
		assertNull(log.find(P + "FileDownloader.broadcast.ERROR"));
		// After a cancel, neither the target file nor its ".part" file may remain.
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".part").exists());
	}

	@Test
	public void cancelMatchingNoDownloadReportsNothing() throws Exception
	{
		start(cancel(server.url("/none.mp3")), 1);
		awaitHandled(1);

		// The list is passed as the failure message, so a failure shows what was broadcast.
		assertTrue(log.received.toString(), log.received.isEmpty());
	}

	private static Intent cancel(final String url)
	{
		return new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url);
	}

	/**
	 * Hands the intent to the one FileDownloader instance, as the system does.
	 */
	private void start(final Intent intent, final int startId)
	{
		// The service is built with the first intent; later calls reuse the same instance.
		if (controller == null)
		{
			controller = Robolectric.buildService(FileDownloader.class, intent).create();
		}
		controller.withIntent(intent).startCommand(0, startId);
	}

	/**
	 * Waits until the worker has handled the intent of startId (IntentService stops itself with it).
	 */
	private void awaitHandled(final int startId) throws InterruptedException
	{
		// Polls every 5 ms for up to 10000 ms until the last stopSelf id equals startId. On
		// timeout, the assert below fails and shows the actual id.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& Shadows.shadowOf(controller.get()).getStopSelfId() != startId; )
		{
			Thread.sleep(5);
		}
		assertEquals(startId, Shadows.shadowOf(controller.get()).getStopSelfId());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
