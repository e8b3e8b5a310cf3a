package com.music.banyuwangigood;

/**
 * What a bound client of AudioCacheService reads of the cache.
 */
public interface AudioCacheApi
{
	CacheItem getCacheItem(String url);
	/**
	 * Told each time AudioCacheMap.setStatus changes a url's status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String url, CacheItem.CacheStatus status);
	}
}
