package com.music.banyuwangigood;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into the map AudioCacheService registered
 * under that name, or into a new map that it registers, then sends LOADED, FILE_NOT_FOUND, ERROR
 * or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * The broadcast action is BROADCAST plus the result name, for example BROADCAST + "LOADED".
	 */
	private static final String EXTRA_FILENAME = "com.music.banyuwangigood.extra.FILENAME",
			EXTRA_MERGE_AND_DELETE = "com.music.banyuwangigood.extra.MERGE_AND_DELETE",
			BROADCAST = "com.music.banyuwangigood.AudioCacheLoader.broadcast.";
	private volatile boolean cancelled;
	public AudioCacheLoader()
	{super("AudioCacheLoader");}
	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A restarted service can be handed a null intent, and there is nothing to load then.
		if (intent == null) {return;}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
		{
			// Reading into the registered map keeps its entries, since read never replaces an
			// entry the map already holds.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {map = new AudioCacheMap(null);}
			map.read(in);
			AudioCacheService.putCache(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException notFound) {result = "FILE_NOT_FOUND";}
		catch (IOException error) {error.printStackTrace();}
		// A destroy during the job reports CANCELLED even when the file was loaded.
		if (cancelled) {result = "CANCELLED";}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is passed back unchanged, false when absent, for the receiver to act
		// on.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
