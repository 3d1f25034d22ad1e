/*
 * AudioCacheService implements it and hands itself out through its local binder; the per-item
 * methods take the url as the key. requestDownload answers false when the download cannot be
 * started, which AudioDownloader reports as -3.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService).
 */
public interface CacheController
{
	/**
	 * Told each time an item's status is set, as AudioCacheMap does in setStatus.
	 */
	interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.CacheStatus status);
	}

	boolean requestDownload(String url, boolean forceDownload, boolean play, PendingIntent autoplay);

	boolean downloadFile(String url);

	boolean deleteFile(String url);

	CacheItem getCacheItem(String url);

	boolean containsItem(String url);

	boolean isItemCached(String url);

	String getItemPath(String url);

	String getItemFile(String url);

	void setItemStatus(String url, CacheItem.CacheStatus status);

	void setItemSize(String url, int size);

	void setItemDownloaded(String url, boolean downloaded);

	void setItemSizeAndStatus(String url, int size, CacheItem.CacheStatus status);

	String getCacheDirectory();
}
