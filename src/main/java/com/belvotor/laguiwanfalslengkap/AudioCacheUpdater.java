/*
 * Serves SET_DOWNLOADED requests one at a time and ignores every other action. When the named
 * cache file is loaded in memory, it changes the registered map, so the copy in memory and the
 * copy on storage agree. Otherwise it loads the file into a temporary map first.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: on SET_DOWNLOADED it
 * marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME, saves that file and answers SAVED or ERROR
 * with the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String TAG = "AudioCacheUpdater";
	private static final String ACTION_SET_DOWNLOADED = "com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.belvotor.laguiwanfalslengkap.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater()
	{
		super(TAG);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.KEY");
		String path = intent.getStringExtra("com.belvotor.laguiwanfalslengkap.extra.PATH");
		String result = "ERROR";
		try
		{
			File file = getFileStreamPath(filename);

			// The registered map when the cache file is in memory, else the one on storage
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null)
			{
				// A missing file starts an empty map, and the save below creates the file; loading
				// may evict entries beyond the capacity.
				cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				if (file.exists())
					cacheMap.load(file);
			}

			// A null path is stored as an empty string.
			cacheMap.setPath(key, path);
			cacheMap.setDownloaded(key, true);
			cacheMap.save(file);
			result = "SAVED";
		}
		catch (IOException e)
		{
			Log.w(TAG, "Unable to update " + filename, e);
		}

		Intent message = new Intent(BROADCAST_PREFIX + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all extras of the request, so receivers can tell which file, key and path the
		// answer is for.
		message.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
