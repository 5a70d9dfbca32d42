/*
 * Tests AudioCacheService under Robolectric against a LocalHttpServer that serves a 20000-byte
 * audio file, an HTML page and a 404. Robolectric only records the services a service starts, so
 * runStartedServices hands those intents to real instances, and BroadcastLog.await is given that
 * pump to run while it waits for a broadcast. controllers[0] is always the AudioCacheService under
 * test, the one startCommand targets; worker services are appended after it, and tearDown destroys
 * them all. startId rises across every start command, cache service and workers alike.
 */
package com.mivorio.dev653890.app649150;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Package prefix shared by the service's actions, extras and broadcast names.
	 */
	private static final String P = "com.mivorio.dev653890.app649150.";
	private static final String BROADCAST = P + "AudioCache.broadcast.";

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * All zeros except the byte set in setUp, so comparing the downloaded file with it shows the
	 * content was copied.
	 */
	private final byte[] audio = new byte[20000];
	private LocalHttpServer server;
	private BroadcastLog log;
	private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
	/**
	 * One controller per service class, reused for every later intent to that class, as the system
	 * keeps a single instance.
	 */
	private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
	private int startId;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		audio[7] = 42;
		server = new LocalHttpServer();
		server.serve("/a.mp3", 200, "audio/mpeg", audio);
		server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
		server.serve("/missing.mp3", 404, "text/plain", new byte[0]);
		// Listens for each broadcast the tests wait for or inspect, from the cache, FileDownloader
		// and AudioCacheLoader.
		log = new BroadcastLog(application, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
				P + "FileDownloader.broadcast.PROGRESS", P + "AudioCacheLoader.broadcast.LOADED");
		service = createService();
	}

	@After
	public void tearDown()
	{
		for (ServiceController<? extends Service> controller : controllers)
		{
			controller.destroy();
		}
		log.unregister();
		server.stop();
	}

	@Test
	public void downloadStoresTheFileAndASecondDownloadAnswersFromTheCache() throws Exception
	{
		String url = server.url("/a.mp3");
		Intent downloaded = download(url);

		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		// The file is stored under the cache map's root path, and its bytes must equal the served
		// bytes.
		assertTrue(path.startsWith(new AudioCacheMap(null).getRootPath() + "/"));
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(url, log.find(BROADCAST + "DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
		// The PROGRESS broadcast found here reports the full 20000 bytes.
		assertEquals(audio.length, log.find(P + "FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));

		// Cleared so the await below can only match the broadcast from the second download.
		log.received.clear();
		startCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		assertEquals(path, log.await(BROADCAST + "ALREADY_IN_CACHE", this::runStartedServices).getStringExtra(P + "extra.TO_PATH"));
		// The server saw one request, so the second download was answered from the cache and not
		// fetched again.
		assertEquals(1, server.requests.get());
		assertNull(Shadows.shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void htmlOrMissingFileEndsInErrorAndLeavesNoFile() throws Exception
	{
		// An HTML content type and a 404 must both end in ERROR, with no file and no .part file
		// left behind.
		for (String url : new String[] { server.url("/page.mp3"), server.url("/missing.mp3") })
		{
			log.received.clear();
			startCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
			log.await(BROADCAST + "ERROR", this::runStartedServices);

			assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getFilePath(url)).exists());
			assertFalse(new File(service.getFilePath(url) + ".part").exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String url = server.url("/a.mp3");
		String path = download(url).getStringExtra(P + "extra.TO_PATH");

		startCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url));
		Intent deleted = log.await(BROADCAST + "DELETED", this::runStartedServices);

		assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedCacheIsLoadedByAFreshService() throws Exception
	{
		String url = server.url("/a.mp3");
		// Marks the entry downloaded without any network, so only the save and the load are being
		// tested.
		service.setDownloaded(url, true);
		service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		startCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		log.await(BROADCAST + "SAVED", this::runStartedServices);
		// The saving service is destroyed and the static cache for this name is cleared, so the
		// fresh service has to read the saved file.
		controllers.remove(0).destroy();
		AudioCacheService.putCache("audio_cache.dat", null);

		service = createService();
		startCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		log.await(P + "AudioCacheLoader.broadcast.LOADED", this::runStartedServices);

		AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
		assertTrue(loaded.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
		// Cleared again so the static map does not reach other tests.
		AudioCacheService.putCache("audio_cache.dat", null);
	}

	@Test
	public void mergeAndDeleteMergesAnOldCacheFileAndDeletesIt() throws Exception
	{
		// An old cache file with one downloaded entry and one entry cut off while DOWNLOADING.
		File old = application.getFileStreamPath("Audio174557_cache.dat");
		try (FileOutputStream out = new FileOutputStream(old))
		{
			out.write(("{ \"format\": 1, \"items\": ["
					+ " { \"key\": \"https://example.org/old.mp3\", \"fileName\": \"old.mp3\", \"state\": \"DOWNLOADED\", \"cached\": true },"
					+ " { \"key\": \"https://example.org/cut.mp3\", \"state\": \"DOWNLOADING\" } ] }").getBytes("UTF-8"));
		}
		// An entry already in the service must still be there after the merge.
		service.setDownloaded("https://example.org/new.mp3", true);

		service.mergeAndDelete("Audio174557_cache.dat");
		log.await(BROADCAST + "LOADED", this::runStartedServices);
		// The old file may be deleted after LOADED is broadcast, so this polls every 5 ms for up
		// to 10 seconds before asserting.
		for (long end = System.currentTimeMillis() + 10000; old.exists() && System.currentTimeMillis() < end; Thread.sleep(5))
		{
		}

		assertFalse(old.exists());
		assertTrue(service.isCached("https://example.org/old.mp3"));
		// A stored file name is joined to the current root path.
		assertEquals(new AudioCacheMap(null).getRootPath() + "/old.mp3", service.getFilePath("https://example.org/old.mp3"));
		// An entry cut off while DOWNLOADING comes back QUEUED, not DOWNLOADING.
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("https://example.org/cut.mp3").state);
		assertTrue(service.isCached("https://example.org/new.mp3"));
	}

	/**
	 * Runs a DOWNLOAD through the service and FileDownloader; returns the DOWNLOADED broadcast.
	 */
	private Intent download(final String url) throws InterruptedException
	{
		startCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		return log.await(BROADCAST + "DOWNLOADED", this::runStartedServices);
	}

	private AudioCacheService createService()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Added at index 0 so the newest cache service is the one startCommand targets; earlier
		// controllers stay in the list to be destroyed.
		controllers.add(0, controller);
		return controller.get();
	}

	private void startCommand(final Intent intent)
	{
		controllers.get(0).withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Hands the intents the services started to the real services, one instance per class, as the
	 * system does (Robolectric only records them).
	 */
	@SuppressWarnings("unchecked")
	private void runStartedServices()
	{
		Intent intent;
		// Drains until no intent is left, including intents started by the services run in this
		// loop.
		while ((intent = Shadows.shadowOf(application).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = workers.get(name);
			if (controller == null)
			{
				try
				{
					// The class comes from the intent's component; the first intent builds and
					// creates the service, and every intent is delivered below.
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
				workers.put(name, controller);
				controllers.add(controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}
}
