package com.music.banyuwangigood;

/**
 * What a bound client of AudioCacheService reads of the cache.
 */
public interface AudioCacheApi
{
	CacheItem getCacheItem(String path);
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}
}
