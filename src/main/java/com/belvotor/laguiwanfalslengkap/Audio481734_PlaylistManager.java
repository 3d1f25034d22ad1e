/*
 * Loads, expands and saves the app's playlist as queued jobs on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can read it through the static helpers
 * without a service instance. The playlist in use is kept in a static field: LOAD sets it, EXPAND
 * reads it and replaces it with the expanded copy, and SAVE writes it out, so EXPAND and SAVE
 * depend on an earlier successful LOAD or expansion. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander that the worker checks.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481734_PlaylistManager extends IntentService {

	// Default maximum age in milliseconds of a loaded playlist.  An older
	// playlist is not used and the status is set to STALE.  Default = 24hrs
	private static final long MAX_AGE_MILLISECS = 86400000L;

	// Actions for IntentService intent's
	// LOAD - load playlist
	// SAVE - save playlist
	// EXPAND - expand the current playlist
	// CANCEL - cancel playlist loading and expanding
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Extra's for IntentService intent's
	static final String EXTRA_FILENAME = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Extra for broadcasts
	public static final String EXTRA_STATUS = "com.belvotor.laguiwanfalslengkap.PlaylistManager.extra.STATUS";

	// Playlist status, stored in SharedPreferences so it survives between
	// instances of this IntentService. Available to other components via
	// {@link #getStatus}.
	private static final String PREFS_PLAYLIST_MANAGER = "com.belvotor.laguiwanfalslengkap.Audio481734.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	// Set when a CANCEL action is received; prevents a loaded or expanded
	// playlist from being stored as current playlist.
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus; the broadcasts read their status extra from
	 * here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Used for both loading and saving; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Null unless expanding
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Current playlist, shared between instances of this service
	private static Playlist currentPlaylist;

	public Audio481734_PlaylistManager() {
		super("Audio481734_PlaylistManager");
	}

	/**
	 * A static method so the static action and broadcast constants above can be built from it
	 * during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.belvotor.laguiwanfalslengkap.Audio481734." + "PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent depends on this being set before any job runs, because every outcome ends
		// in a broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless saving interrupt the loader; always interrupt the expander
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the 24-hour default applies; createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked after loading, so even a playlist that did load is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Build a message of the current status to be included in the broadcast message
					final Intent statusBroadcastIntent = new Intent();
					statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(statusBroadcastIntent);
				} else {
					// Build a message of the current status to  be included in the broadcast message
					final Intent statusBroadcastIntent = new Intent();
					statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status stays FRESH, as set by loadPlaylist.
					setCurrentPlaylist(playlist);
					statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(statusBroadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				String filename;

				Resources resources;
				Playlist newPlaylist;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				final boolean saveAfterExpanding;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Callers must supply all four resource ids; 0 is not a valid resource id, so
					// getStringArray would throw on it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here; a null filename passes this check,
					// but savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This is checked before any work is done, so a CANCEL that arrived earlier
					// skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied onto the expander so
								// that the expanded playlist keeps its title, description, author
								// and image.
								final Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.toPlaylist();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}

					// A CANCEL received while expanding only shows up here, through the expander's
					// own cancelled state.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the playlist from before expansion, before the
						// static current playlist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						final Intent statusBroadcastIntent = new Intent();
						statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist see the expanded one.
						setCurrentPlaylist(newPlaylist);
						statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(statusBroadcastIntent);

						if (saveAfterExpanding) {
							// Saving runs on the same worker thread, moving the status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and sends a
							// second broadcast.
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or a null or empty filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader was not cancelled, did not fail, and its timestamp
	 * is within the maximum age; every other outcome returns null with the status showing why. On
	 * a cancelled load the status stays LOADING, and the caller reports the cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		// Load the playlist.  Will return null if failed.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
					final long ageMillis = now - playlistLoader.timestampMillis;
					// With the 24-hour default, a playlist saved 25 hours ago gives an ageMillis
					// of 90000000, which is above 86400000, so it is STALE. A timestamp in the
					// future gives a negative age and is treated as STALE too.
					if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						// Playlist is too old so set the status to report it
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (final FileNotFoundException e) {
				// The playlist file was not found so set the status to report it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The SAVING status set here is what makes onDestroy leave this loader running.
	 */
	private void savePlaylist(Playlist iPlaylist, String filename) {
		if (iPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(iPlaylist);
		if (playlistLoader != null) {
			try {
				// Only IOException is caught, so any other exception from save leaves the status
				// at SAVING.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If received a request to CANCEL then flag the cancellation,
		// interrupt any in-progress loading or expanding and stop the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the expander again if it
				// is still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These checks read the stored status rather than a live instance, so they work from any
	 * component.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent statusBroadcastIntent = new Intent();
		statusBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(statusBroadcastIntent);
	}

	/**
	 * The status extra carries the status name, while the filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent statusBroadcastIntent = new Intent();
		statusBroadcastIntent.setAction(BROADCAST_ERROR);
		statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(statusBroadcastIntent);
	}

	/**
	 * commit writes synchronously, so once this returns, getStatus in another component sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws if the stored name is not a PlaylistStatus constant; setStatus only
			// ever stores enum names.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio481734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 means a playlist loaded through this intent is never rejected as
		// stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four resource ids must point to string arrays, which the EXPAND job reads and passes to
	 * the expander.
	 */
	static Intent createExpandIntent(final Context context, final String filename, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, final boolean saveAfterExpanding) {
		final Intent intent = new Intent(ACTION_EXPAND, null, context, Audio481734_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
}
