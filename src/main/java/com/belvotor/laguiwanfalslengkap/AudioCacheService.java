/*
 * Runs an Android service, both bound and started, that keeps one current audio cache map tied to
 * a cache file name and hands the slow work to helper services. FileDownloader fetches audio,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads tagged with another cache file. Requests arrive as onStartCommand actions or
 * CacheController calls, and results come back as local broadcasts to four inner receivers. Those
 * receivers update the map and send this class's own broadcasts. While downloads it counts are
 * running, the service stays in the foreground with one shared notification, and it saves the map
 * when the count drops back to zero.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Any component can start this with the ACTION_ constants below. It reports back through
 * LocalBroadcastManager, using the broadcast names and EXTRA_ keys declared here, so all of these
 * strings form its public protocol.
 */
public class AudioCacheService extends Service implements CacheController
{
	// Actions, intent filters and broadcast keys

	public static final String ACTION_START = "com.belvotor.laguiwanfalslengkap.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.belvotor.laguiwanfalslengkap.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.belvotor.laguiwanfalslengkap.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.belvotor.laguiwanfalslengkap.AudioCache.action.SET_ITEM";
	public static final String ACTION_DELETE = "com.belvotor.laguiwanfalslengkap.AudioCache.action.DELETE";
	public static final String ACTION_DOWNLOAD = "com.belvotor.laguiwanfalslengkap.AudioCache.action.DOWNLOAD";

	/**
	 * Names of the broadcasts this service sends. Each is sent with CATEGORY_DEFAULT.
	 */
	public static final String STATUS_CHANGE = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ALREADY_IN_CACHE = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String LOADED = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.LOADED";
	public static final String SAVED = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.SAVED";
	public static final String DOWNLOADED = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.DOWNLOADED";
	public static final String DOWNLOADING = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.DOWNLOADING";
	public static final String DELETED = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.DELETED";
	
	public static final String BROADCAST_CANCELLED = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.belvotor.laguiwanfalslengkap.AudioCache.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming actions, outgoing broadcasts and the intents sent to the
	 * helper services.
	 */
	public static final String EXTRA_STATUS = "com.belvotor.laguiwanfalslengkap.extra.STATUS";
	public static final String EXTRA_FILE = "com.belvotor.laguiwanfalslengkap.extra.FILE";
    public static final String EXTRA_FILENAME = "com.belvotor.laguiwanfalslengkap.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.belvotor.laguiwanfalslengkap.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.belvotor.laguiwanfalslengkap.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.belvotor.laguiwanfalslengkap.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.belvotor.laguiwanfalslengkap.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.belvotor.laguiwanfalslengkap.extra.MERGE_AND_DELETE";
	public static final String EXTRA_OVERWRITE = "com.belvotor.laguiwanfalslengkap.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.belvotor.laguiwanfalslengkap.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.belvotor.laguiwanfalslengkap.extra.AUTOPLAY_INTENT";


	/**
	 * Name of the private SharedPreferences file. It holds only the not-found flags written by
	 * markNotFound.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Prefix for the per-file not-found flags. For example, the flag for a file named "a.cache" is
	 * stored under "notfound_a.cache".
	 */
	private static final String PREFERENCES_NOTFOUND = "notfound_";

	/**
	 * A single notification id serves both startForeground and the progress updates, so each
	 * progress notify replaces the foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Counts downloads that keep the service in the foreground. showForegroundNotification raises
	 * it. Each terminal download or updater event for the current file or a pending url lowers it,
	 * and it is clamped at 0. When it reaches 0, the service saves if dirty and calls
	 * stopForeground(true).
	 */
	private int activeDownloads;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * isDirty compares these two timestamps. lastSaveTime is set only when the saver confirms a
     * save of savingFile. lastActivityTime is set on every status change and after a successful
     * load or merge.
     */
    private long lastSaveTime;
	private long lastActivityTime;
	
	LocalBroadcastManager localBroadcastManager;
	/**
	 * An empty string means no named cache file is selected. In that case saveIfChanged has
	 * nothing to save, and registerCacheMap ignores the name.
	 */
	String currentFile = "";
	/**
	 * The file whose save is in flight. Saver replies naming any other file are ignored, and a
	 * load of this file is deferred into queuedFile.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A load that was requested while the same file was being saved. The saver receiver runs it
	 * after SAVED, CANCELLED or ERROR, and then resets this to empty.
	 */
	private String queuedFile = "";
	private CacheController.StatusListener statusListener;
	/**
	 * Urls whose downloads count toward activeDownloads. The set is null rather than empty, and it
	 * is reset to null each time its last url is removed.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Static, so it is shared by every instance in the process and outlives onDestroy. It is
	 * created lazily by registerCacheMap and stays null until the first registration.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Receives removals from the current map. A successful delete becomes a DELETED broadcast, and
	 * a failed one becomes an ERROR broadcast carrying the formatted unable_to_delete_file
	 * message.
	 */
	private AudioCacheMap.EvictionListener deleteCallback = new AudioCacheMap.EvictionListener()
	{
		@Override public final void onDelete(String url, String filename, boolean deleted)
		{
			if (deleted)
				broadcastDeleted(url, filename);
			else
				broadcastFileError(url, getString(R.string.unable_to_delete_file, filename));
		}
	};

	/**
	 * Field initializers run in textual order, so deleteCallback is already set when this runs.
	 * Moving this line above it would give the map a null listener. statusListener stays unset
	 * until onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);

	/**
	 * Installed as the statusListener of every map this service adopts. Each status change
	 * therefore marks the cache dirty and is rebroadcast.
	 */
	private CacheController.StatusListener statusCallback = new CacheController.StatusListener()
	{
		@Override public final void onStatusChanged(String url, CacheItem.CacheStatus status)
		{
			// Bumping this timestamp makes isDirty true until the next confirmed save, so any
			// status change leads to a save when downloads finish or the service is destroyed.
			lastActivityTime = System.currentTimeMillis();

			// Send a broadcast message...
			Intent intent = new Intent();
			intent.setAction(STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, url);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChanged(url, status);
		}
	};

	// METHODS

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once and changed by each caller. Later builds therefore keep the
		// last content text and progress that were set, unless a caller overwrites them, as
		// requestDownload does with an empty text.
		if (notificationBuilder == null)
		{
			// Created once and reused for all download notifications
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}

		return notificationBuilder;
	}

	/**
	 * Every call raises the counter before startForeground, and one terminal event must later
	 * lower it. Calling this twice without matching events keeps the service in the foreground.
	 */
	private void showForegroundNotification(@NonNull Notification notification)
	{
		activeDownloads++;

		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet in this
	 * process.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		return filename != null && filename.length() > 0 && cacheMaps != null? cacheMaps.get(filename) : null;
	}

	/**
	 * Passing a null map removes the entry for that name. Empty or null names are ignored, so the
	 * current map is never registered under "".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();

			if (cacheMaps != null)
			{
				if (cacheMap != null)
					cacheMaps.put(filename, cacheMap);
				else
					cacheMaps.remove(filename);
			}
		}
	}

    /**
     * Repeated requests for the file that is already being saved are dropped. A request for a
     * different file overwrites savingFile, so later replies for the earlier file no longer match
     * and are ignored by AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Register the cache so the receiver can access it
                registerCacheMap(filename, cacheMap);

                // The map is registered under filename before the saver is started, so it sits in
                // the static table under that name when the save begins.
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on API 26 and later, and startService
                // on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

	/**
	 * An empty name returns false without reading preferences. Otherwise the result is the flag
	 * markNotFound stored under "notfound_" plus the name, and it is false if the flag was never
	 * set.
	 */
	static boolean isNotFound(Context context, @NonNull String filename)
	{
		boolean result = false;

		if (filename.length() > 0)
		{
			// Determine whether or not the map is known to have been not found
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			if (preferences != null)
				result = preferences.getBoolean(PREFERENCES_NOTFOUND + filename, false);
		}

		return result;
	}

	/**
	 * A null or empty name writes nothing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Mark the map as not found so we don't try to load it again...
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean(PREFERENCES_NOTFOUND + filename, true);
					// apply() writes the flag in the background, but isNotFound sees the new value
					// at once through the same SharedPreferences instance.
					editor.apply();
				}
			}
		}
	}

	// Saves the current cache if it has changed since the last save
	private void saveIfChanged()
	{
		// Saves under currentFile. If no file is selected, startSaving gets an empty name and does
		// nothing, even when the map is dirty.
		if (isDirty())
			startSaving(currentFile, cacheMap);
	}

	// Called to broadcast an ALREADY_IN_CACHE message to any interested parties
    private void broadcastAlreadyInCache(String url, String destinationPath)
    {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, destinationPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Determines whether or not the current cache is dirty and needs to be saved
	private boolean isDirty()
	{
		// For example, a status change at 5000 ms after a save confirmed at 4000 ms gives 5000 >
		// 4000, so the map is dirty. The next SAVED reply sets lastSaveTime to its arrival time
		// and clears the dirty state.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Handles replies from AudioCacheLoader. Apart from the merge-and-delete cases, it acts only
	 * for currentFile or loadingFile and ignores replies for any other file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A LOADED reply is handled in one of three ways. A merge-and-delete load folds the
			// current map into the loaded one. A load of currentFile adopts the registered map. A
			// load of another file only clears loadingFile.
			if ("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// If MERGE_AND_DELETE was specified then we want to merge the existing cache
					// (if any) into the newly loaded cache, use the result as the current cache,
					// and then mark the newly loaded cache as "not found" so it doesn't try
					// to load it again...
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// The result stays false when the loaded file is the current one or has no
						// registered map. In that case nothing is merged and no LOADED broadcast
						// is sent.
						boolean success = false;

						// Merging the current file into itself would delete the current cache
						// file, so that case is excluded.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							// Retrieve the newly loaded cache map
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null)
							{
								// Install the callbacks
								cacheMap.evictionListener = deleteCallback;
								// The loaded map gets this service's listeners before it replaces
								// cacheMap, so its evictions and status changes are reported like
								// those of any other adopted map.
								cacheMap.statusListener = statusCallback;

								// Merge the previous cache into the newly loaded map
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);

								// We now want to use this merged cache instead of the original
								AudioCacheService.this.cacheMap = cacheMap;

								// Update the cacheMaps table to pick up the current cacheMap
								registerCacheMap(currentFile, AudioCacheService.this.cacheMap);

								// Delete the newly loaded cache file (since its cache has been merged)
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded cache file lives. The delete
								// runs asynchronously, and its result is ignored.
								final String path = file.getAbsolutePath();
								if (file.exists())
									new FileDeleter(new FileDeleter.DeleteListener()
									{
										@Override public final void onResult(boolean result)
										{
										}
									}).execute(path);

								// Mark the newly loaded cache map as not found so it is not loaded again
								markNotFound(AudioCacheService.this, filename);

								// Remove the newly loaded cache from the the cacheMaps table so that future references
								// will retrieve the current (merged) cache...
								if (cacheMaps != null)
									cacheMaps.remove(filename);

								// Mark this request as successful, so we will re-save the current cache to include any changes...
								success = true;
							}
						}

						// On success the merged map is marked dirty, so the next saveIfChanged
						// writes it to currentFile's cache file.
						if (success)
						{
							// Update the activity timestamp so the normal auto-save functionality will update the cache file...
							lastActivityTime = System.currentTimeMillis();

							// Broadcast the "Loaded" message...
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// Otherwise we simply set the newly loaded cache as the current cache...
						selectCacheFile(filename, true);

						// Clear the queued file if it is the one just loaded
						if (filename.equals(queuedFile))
							queuedFile = "";

						// Update the activity timestamp so the normal auto-save functionality will update the cache file...
						lastActivityTime = System.currentTimeMillis();

						// Broadcast the "Loaded" message...
						broadcastLoaded(filename);

						// Reset the loading file
						loadingFile = "";
					}
					else if (filename.equals(loadingFile))
					{
						// Another file stays registered under its name for a later select
						broadcastLoaded(filename);
						// The loaded map stays in the static table under its own name, so a later
						// selectCacheFile of that name adopts it without another load.
						loadingFile = "";
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load in flight is reported. A cancel for any other file is dropped.
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing merge source is only flagged, so it is not requested again, and
				// nothing is broadcast. markNotFound ignores a null filename.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// The file to be merged into the current cache could not be found,
					// so mark it as not found so it is not loaded again...
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge-and-delete loads are ignored. Other errors are reported only
				// when they concern the load in flight.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Handles replies from AudioCacheSaver. Each of the three outcomes clears savingFile and
		 * then runs any queued load, so a load deferred by loadFile always follows the end of the
		 * save.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile))
				{
					// Marks everything up to this moment as saved, which makes isDirty false until
					// the next status change.
					lastSaveTime = System.currentTimeMillis();

					Intent message = new Intent();
					message.setAction(SAVED);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(message);

					savingFile = "";

					// savingFile is already empty here, so loadFile starts the loader instead of
					// queuing the file again.
					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles FileDownloader broadcasts. Events tagged with the current cache file, or whose
		 * url the current map contains, update that map. DOWNLOADED events tagged with another
		 * file are also forwarded to AudioCacheUpdater.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean endsActiveDownload = false;
			// The downloader echoes the cache file name that requestDownload put in the request.
			// This is how a download is tied to the cache that was current when it started.
			String filename = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = filename != null && filename.equals(currentFile);

			if ("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0)
				{
					if (isCurrentFile || cacheMap.contains(url))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Change the item's status
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);

						// Downloads started elsewhere for the current file also become pending
						// here. Their terminal event then lowers activeDownloads, and the counter
						// is clamped at 0.
						addPending(url);

						// Broadcast the DOWNLOADING message to other interested listeners
						Intent message = new Intent();
						message.setAction(DOWNLOADING);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						message.putExtra(EXTRA_FROM_URI, url);
						message.putExtra(EXTRA_TO_PATH, path);
						localBroadcastManager.sendBroadcast(message);
					}
				}
			}

			if ("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0)
				{
					if (isCurrentFile || cacheMap.contains(url))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setDownloaded(url, true);
						cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

						// The autoplay PendingIntent is sent only when the request asked for
						// playback. If its creator has cancelled it, it is silently skipped.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException cancelled)
								{
									// Ignore
								}
							}
						}

						// isPending must be read before the url is removed from the set on the
						// next lines, or downloads started by this service would never lower the
						// counter.
						endsActiveDownload = isCurrentFile || isPending(url);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Broadcast the DOWNLOADED message to other interested listeners
						broadcastDownloaded(url, path);

						// When the last counted download ends, the service saves the map if dirty
						// and leaves the foreground. stopForeground(true) also removes the
						// progress notification.
						if (endsActiveDownload)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file than the current one
					if (!isCurrentFile)
					{
						// Have the AudioCacheUpdater record the download in the cache file it belongs to
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// All three values are needed for the updater to place the url and path
						// into the named cache file. Without any one of them the download is not
						// recorded in that file.
						if (filename != null && filename.length() > 0 &&
							url != null && url.length() > 0 &&
							path != null && path.length() > 0)
						{
							// The updater receives the downloader's original extras, such as the
							// autoplay flags, together with the cache file name, KEY and PATH.
							Intent updaterIntent = new Intent("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);

							// Propagate the notified file information
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());

							// Specify the cache file so it knows which one to update
							updaterIntent.putExtra("com.belvotor.laguiwanfalslengkap.extra.AUDIO_CACHE_FILENAME", filename);

							updaterIntent.putExtra("com.belvotor.laguiwanfalslengkap.extra.KEY", url);
							updaterIntent.putExtra("com.belvotor.laguiwanfalslengkap.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0)
				{
					if (isCurrentFile || cacheMap.contains(url))
					{
						// Both byte counts default to 0. When the downloader omits them,
						// setProgress(0, 0, false) is called, which shows no progress bar.
						long size = intent.getLongExtra("com.belvotor.laguiwanfalslengkap.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.belvotor.laguiwanfalslengkap.extra.TOTAL_BYTES", 0);

						// Extract the file name from the path (if any)
						String text = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null)
						{
							text = path;
							// Keeps only the last path segment and accepts either separator. For
							// example, "/data/cache/song.mp3" gives "song.mp3", and a path with no
							// separator is shown whole.
							int i = text.lastIndexOf('/');
							if (i < 0)
								i = text.lastIndexOf('\\');
							if (i >= 0)
								text = text.substring(i + 1);
						}

						Notification notification = getNotificationBuilder()
								.setContentText(text)
								.setProgress((int)total, (int)size, false)
								.build();

						// Posting under NOTIFICATION_ID updates the notification in place.
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0)
				{
					if (isCurrentFile || cacheMap.contains(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

						// Only leave the foreground state for downloads of the current file
						// or downloads this service started
						endsActiveDownload = isCurrentFile || isPending(url);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (endsActiveDownload)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0)
				{
					if (isCurrentFile || cacheMap.contains(url))
					{
						cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);

						// A downloader message is passed on together with the url. When there is
						// none, a generic error with an empty EXTRA_FILE is sent instead.
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							broadcastFileError(url, message);
						}
						else
							broadcastError();

						// Only leave the foreground state for downloads of the current file
						// or downloads this service started
						endsActiveDownload = isCurrentFile || isPending(url);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (endsActiveDownload)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/**
		 * Handles AudioCacheUpdater replies, matched by the url in KEY. A SAVED reply always
		 * announces the download. Each of the three outcomes lowers activeDownloads only if the
		 * url is still pending, meaning the downloader branch did not already remove it.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.KEY");
				if (url != null && url.length() > 0)
				{
					String path = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.PATH");

					// Autoplay runs here as well, because a download recorded only through the
					// updater never reaches the autoplay step in FileDownloaderReceiver.
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException cancelled)
							{
								// Ignore
							}
						}
					}

					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// Broadcast the DOWNLOADED message to other interested listeners
						broadcastDownloaded(url, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(url, path);
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancel or error from the updater only releases the foreground count. It sends
				// no broadcast of its own.
				String url = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.KEY");
				if (url != null && url.length() > 0)
				{
					// Only leave the foreground state for downloads this service started
					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.KEY");
				if (url != null && url.length() > 0)
				{
					// Only leave the foreground state for downloads this service started
					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	static int getCacheCapacity()
	{
		// Fixed capacity given to every AudioCacheMap created in this class.
		return 1024;
	}

	final void broadcastDeleted(String url, String filename)
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes filename the current cache. A map already registered under that name is adopted, and
	 * when merge is set, the old current map is folded into it. Otherwise a fresh empty map is
	 * registered and a load is started, and the LOADED reply calls this again with merge set to
	 * true.
	 */
	final void selectCacheFile(String filename, boolean merge)
	{
		AudioCacheMap existing = getCacheMap(filename);
		if (existing == null)
		{
			// The previous map's entries are not carried over on this path. Only the loaded
			// contents arrive later.
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
			cacheMap.statusListener = statusCallback;
			registerCacheMap(filename, cacheMap);

			// If the file is not in memory, see if we can load it from storage...
			loadFile(filename);
		}
		else
		{
			existing.evictionListener = deleteCallback;
			existing.statusListener = statusCallback;

			// Merge the current cache into the existing one if requested
			if (merge && cacheMap != null && existing != cacheMap)
				existing.mergeFrom(cacheMap);

			cacheMap = existing;
		}

		// currentFile is set last, so downloads requested from now on are tagged with the new
		// name.
		currentFile = filename;
	}

	final void broadcastLoaded(String filename)
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String key, String message)
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty EXTRA_FILE marks an error that has no specific url, unlike broadcastFileError.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String destinationPath)
	{
		// Send a broadcast message...
		Intent intent = new Intent();
		intent.setAction(DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, destinationPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void loadFile(String filename)
	{
		// A second request for the file already loading is dropped, as are null and empty names.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			// A load of the file being saved waits for the save's reply
			if (filename.equals(savingFile))
			{
				// Loading while the same file is being saved could read a partly written file. So
				// the name is queued, and the saver receiver replays it when the save ends.
				queuedFile = filename;
				return;
			}

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			// The loader is started as a plain service, while saves and updater runs use
			// startForegroundService.
			startService(intent);

			// Reset queued file (in case it was set for this file
			// to be loaded at the conclusion of the save)
			if (filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	// CacheController overrides

	@Override
	public final boolean requestDownload(String url,
										 boolean forceDownload,
										 boolean play,
										 PendingIntent autoplay)
	{
		// Returns true if a download is already pending, if the cached file still exists on disk
		// (the url is marked READY and ALREADY_IN_CACHE is sent), or if a new download was
		// started. Returns false when there is no map or url, or when there is no network
		// connection. A cached entry whose file is missing is downloaded again.
		if (isPending(url))
			return true;

		if (cacheMap != null && url != null && url.length() > 0)
		{
			// forceDownload skips the cache check and is passed on as EXTRA_OVERWRITE.
			if (!forceDownload && cacheMap.isCached(url))
			{
				// If the file is already cached and still on disc, there is nothing to download
				String path = cacheMap.getPath(url);
				if (new File(path).exists())
				{
					// The status is "ready"...
					cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(url, path);

					return true;
				}
			}

			if (NetworkUtils.isConnected())
			{
				// Change the item's status
				cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);

				// Always make sure the output directory exists
				File f = new File(cacheMap.getDirectory());
				// The mkdirs result is not checked. It returns false when the directory already
				// exists.
				f.mkdirs();

				// Assign the item its destination path
				String path = cacheMap.createPath(url);
				// The destination path is stored in the map before the downloader starts, so later
				// DOWNLOADED events and getItemPath agree on where the file is.
				cacheMap.setPath(url, path);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url));
				intent.putExtra("com.belvotor.laguiwanfalslengkap.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, play);
				// Tags the request with the cache file that is current now. FileDownloaderReceiver
				// uses this tag to route the result even if another file is selected by then.
				intent.putExtra("com.belvotor.laguiwanfalslengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.belvotor.laguiwanfalslengkap.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplay != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
				intent.putExtra(EXTRA_OVERWRITE, forceDownload);

				// Tell the FileDownloader to reject content that appears to be HTML content
				ArrayList<String> types = new ArrayList<>();
				types.add("text/html");
				// The downloader is given a list of MIME types to reject, so a response labelled
				// text/html is not stored as audio.
				intent.putStringArrayListExtra("com.belvotor.laguiwanfalslengkap.extra.UNACCEPTABLE_MIME_TYPES", types);

				// The service enters the foreground only for a download that it starts.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// The count is raised before the downloader starts, so the terminal event that
				// lowers it always has a matching increment.
				showForegroundNotification(notification);

				startService(intent);

				// Adding the url to the pending set makes a repeat request return true early and
				// lets terminal events lower activeDownloads.
				addPending(url);

				return true;
			}
		}

		return false;
	}

	private void addPending(String url)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		// ArraySet ignores duplicates, so a url added both here and on its DOWNLOADING event is
		// stored only once.
		pendingDownloads.add(url);
	}

	final boolean isPending(String url)
	{
		return pendingDownloads != null && url != null && pendingDownloads.contains(url);
	}

	@Override
	public final boolean downloadFile(String url)
	{
		// A plain download, without overwrite, autoplay or an autoplay intent.
		return requestDownload(url, false, false, null);
	}

	@Override
	public final boolean deleteFile(String url)
	{
		// Returns true whenever the url is cached and the device is connected, even when the
		// stored path is empty and nothing is deleted.
		if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isConnected() && cacheMap.isCached(url))
		{
			String path = cacheMap.getPath(url);
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					// The delete runs asynchronously. The url is marked not downloaded and READY
					// only after the file is actually gone, and a failure reports an error without
					// changing the map.
					new FileDeleter(new FileDeleter.DeleteListener()
					{
						@Override public final void onResult(boolean result)
						{
							if (result)
							{
								// Set the status to be not downloaded
								cacheMap.setDownloaded(url, false);
								cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

								broadcastDeleted(url, path);
							}
							else
							{
								broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}
				else
				{
					// File doesn't exist so just set the status to be not downloaded
					cacheMap.setDownloaded(url, false);
					cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	final void saveCache(String filename)
	{
		// Writes the current map under the given name, which may differ from currentFile.
		// Registering it under that name is done by startSaving.
		startSaving(filename, cacheMap);
	}

	@Override
	public final CacheItem getCacheItem(String url)
	{
		// All accessors below fall back to an empty item, false or "" when cacheMap is null, as it
		// is after onDestroy.
		return cacheMap != null? cacheMap.getItem(url) : CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String url)
	{
		return cacheMap != null && cacheMap.contains(url);
	}

	@Override
	public final boolean isItemCached(String url)
	{
		return cacheMap != null && cacheMap.isCached(url);
	}

	@Override
	public final String getItemPath(String url)
	{
		return cacheMap != null? cacheMap.getPath(url) : "";
	}

	@Override
	public final String getItemFile(String url)
	{
		return cacheMap != null? cacheMap.getFile(url) : "";
	}

	@Override
	public final void setItemStatus(String url, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(url, status);
	}

	@Override
	public final void setItemSize(String url, int size)
	{
		if (cacheMap != null)
			cacheMap.setSize(url, size);
	}

	@Override
	public final void setItemDownloaded(String url, boolean downloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(url, downloaded);
	}

	@Override
	public final void setItemSizeAndStatus(String url, int size, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
			cacheMap.setSizeAndStatus(url, size, status);
	}

	@Override
	public final String getCacheDirectory()
	{
		return cacheMap != null? cacheMap.getDirectory() : "";
	}

	// Service overrides...

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On API 26 and later, notifications need a channel. This one is low importance, with
			// no lights, vibration or badge, and is hidden on the lock screen.
			NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create the default cache map...
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteCallback);
		// The map from the field initializer is kept unless it is missing or the shared EMPTY
		// instance. In every case it gets statusCallback here, because the field initializer
		// cannot set it.
		cacheMap.statusListener = statusCallback;

		// Start listening for download events
		if (downloaderReceiver == null)
		{
			// Each receiver is registered once, only if not already created, and listens only for
			// its helper's broadcasts under CATEGORY_DEFAULT.
			IntentFilter filter = new IntentFilter("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// Start listening for completed saves
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile and loadingFile start as empty strings only once their receivers are
				// listening, so replies can be matched from then on.
				savingFile = "";
			}
		}

		// Start listening for cache loads
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Start listening for cache updates
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * The receivers are unregistered before the final save. The saver is still started, but its
	 * reply is no longer tracked by this instance. The map then stays in the static table under
	 * its file name and is detached from this service's listeners.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache while we still can...
		saveIfChanged();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.evictionListener = null;
		}

		// After this, every CacheController accessor returns its empty default.
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
        super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// ACTION_START only brings the service into being. onCreate has already done the setup.
		if (action.equals(ACTION_START))
		{
			// Nothing needs to be done here
		}
		else if (ACTION_SAVE_CACHE.equals(action))
		{
			// Both SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given. If
			// there is still no name, startSaving or loadFile does nothing.
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// If no filename was specified, use the current...
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			// With ONLY_IF_CHANGED set, the save runs only when isDirty is true. Without it, the
			// save always runs.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty())
			{
                saveCache(filename);
			}
		}
		else if (ACTION_LOAD_CACHE.equals(action))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// If no filename was specified, use the current...
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			loadFile(filename);
		}
		else if (ACTION_SET_ITEM.equals(action))
		{
			// Nothing is done for this action
		}
		else if (ACTION_DOWNLOAD.equals(action))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// A null autoplay intent is allowed, and it is simply not passed to the downloader.
			PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			requestDownload(fromUri, overwrite, play, autoplay);
		}
		else if (ACTION_DELETE.equals(action))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteFile(fromUri);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed, unless
		// further start intents are waiting.
		return START_NOT_STICKY;

	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
