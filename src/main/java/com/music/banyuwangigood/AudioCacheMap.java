package com.music.banyuwangigood;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps audio urls to their CacheItem. Its saved form, written by write and read back by read, is
 * the one the cache files of AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater hold.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onCacheFileDeleted(String url, String filePath, boolean success);
	}
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	public volatile AudioCacheApi.StatusListener statusListener;
	public volatile CacheDeleteListener deleteListener;
	/**
	 * Concurrent because the loader, updater and saver work on their own threads while clients use
	 * the same map.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	public AudioCacheMap(CacheDeleteListener deleteListener)
	{this.deleteListener = deleteListener;}
	/**
	 * The folder downloads go to.
	 */
	public String getDirectory()
	{return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();}
	/**
	 * A new file in getDirectory() on each call.
	 */
	public String createFileName(String url)
	{return new File(getDirectory(), UUID.randomUUID().toString()).getAbsolutePath();}
	public boolean hasEntry(String url)
	{return (url != null) && items.containsKey(url);}
	public boolean hasFile(String url)
	{return getFilePath(url).length() > 0;}
	/**
	 * The url's item, or an empty one when the map has none.
	 */
	public CacheItem getItem(String url)
	{
		CacheItem item = (url != null) ? items.get(url) : null;
		return (item != null) ? item : CacheItem.empty();
	}
	public String getFilePath(String url)
	{return getItem(url).filePath;}
	/**
	 * Creates the url's item when missing. putIfAbsent keeps one item per url when two threads
	 * race, so both update the same object.
	 */
	private CacheItem entry(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			CacheItem prior = items.putIfAbsent(url, item = new CacheItem());
			if (prior != null) {item = prior;}
		}
		return item;
	}
	/**
	 * Gives the url a new file, which is not cached yet. The url's old file, if it is still on
	 * disk, is deleted and deleteListener is told.
	 */
	public void setFileName(String url, String path)
	{
		CacheItem item = entry(url);
		String oldPath = item.filePath;
		// With the same path the file stays and cached is left as it is.
		if (oldPath.equals(path)) {return;}
		item.filePath = path;
		item.cached = false;
		File oldFile = new File(oldPath);
		// Only a set path whose file still exists is deleted, and only then is deleteListener
		// told.
		if ((oldPath.length() > 0) && oldFile.exists())
		{
			boolean deleted = oldFile.delete();
			// Read once into a local so the listener cannot go null between the check and the
			// call.
			CacheDeleteListener listener = deleteListener;
			if (listener != null) {listener.onCacheFileDeleted(url, oldPath, deleted);}
		}
	}
	public void setCached(String url, boolean cached)
	{entry(url).cached = cached;}
	public void setStatus(String url, CacheItem.CacheStatus status)
	{
		entry(url).status = status;
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {listener.onStatusChanged(url, status);}
	}
	public void setProgress(String url, int progress)
	{entry(url).progress = progress;}
	/**
	 * The other map's entries join this one, replacing this map's entries for the same urls.
	 */
	public void merge(AudioCacheMap other)
	{if ((other != null) && (other != this)) {items.putAll(other.items);}}
	public void write(DataOutputStream out) throws IOException
	{
		// Copied first so the count written matches the entries written while other threads change
		// the map.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}
	/**
	 * Adds the saved entries to this map. An entry the map already holds is newer than the saved
	 * one and stays.
	 */
	public void read(DataInputStream in) throws IOException
	{
		// The count is the first int of the data; a zero or negative count reads no entries.
		for (int count = in.readInt(); count > 0; count--)
		{
			String url = in.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = in.readUTF();
			item.cached = in.readBoolean();
			// An unknown status name throws IllegalArgumentException, not IOException.
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			items.putIfAbsent(url, item);
		}
	}
}
