/*
 * Exercises AudioCacheService against a local HTTP server. The tests cover downloading into the
 * cache directory, refusal when offline, HTML and 404 errors, deletion, eviction past capacity,
 * saving and loading the cache map, a download queued for a cache file that is no longer selected,
 * and a load held back behind a save. Each test reaches the service through onStartCommand or its
 * binder. run then executes the IntentService the service started (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater) and delivers the local broadcasts. setUp
 * clears the static cache maps and the broadcast manager instance, then records the last intent of
 * each broadcast action in got.
 */
package com.belvotor.laguiwanfalslengkap;

import static com.belvotor.laguiwanfalslengkap.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static HttpServer server;
	private static String base;

	private Application app;
	// The last broadcast of each action that AudioCacheService sends
	private final Map<String, Intent> got = new HashMap<>();

	// 100000 bytes of audio, except an HTML page at /page and 404 at /missing
	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A single context at / answers every path; only the status and content type vary. The
		// body is always 100000 zero bytes, so a finished download can be checked by its length.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[100000];
			exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static state survives between tests in the same process, so both fields are reset here.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {DOWNLOADED, ALREADY_IN_CACHE, DELETED, SAVED, LOADED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// An intent with categories matches only a filter that lists all of them, so this covers
		// broadcasts sent with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.put(intent.getAction(), intent);
			}
		}, filter);
	}

	private static AudioCacheService create() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private static void send(AudioCacheService service, String action, String key, String value) {
		// Calls onStartCommand directly, as a further start of a service that already exists.
		service.onStartCommand(new Intent(action).putExtra(key, value), 0, 2);
	}

	// Starts the next service of class c that was asked for, runs its work and delivers its broadcasts
	private void run(Class<? extends IntentService> c) {
		Intent intent;
		// Drops started intents of other classes. The wanted class must have been started, or the
		// queue runs out and intent becomes null.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(c.getName()));
		IntentService service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
		// Idling the worker looper runs onHandleIntent; idling the main looper then delivers the
		// local broadcasts it posted.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		ShadowLooper.idleMainLooper();
	}

	private void download(AudioCacheService service, String url) {
		send(service, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		run(FileDownloader.class);
	}

	@Test
	public void downloadEndsInTheCacheDirectoryThenIsAlreadyInCache() throws Exception {
		String url = base + "a.mp3";
		// After the download the service fires this PendingIntent, which shows below as the first
		// broadcast, with action play.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		Intent intent = new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
				.putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
		run(FileDownloader.class);
		String path = got.get(DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
		// The file lies directly in the service's cache directory and holds all 100000 bytes, and
		// the cache item is DOWNLOADED.
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertEquals(100000, new File(path).length());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

		@SuppressWarnings("unchecked")
		CacheController cache = ((LocalBinder<CacheController>) service.onBind(new Intent())).getService();
		// For a URL already downloaded, requestDownload returns true, answers with
		// ALREADY_IN_CACHE on the main looper and starts no downloader.
		assertTrue(cache.requestDownload(url, false, false, null));
		ShadowLooper.idleMainLooper();
		assertEquals(path, got.get(ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A forced download fetches the file again
		Files.write(new File(path).toPath(), new byte[1]);
		// The file was cut to one byte first, so the refetch shows as the length returning to
		// 100000.
		service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_OVERWRITE, true), 0, 2);
		run(FileDownloader.class);
		assertEquals(100000, new File(path).length());
	}

	@Test
	public void htmlAndHttpErrorsEndInError() {
		AudioCacheService service = create();
		for (String url : new String[] {base + "page", base + "missing"}) {
			got.clear();
			download(service, url);
			// An HTML content type and a 404 status both mark the item ERROR, send BROADCAST_ERROR
			// and leave no file at the item's path.
			assertEquals(url, CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
			assertNotNull(url, got.get(BROADCAST_ERROR));
			assertFalse(url, new File(service.getItemPath(url)).exists());
		}
	}

	@Test
	public void offlineRequestIsRefused() {
		// With no active network, requestDownload returns false and starts no service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(create().requestDownload(base + "off.mp3", false, false, null));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void deleteRemovesTheFile() {
		String url = base + "d.mp3";
		AudioCacheService service = create();
		download(service, url);
		String path = service.getItemPath(url);
		assertTrue(new File(path).exists());
		// The delete runs in an AsyncTask; running its work inline lets one main-looper idle
		// finish it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		send(service, ACTION_DELETE, EXTRA_FROM_URI, url);
		ShadowLooper.idleMainLooper();
		assertFalse(new File(path).exists());
		assertEquals(path, got.get(DELETED).getStringExtra(EXTRA_TO_PATH));
		assertFalse(service.isItemCached(url));
	}

	@Test
	public void pastItsCapacityTheMapDeletesTheEldestFile() {
		AudioCacheService service = create();
		// A map of capacity 1 that shares the service's deleteCallback, so adding a second item
		// evicts the first one and its file is deleted.
		service.cacheMap = new AudioCacheMap(1, ReflectionHelpers.getField(service, "deleteCallback"));
		download(service, base + "e1.mp3");
		String path = service.getItemPath(base + "e1.mp3");
		assertTrue(new File(path).exists());
		// downloadFile is called directly, and the eviction shows without FileDownloader running.
		service.downloadFile(base + "e2.mp3");
		ShadowLooper.idleMainLooper();
		assertFalse(new File(path).exists());
		assertEquals(path, got.get(DELETED).getStringExtra(EXTRA_TO_PATH));
	}

	@Test
	public void savedCacheLoadsIntoANewService() {
		String url = base + "s.mp3";
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		download(first.get(), url);
		// Saves the map under the name "s" in the app's files; SAVED echoes that name.
		send(first.get(), ACTION_SAVE_CACHE, EXTRA_FILENAME, "s");
		run(AudioCacheSaver.class);
		assertEquals("s", got.get(SAVED).getStringExtra(EXTRA_FILENAME));
		String path = first.get().getItemPath(url);
		first.destroy();

		// The second service starts empty and gets the item only from the "s" file that
		// AudioCacheLoader reads, at the same path as before.
		registerCacheMap("s", null);
		AudioCacheService second = create();
		second.selectCacheFile("s", false);
		run(AudioCacheLoader.class);
		assertEquals("s", got.get(LOADED).getStringExtra(EXTRA_FILENAME));
		assertTrue(second.isItemCached(url));
		assertEquals(path, second.getItemPath(url));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = base + "o.mp3";
		AudioCacheService service = create();
		service.selectCacheFile("one", false);
		send(service, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		// The download was queued while "one" was selected, and "two" is selected before it runs.
		service.selectCacheFile("two", false);
		run(FileDownloader.class);
		// So no DOWNLOADED is sent yet and the selected map lacks the URL. AudioCacheUpdater then
		// records the item in "one" and sends DOWNLOADED.
		assertNull(got.get(DOWNLOADED));
		assertFalse(service.containsItem(url));

		run(AudioCacheUpdater.class);
		assertEquals(url, got.get(DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
		// A fresh map of capacity 9 reads the saved file "one", so the record and its file can be
		// checked directly.
		AudioCacheMap stored = new AudioCacheMap(9, null);
		stored.load(app.getFileStreamPath("one"));
		assertTrue(stored.isCached(url));
		assertTrue(new File(stored.getPath(url)).exists());
	}

	@Test
	public void loadOfTheFileBeingSavedWaitsForTheSave() {
		AudioCacheService service = create();
		service.selectCacheFile("q", false);
		// Runs the load started by selectCacheFile, so only the next requests remain queued.
		run(AudioCacheLoader.class);
		send(service, ACTION_SAVE_CACHE, EXTRA_FILENAME, "q");
		send(service, ACTION_LOAD_CACHE, EXTRA_FILENAME, "q");
		// While the save of "q" is pending, the load of "q" is not started: only the saver is
		// queued.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());

		run(AudioCacheSaver.class);
		// After the save runs, the held load is started, and it reports LOADED for "q".
		run(AudioCacheLoader.class);
		assertEquals("q", got.get(LOADED).getStringExtra(EXTRA_FILENAME));
	}
}
