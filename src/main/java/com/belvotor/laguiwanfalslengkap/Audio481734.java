/*
 * Shows the tracks of the current playlist in a list and, on a tap, gathers that track's info into
 * a dialog. At start it registers for the playlist manager's broadcasts, starts and binds the
 * audio cache service, and asks for the saved playlist. A not-loaded answer makes it expand the
 * base playlist from the track arrays; any other answer fills the list. A tap opens progress
 * dialog 3 with a timeout, then either downloads a url track through the cache or opens an asset
 * track's descriptor, and reads its metadata on a worker thread. The result comes back on the main
 * thread, fills the track fields and shows dialog 2.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's screen: lists the tracks of the current playlist and shows a track's info when it is
 * tapped.
 */
public class Audio481734 extends Activity {

	// The saved playlist and the audio cache file of this screen
	static final String PLAYLIST_FILE = "playlist.json";
	static final String CACHE_FILE = "audio_cache.json";

	// The playlist that the track arrays expand when none was saved
	private static final String BASE_PLAYLIST_ID = "base";

	// How long track info may take before dialog 3 gives up
	static final long TRACK_INFO_TIMEOUT_MILLIS = 30000L;

	// Dialog 2 shows these
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackDescription = "";
	/**
	 * True from when dialog 2 is shown for a track until that dialog is dismissed.
	 */
	boolean showingTrackInfo;

	// The url of the last download that failed
	String errorUrl;

	/**
	 * Worker results, the timeout and the no-metadata fallback are all posted through this
	 * main-looper handler, so they run on the main thread like the dialogs they change.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The adapter's backing list; showTracks replaces its contents in place, so the adapter keeps
	 * seeing the same list object.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<AudioItem> adapter;
	/**
	 * The pending timeout, if any, kept so that a new tap or an arriving result can remove it from
	 * the handler.
	 */
	private Runnable trackInfoTimeout;
	/**
	 * Set when dialog 2 is first built and null before that; while null, refreshTrackInfo does
	 * nothing and onCreateDialog builds the message from the current fields.
	 */
	private AlertDialog trackInfoDialog;
	/**
	 * The retriever and the descriptor of the latest load; releaseMetadataRetriever closes both
	 * together.
	 */
	private MediaMetadataRetriever metadataRetriever;
	private AssetFileDescriptor assetFileDescriptor;
	/**
	 * Null until the cache service is bound and again after it disconnects; a download asked for
	 * meanwhile is reported by AudioDownloader as -3.
	 */
	private CacheController cacheController;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only a LocalBinder carries the service; any other binder leaves cacheController
			// null.
			if (binder instanceof LocalBinder) {
				final AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
				cacheController = service;
				// Points the service at this screen's cache file as soon as the service is
				// reachable.
				service.selectCacheFile(CACHE_FILE, false);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheController = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action names are built from the manager's prefix, the same way as the filter in
			// onCreate.
			if ((Audio481734_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandBasePlaylist();
			} else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);

		// Each row uses simple_list_item_2, with the title in text1 and the description in text2
		// instead of the item's toString.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, tracks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				final AudioItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(item.description);
				return view;
			}
		};
		final ListView list = findViewById(R.id.track_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same tracks list that the adapter shows.
				showTrackInfo(tracks.get(position));
			}
		});

		// The receiver is registered before the load is started below, so the manager's reply
		// finds it in place.
		final String prefix = Audio481734_PlaylistManager.getActionPrefix();
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// The cache service is started as well as bound, so it keeps running after this binding
		// ends; cacheController stays null until onServiceConnected runs.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The answer arrives as one of the three broadcasts registered above.
		startService(Audio481734_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and binding, removes a pending timeout and closes any
		// open retriever and descriptor.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		cancelTrackInfoTimeout();
		releaseMetadataRetriever();
		super.onDestroy();
	}

	// Nothing was loaded: the base playlist becomes current and the track arrays expand it
	private void expandBasePlaylist() {
		Audio481734_PlaylistManager.setCurrentPlaylist(new Playlist(BASE_PLAYLIST_ID, getString(R.string.app_name)));
		startService(Audio481734_PlaylistManager.createExpandIntent(this, PLAYLIST_FILE, R.array.track_files,
				R.array.track_titles, R.array.track_descriptions, R.array.track_types, true));
	}

	/**
	 * With no current playlist the list is emptied rather than left showing the old tracks.
	 */
	private void showTracks() {
		final Playlist playlist = Audio481734_PlaylistManager.getCurrentPlaylist();
		tracks.clear();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens a new progress dialog 3 and restarts the 30-second timeout before starting the load;
	 * any earlier timeout is removed first, so two quick taps leave only one pending. A url track
	 * is downloaded through the cache and continues in onAudioDownloaded. Any other type is
	 * treated as an asset: its descriptor is opened here and read by loadMetadata. If the asset
	 * can't be opened, the fallback is posted rather than run, so it runs after this call returns.
	 */
	void showTrackInfo(final AudioItem item) {
		showDialog(3);
		cancelTrackInfoTimeout();
		trackInfoTimeout = new TrackInfoTimeout(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);

		if (AudioItem.TYPE_URL.equals(item.trackType)) {
			new AudioDownloader(this, cacheController).download(item.file, new TrackDownloadListener(this, item));
		} else {
			// Closes the previous load's retriever and descriptor before the descriptor field is
			// replaced.
			releaseMetadataRetriever();
			try {
				assetFileDescriptor = getAssets().openFd(item.file);
			} catch (IOException e) {
				handler.post(new TrackInfoWithoutMetadata(this, item));
				return;
			}
			loadMetadata(item, null);
		}
	}

	/**
	 * Called through the download listener. Releasing first leaves assetFileDescriptor null, so
	 * loadMetadata reads from the downloaded path.
	 */
	void onAudioDownloaded(AudioItem item, AudioDownload download) {
		releaseMetadataRetriever();
		loadMetadata(item, download.path);
	}

	/**
	 * Reads the track's artist, album and genre off the main thread, from the open asset or else
	 * from the path, and hands them to the listener on the main thread.
	 */
	private void loadMetadata(final AudioItem item, final String path) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Captured now, because the field may be replaced or closed by a later call before the
		// worker runs.
		final AssetFileDescriptor descriptor = assetFileDescriptor;
		final TrackMetadataListener listener = new TrackInfoListener(this, item);
		// Stored so that releaseMetadataRetriever can release it once the listener has run.
		metadataRetriever = retriever;
		new Thread(new Runnable() {
			@Override
			public void run() {
				TrackMetadata metadata = null;
				try {
					if (descriptor != null) {
						retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					} else {
						retriever.setDataSource(path);
					}
					final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					// Metadata counts as found when any one of the three keys is present, and the
					// missing ones become empty strings; an artist alone gives (artist, "", "").
					if (artist != null || album != null || genre != null) {
						metadata = new TrackMetadata(orEmpty(artist), orEmpty(album), orEmpty(genre));
					}
				} catch (RuntimeException e) {
					// An unreadable file has no metadata
				}
				final TrackMetadata result = metadata;
				// Posted back so the listener always runs on the main thread, even when reading
				// failed and result is null.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onMetadataLoaded(result);
					}
				});
			}
		}).start();
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}

	/**
	 * Both fields are set to null after closing, so a second call does nothing.
	 */
	void releaseMetadataRetriever() {
		if (metadataRetriever != null) {
			try {
				metadataRetriever.release();
			} catch (IOException e) {
				// Released all the same
			}
			metadataRetriever = null;
		}
		if (assetFileDescriptor != null) {
			try {
				assetFileDescriptor.close();
			} catch (IOException e) {
				// Closed all the same
			}
			assetFileDescriptor = null;
		}
	}

	void cancelTrackInfoTimeout() {
		if (trackInfoTimeout != null) {
			handler.removeCallbacks(trackInfoTimeout);
			trackInfoTimeout = null;
		}
	}

	/**
	 * Dialog 2 is built once and then reused by showDialog, so its message has to be set again for
	 * each track.
	 */
	void refreshTrackInfo() {
		if (trackInfoDialog != null) {
			trackInfoDialog.setMessage(getTrackInfo());
		}
	}

	private String getTrackInfo() {
		return getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed by id. Dialog 2 holds the track info and is built once and kept.
		// Dialog 3 is the indeterminate progress dialog, which callers drop with removeDialog, so
		// each showDialog(3) builds a new one.
		switch (id) {
			case 2:
				trackInfoDialog = new AlertDialog.Builder(this)
						.setMessage(getTrackInfo())
						.setPositiveButton(android.R.string.ok, null)
						.create();
				trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return trackInfoDialog;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Forwards a finished download for this item to the activity.
	 */
	static final class TrackDownloadListener implements AudioDownloader.Listener {
		final AudioItem item;
		final Audio481734 audio;

		TrackDownloadListener(Audio481734 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onComplete(AudioDownload download) {
			this.audio.onAudioDownloaded(this.item, download);
		}

		@Override
		public final void onProgress(String url, int percentDone) {
			// Only the codes -3 and -1 record the url in errorUrl. Other progress values are ignored.
			if ((percentDone == -3) || (percentDone == -1)) {
				this.audio.errorUrl = url;
			}
		}
	}

	/**
	 * Shows track info once metadata arrives, blanking artist, album and genre when the metadata is
	 * null.
	 */
	static final class TrackInfoListener implements TrackMetadataListener {
		final AudioItem item;
		final Audio481734 audio;

		TrackInfoListener(Audio481734 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata mediaMetadata) {
			// The progress dialog and the timeout go first. The fields are then filled and pushed
			// into dialog 2 by refreshTrackInfo before showDialog(2); an already built dialog 2
			// would otherwise show the previous track.
			audio.removeDialog(3);
			audio.cancelTrackInfoTimeout();
			// Title and description always come from the item, not from the metadata.
			audio.trackTitle = item.title;
			if (mediaMetadata != null) {
				audio.trackArtist = mediaMetadata.artist;
				audio.trackAlbum = mediaMetadata.album;
				audio.trackGenre = mediaMetadata.genre;
			} else {
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackGenre = "";
			}
			audio.trackComment = "";
			audio.trackDescription = item.description;
			audio.refreshTrackInfo();
			audio.showingTrackInfo = true;
			// The metadata has already been copied into the fields, so the retriever and
			// descriptor can be closed.
			audio.releaseMetadataRetriever();
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Fallback when the metadata cannot be read: shows track info with only the item's title and
	 * description.
	 */
	static final class TrackInfoWithoutMetadata implements Runnable {
		final AudioItem item;
		final Audio481734 audio;

		TrackInfoWithoutMetadata(Audio481734 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void run() {
			// The same steps as TrackInfoListener, with artist, album and genre left blank. On the
			// only path that posts this, the retriever was already released and the descriptor
			// failed to open, so the release finds nothing to close.
			audio.removeDialog(3);
			audio.cancelTrackInfoTimeout();
			audio.releaseMetadataRetriever();
			audio.trackTitle = item.title;
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackDescription = item.description;
			audio.refreshTrackInfo();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Runs TRACK_INFO_TIMEOUT_MILLIS after a tap unless it is removed first. It only drops dialog
	 * 3 and shows a toast, leaving the track fields as they are.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio481734 audio;

		TrackInfoTimeout(Audio481734 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
