/*
 * Drives the Audio481734 screen under Robolectric. The tests cover its first and second start with
 * the playlist file, and the track info dialog for an asset track, a URL track, a missing asset
 * and a failed download. setUp clears the current playlist and the local broadcast instance, binds
 * a real AudioCacheService, and serves a WAV body from a local HTTP server. Robolectric only
 * records started services, so runStartedServices creates each IntentService and idles its worker
 * looper. waitFor repeats that while background work finishes.
 */
package com.belvotor.laguiwanfalslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio481734Test {

	private Application app;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Audio481734_PlaylistManager.setCurrentPlaylist(null);
		// Receivers of earlier tests stay registered in the process-wide instance
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCacheMap(Audio481734.CACHE_FILE, null);
		// The bound cache service, as Android hands it to the screen
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// From now on, bindService from the screen returns this binder and so reaches the service
		// created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));

		// Port 0 takes a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> {
			// The body is 844 zero bytes sent with a WAV content type. Only this path is served,
			// so other paths such as /missing.wav get the server's 404.
			byte[] body = new byte[844];
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// stop(0) closes at once, so the port is not held between tests.
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// Runs the IntentServices that the app started, each on its own looper as Android does
	private void runStartedServices() throws Exception {
		ShadowLooper.idleMainLooper();
		// Loops until no started service is left, because handling one intent may start another
		// service; components that are not IntentServices are only taken off the queue.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().startCommand(0, 1).get();
				// mServiceLooper is the IntentService's private worker looper; idling it runs
				// onHandleIntent for the queued intent.
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private Audio481734 start() throws Exception {
		Audio481734 activity = Robolectric.buildActivity(Audio481734.class).setup().get();
		runStartedServices();
		return activity;
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 500 times at 10 ms, about five seconds. Each round runs started services so
		// that work on real threads can hand its results back to the main looper.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			runStartedServices();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String shown(ListView list, int position) {
		// Builds a fresh row view for each TextView and joins the title and description with " /
		// ".
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText() + " / "
				+ ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText();
	}

	private static String trackInfo() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is a showing AlertDialog; its message holds the track
		// info text.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheTracksAndTheNextStartLoadsThem() throws Exception {
		ListView list = start().findViewById(R.id.track_list);
		// On the first start there is no file, so the two tracks come from the arrays and the
		// playlist file is written.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Track 1 / Placeholder track 1", shown(list, 0));
		assertTrue(app.getFileStreamPath(Audio481734.PLAYLIST_FILE).exists());

		// Clearing the in-memory playlist makes the second start read the file, which the FRESH
		// status confirms.
		Audio481734_PlaylistManager.setCurrentPlaylist(null);
		list = start().findViewById(R.id.track_list);
		assertEquals(PlaylistStatus.FRESH, Audio481734_PlaylistManager.getStatus(app));
		assertEquals("Track 2 / Placeholder track 2", shown(list, 1));
	}

	@Test
	public void assetTrackInfoShowsItsMetadata() throws Exception {
		// Every asset file descriptor maps to the data source "asset", so the artist tag added
		// next is found for any asset track.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Iwan Fals");
		Audio481734 activity = start();
		ListView list = activity.findViewById(R.id.track_list);
		list.performItemClick(null, 0, 0);
		// Dialog 3 shows while the info is fetched and is removed once the info dialog appears.
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());

		waitFor(() -> activity.showingTrackInfo);
		assertNull(shadowOf(activity).getDialogById(3));
		String info = trackInfo();
		assertTrue(info, info.contains("Track 1") && info.contains("Iwan Fals") && info.contains("Placeholder track 1"));

		// Dialog 2 is kept and shows the next track's info
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		// Dismissing the info dialog clears showingTrackInfo, so the next click can show info
		// again.
		assertTrue(!activity.showingTrackInfo);
		list.performItemClick(null, 1, 1);
		waitFor(() -> activity.showingTrackInfo);
		assertTrue(trackInfo().contains("Placeholder track 2"));
	}

	@Test
	public void urlTrackInfoDownloadsTheTrack() throws Exception {
		Audio481734 activity = start();
		// A URL track's info needs the file downloaded through the bound cache service first;
		// errorUrl stays null when that succeeds.
		activity.showTrackInfo(new AudioItem(url("/track.wav"), "Remote", "A served track", AudioItem.TYPE_URL));
		waitFor(() -> activity.showingTrackInfo);
		assertTrue(trackInfo().contains("A served track"));
		assertNull(activity.errorUrl);
	}

	@Test
	public void anAssetThatCantBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
		Audio481734 activity = start();
		// The asset name is not among the assets, yet the info still shows the title and
		// description, with an empty artist.
		activity.showTrackInfo(new AudioItem("missing.wav", "Missing", "Not in the assets", "asset"));
		// A single main-looper idle is enough here, unlike the download cases, which need waitFor.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.showingTrackInfo);
		assertEquals("", activity.trackArtist);
		assertTrue(trackInfo().contains("Not in the assets"));
	}

	@Test
	public void aFailedDownloadRecordsItsUrlAndTheTimeoutGivesUp() throws Exception {
		Audio481734 activity = start();
		String missing = url("/missing.wav");
		activity.showTrackInfo(new AudioItem(missing, "Missing", "Not served", AudioItem.TYPE_URL));
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		// The server's 404 for this path ends with errorUrl holding exactly this URL.
		waitFor(() -> missing.equals(activity.errorUrl));

		// Advancing the main looper's clock by the timeout makes the screen give up: dialog 3 is
		// removed and a toast shows the failure text.
		ShadowLooper.idleMainLooper(Audio481734.TRACK_INFO_TIMEOUT_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
