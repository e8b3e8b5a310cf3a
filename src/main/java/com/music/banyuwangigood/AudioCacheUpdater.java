/*
 * Updates one entry of an on-disk cache from a worker thread. It starts from the map
 * AudioCacheService still holds under the file name, or else rebuilds one from the file. It then
 * marks the key downloaded at the given path, writes the whole map back and broadcasts the result
 * with the autoplay extras echoed.
 */
package com.music.banyuwangigood;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the active cache, then sends SAVED, ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.music.banyuwangigood.extra.",
			BROADCAST = "com.music.banyuwangigood.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 2;
	private volatile boolean cancelled;
	public AudioCacheUpdater()
	{super("AudioCacheUpdater");}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it has to go to the foreground.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {return;}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "ERROR";
		try
		{
			// A map still registered under the name is the newest state of that cache.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			// With no live map the file is the only source, and a file that does not exist yet
			// just yields an empty map, so the first download creates the file.
			if (map == null)
			{
				map = new AudioCacheMap(null);
				if (getFileStreamPath(filename).exists())
				{
					try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
					{map.read(in);}
				}
			}
			// setFileName clears cached and may delete the key's previous file, so setCached must
			// follow it. The status change comes last and reaches the map's statusListener, if one
			// is set, on this worker thread.
			map.setFileName(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// MODE_PRIVATE replaces the file's contents with the full map, not just this entry.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))))
			{map.write(out);}
			result = "SAVED";
		}
		catch (IOException error) {error.printStackTrace();}
		if (cancelled) {result = "CANCELLED";}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's key, path and autoplay values are passed through, and AUTOPLAY is false
		// when the request lacks it.
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
