/*
 * A plain mutable holder whose instances AudioCacheMap owns and copies when merging. A new item
 * starts with an empty path, size 0, not downloaded and READY.
 */
package com.belvotor.laguiwanfalslengkap;

/**
 * One entry of the audio cache: where its file goes, its size, whether it is downloaded and its
 * status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public int size;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.READY;

	/**
	 * A blank item, for a url that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		// A new object on every call, so changing it affects no other caller.
		return new CacheItem();
	}
}
