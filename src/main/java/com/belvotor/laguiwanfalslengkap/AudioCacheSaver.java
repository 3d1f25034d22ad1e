/*
 * Handles save requests one at a time on an IntentService worker and always answers with a local
 * broadcast, even when nothing was saved. Only a map already registered with AudioCacheService can
 * be saved; an unknown name gives ERROR without touching storage. The file is written to the app's
 * private file area, where the loader and the updater look for it.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and answers SAVED
 * or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String TAG = "AudioCacheSaver";
	private static final String BROADCAST_PREFIX = "com.belvotor.laguiwanfalslengkap.AudioCacheSaver.broadcast.";

	// The saver's and the updater's foreground notification, apart from the download one
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super(TAG);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Made foreground in onCreate, which runs before the first request is handled.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name or when writing fails.
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.save(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch (IOException e)
			{
				Log.w(TAG, "Unable to save " + filename, e);
			}
		}

		Intent message = new Intent(BROADCAST_PREFIX + result);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}

	// On the channel that AudioCacheService creates
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
