package com.music.banyuwangigood;

/**
 * One url's entry in an AudioCacheMap: the path of its file, whether that file is cached, its
 * status and its download progress.
 */
public class CacheItem
{
	public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}
	/**
	 * An empty path means no file is set, which AudioCacheMap.hasFile tests by length. Fields are
	 * volatile because items are shared across threads.
	 */
	public volatile String filePath = "";
	public volatile boolean cached;
	public volatile CacheStatus status = CacheStatus.READY;
	public volatile int progress;
	/**
	 * A new item each call, so a caller that changes it changes no shared state.
	 */
	public static CacheItem empty()
	{return new CacheItem();}
}
