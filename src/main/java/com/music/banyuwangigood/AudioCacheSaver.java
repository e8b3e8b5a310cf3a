/*
 * Runs on the IntentService worker thread, one intent at a time. It looks up the live map under
 * the file name, serializes it with AudioCacheMap.write into a private file of the same name, and
 * reports the outcome as a local broadcast whose action is the BROADCAST prefix plus the result.
 */
package com.music.banyuwangigood;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, then sends SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.music.banyuwangigood.extra.FILENAME",
			BROADCAST = "com.music.banyuwangigood.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	public AudioCacheSaver()
	{super("AudioCacheSaver");}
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
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// With no map registered nothing is opened, so an existing file stays as it was and the
		// result stays ERROR.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null)
		{
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))))
			{
				map.write(out);
				result = "SAVED";
			}
			catch (IOException error) {error.printStackTrace();}
		}
		// A cancel replaces even SAVED, though by then the file may already be fully written.
		if (cancelled) {result = "CANCELLED";}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
