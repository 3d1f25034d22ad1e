/*
 * Runs as an IntentService, so load requests are handled one at a time off the main thread. Each
 * request names a cache file, and the outcome is broadcast locally as the prefix plus LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String TAG = "AudioCacheLoader";
	private static final String BROADCAST_PREFIX = "com.belvotor.laguiwanfalslengkap.AudioCacheLoader.broadcast.";

	public AudioCacheLoader()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists())
			result = "FILE_NOT_FOUND";
		else
		{
			// A new map is used for every request, so a failed load never touches a registered
			// map; the map is registered only after the whole file has been read.
			AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
			try
			{
				cacheMap.load(file);
				AudioCacheService.registerCacheMap(filename, cacheMap);
				result = "LOADED";
			}
			catch (IOException e)
			{
				Log.w(TAG, "Unable to load " + filename, e);
				result = "ERROR";
			}
		}

		Intent message = new Intent(BROADCAST_PREFIX + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		// Defaults to false when the request had no such extra.
		message.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
