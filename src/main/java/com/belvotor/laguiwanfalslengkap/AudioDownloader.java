/*
 * Each download call registers its own receiver for the cache service's DOWNLOADED,
 * ALREADY_IN_CACHE and STATUS_CHANGE broadcasts and then asks the cache controller to fetch the
 * url. The receiver reacts only to broadcasts about its own url. It unregisters itself on the
 * first outcome it handles, so it reports no more after that.
 */
package com.belvotor.laguiwanfalslengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a url into the audio cache through the bound AudioCacheService and tells the listener
 * how it ends: onComplete with the downloaded file, or onProgress with -1 when the download
 * failed and -3 when it could not start.
 */
final class AudioDownloader {

	interface Listener {
		void onComplete(AudioDownload download);

		void onProgress(String url, int percentDone);
	}

	private final Context context;
	private final CacheController cacheController;

	AudioDownloader(Context context, CacheController cacheController) {
		this.context = context;
		this.cacheController = cacheController;
	}

	void download(final String url, final Listener listener) {
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioCacheService.STATUS_CHANGE.equals(intent.getAction())) {
					// Status changes for other urls, or to any status other than ERROR, are
					// ignored and leave the receiver registered.
					if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
							&& CacheItem.CacheStatus.ERROR.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
						broadcastManager.unregisterReceiver(this);
						listener.onProgress(url, -1);
					}
				} else if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
					// DOWNLOADED or ALREADY_IN_CACHE
					broadcastManager.unregisterReceiver(this);
					listener.onComplete(new AudioDownload(url, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
				}
			}
		};
		final IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADED);
		filter.addAction(AudioCacheService.ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the request, so an answer sent during the request still reaches it.
		broadcastManager.registerReceiver(receiver, filter);

		// Not bound yet, offline or no cache: the download could not start
		if (cacheController == null || !cacheController.requestDownload(url, false, false, null)) {
			broadcastManager.unregisterReceiver(receiver);
			listener.onProgress(url, -3);
		}
	}
}
