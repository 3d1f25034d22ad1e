/*
 * Tests Audio481734_PlaylistManager through its intents: expanding the track arrays, saving,
 * loading back, cancelling a queued load, and the failure of each. run starts one service instance
 * with every intent, idles its worker looper so the intents are handled in order, and returns the
 * broadcasts as one comma-joined string. Each test then checks the status from getStatus and,
 * where it matters, the current playlist.
 */
package com.belvotor.laguiwanfalslengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action and broadcast names are this prefix followed by action. or broadcast. and a name.
	 */
	private static final String PREFIX = Audio481734_PlaylistManager.getActionPrefix();

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Audio481734_PlaylistManager.setCurrentPlaylist(null);
		// Receivers of earlier tests stay registered in the process-wide instance
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	// Starts one service with the intents, runs its worker looper and returns the broadcasts that it
	// sent: each as its action's name and its extras but the filename
	private String run(Intent... intents) {
		final List<String> broadcasts = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Listens for these five broadcasts only; each one received adds one entry.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Example: PLAYLIST_NOT_LOADED with status NOT_FOUND and a filename extra becomes
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				String broadcast = intent.getAction().substring((PREFIX + "broadcast.").length());
				// Extras follow the Bundle's key order; every broadcast checked here has at most
				// one extra besides the filename, so that order never matters.
				for (String key : intent.getExtras().keySet()) {
					if (!key.equals(Audio481734_PlaylistManager.EXTRA_FILENAME)) {
						broadcast += " " + intent.getStringExtra(key);
					}
				}
				broadcasts.add(broadcast);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The first intent goes through the controller with startId 1, and the rest reach the same
		// instance with startIds 2, 3 and so on, so all of them are queued before the worker runs.
		final Audio481734_PlaylistManager service = Robolectric.buildService(Audio481734_PlaylistManager.class, intents[0])
				.create().startCommand(0, 1).get();
		for (int i = 1; i < intents.length; i++) {
			service.onStartCommand(intents[i], 0, i + 1);
		}
		// Only now does the worker handle the queued intents, which is why a CANCEL passed second
		// reaches onStartCommand before the LOAD is handled.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		ShadowLooper.idleMainLooper();
		// Unregistering keeps this list from collecting broadcasts of a later run in the same
		// test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return String.join(",", broadcasts);
	}

	private Intent expand(String filename) {
		// The filename decides whether the expansion is saved; an empty one only expands.
		return Audio481734_PlaylistManager.createExpandIntent(app, filename, R.array.track_files, R.array.track_titles,
				R.array.track_descriptions, R.array.track_types, true);
	}

	private Intent save(String filename) {
		return new Intent(PREFIX + "action.SAVE", null, app, Audio481734_PlaylistManager.class)
				.putExtra(Audio481734_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private void write(String filename, String content) throws Exception {
		try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	private PlaylistStatus status() {
		return Audio481734_PlaylistManager.getStatus(app);
	}

	// The screen's path: the base playlist expanded from the arrays and saved, then loaded back
	@Test
	public void expandedPlaylistIsSavedAndLoadsBack() {
		Audio481734_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		// The expansion reports the base playlist's id, then a save follows, ending in SAVED.
		assertEquals("PLAYLIST_EXPANDED base,PLAYLIST_SAVED", run(expand("saved")));
		assertEquals(PlaylistStatus.SAVED, status());

		Audio481734_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, the load makes the file's playlist current and reports FRESH.
		assertEquals("PLAYLIST_LOADED base", run(Audio481734_PlaylistManager.createLoadIntent(app, "saved")));
		assertEquals(PlaylistStatus.FRESH, status());
		final Playlist loaded = Audio481734_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, loaded.tracks.size());
		final AudioItem track = loaded.tracks.get(1);
		// The second track's four fields survive the trip from the arrays through the file.
		assertEquals("track2.wav Track 2 Placeholder track 2 asset", track.file + " " + track.title + " " + track.description + " " + track.trackType);
	}

	// An empty filename expands without saving
	@Test
	public void expandWithoutFilenameDoesNotSave() {
		Audio481734_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		assertEquals("PLAYLIST_EXPANDED base", run(expand("")));
		assertEquals(PlaylistStatus.EXPANDED, status());
		assertEquals(2, Audio481734_PlaylistManager.getCurrentPlaylist().tracks.size());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Audio481734_PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
		assertEquals("PLAYLIST_SAVED", run(save("saved")));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath("saved").isFile());
	}

	// A CANCEL that reaches onStartCommand before the worker runs the queued LOAD (its stopSelf
	// destroys nothing here): the load still reads the file, but its playlist does not become current
	@Test
	public void cancelBeforeLoadRunsCancelsIt() throws Exception {
		final Playlist current = new Playlist("current", "Current");
		Audio481734_PlaylistManager.setCurrentPlaylist(current);
		// The timestamp is current, so the file's age cannot be the reason the load ends.
		write("saved", "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"saved\",\"tracks\":[]}");
		assertEquals("ERROR CANCELLED_LOADING", run(Audio481734_PlaylistManager.createLoadIntent(app, "saved"),
				new Intent(PREFIX + "action.CANCEL", null, app, Audio481734_PlaylistManager.class)));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// The same object is still current, so the playlist that was read has been discarded.
		assertSame(current, Audio481734_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void failedLoadsReportTheirStatus() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(Audio481734_PlaylistManager.createLoadIntent(app, "missing")));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		write("old", "{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}");
		// A timestamp of 1 is far older than the 60000 ms maximum age, so the load reports STALE.
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(Audio481734_PlaylistManager.createLoadIntent(app, "old")
				.putExtra("com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L)));

		write("corrupt", "{\"timestamp\":");
		// Truncated JSON reports ERROR_LOADING through PLAYLIST_NOT_LOADED, while an empty
		// filename gets an ERROR broadcast instead and leaves no playlist.
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(Audio481734_PlaylistManager.createLoadIntent(app, "corrupt")));

		assertEquals("ERROR ERROR_LOADING", run(Audio481734_PlaylistManager.createLoadIntent(app, "")));
		assertNull(Audio481734_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAndSaveFailWithoutPlaylist() {
		// With no current playlist, expand and save each report ERROR with their own status.
		assertEquals("ERROR ERROR_EXPANDING", run(expand("saved")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR ERROR_SAVING", run(save("saved")));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
	}
}
