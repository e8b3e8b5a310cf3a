/*
 * Keeps an in-memory map from audio URLs to cached files for one named cache file
 * (currentCache/currentFileName), and runs helper services to load, save, download and update it.
 * Each helper reports back by local broadcast to one of four receivers, which update the map and
 * its state fields, then re-broadcast the outcome under this service's own AudioCache actions.
 * Maps are handed to helpers by name through the static table behind putCache/getCache, while
 * loadingFileName and savingFileName hold the one load and one save each receiver will accept.
 * Each queued download raises activeDownloads and puts the service in the foreground; each result
 * lowers it, and at zero the map is saved if changed and the foreground state ends.
 */
package com.music.banyuwangigood;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Shared across instances and created lazily in putCache, keyed by cache file name; a null
	 * table simply means no map has been registered yet.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Downloads whose result has not arrived yet; every decrement clamps it at zero, so extra
	 * results cannot push it negative.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime is stamped on every status change and every load or merge, while lastSaveTime
	 * takes the start time of the last finished save. hasChanged compares them: a change at 1000
	 * and a save started at 1200 give 1200 > 1000, so the map counts as clean.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * File name the loader is working on, or "" when idle; loader results for any other name are
	 * dropped.
	 */
	private String loadingFileName;
	private String queuedLoadFileName = "";
	/**
	 * File name of the save in flight, or "" when idle; only the saver result carrying this name
	 * is acted on.
	 */
	private String savingFileName;
	/**
	 * URLs with a download in flight. Each removal sets the set back to null once it is empty, so
	 * null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * When set, it gets every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheApi.StatusListener savedStatusListener;
	/**
	 * Name of the cache file currentCache belongs to; "" until a load, and used as the fallback
	 * name for SAVE_CACHE and LOAD_CACHE.
	 */
	String currentFileName = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Turns the map's delete results into either a DELETED broadcast or an ERROR broadcast
	 * carrying a readable message.
	 */
	private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public final void onCacheFileDeleted(String url, String filePath, boolean success)
		{
			if (success)
			{broadcastDeleted(url, filePath);}
			else {broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));}
		}
	};
	/**
	 * Built with the delete listener at construction; the status listener is attached in onCreate
	 * and loadCache.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(cacheDeleteListener);
	/**
	 * Empty or null names are ignored, and a null map removes that name's entry instead of storing
	 * null.
	 */
	public static void putCache(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheMaps != null) if (map != null)
			{cacheMaps.put(filename, map);}
			else {cacheMaps.remove(filename);}
		}
	}
	/**
	 * Reads the flag written by markNotFound for this name; an empty name, or a name never marked,
	 * gives false.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() > 0) 
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {return prefs.getBoolean("notfound_" + filename, false);}
		}
		return false;
	}
	/**
	 * Every status change marks the cache unsaved by stamping lastChangeTime. The broadcast
	 * carries the enum name, so receivers compare strings.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.music.banyuwangigood.extra.STATUS", status.name());
			intent.putExtra("com.music.banyuwangigood.extra.FILE", url);
			broadcastManager.sendBroadcast(intent);
			if (savedStatusListener != null) {savedStatusListener.onStatusChanged(url, status);}
		}
	};
	private void saveIfChanged()
	{
		// Saves the current map under currentFileName only if something changed since the last
		// save began.
		if (hasChanged()) {startSaving(currentFileName, currentCache);}
	}
	private void startSaving(String filename, AudioCacheMap map)
	{
		// A null or empty name, or a null map, starts nothing.
		if ((filename != null) && (filename.length() > 0) && (map != null))
		{
			// A second request for the name already being saved is dropped. A different name takes
			// over savingFileName, so the earlier save's result no longer matches and is ignored.
			if (!filename.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The intent carries only the file name, so the map is registered under that name
				// first, where getCache can find it.
				putCache(filename, map);
				intent.putExtra("com.music.banyuwangigood.extra.FILENAME", filename);
				savingFileName = filename;
				// Recorded as the start of the save so the saver receiver can set lastSaveTime to
				// it on success.
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	public static AudioCacheMap getCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0)) {if (cacheMaps != null) {return cacheMaps.get(filename);}}
		return null;
	}
	/**
	 * Stores a persistent "notfound_" flag in private preferences; apply writes it in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	// Hands a download that belongs to another cache file over to AudioCacheUpdater.
	private void startUpdater(String cacheFilename, String key, String path, Intent source)
	{
		if ((cacheFilename != null) && (cacheFilename.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
		{
			Intent intent = new Intent("com.music.banyuwangigood.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			// Copies the downloader broadcast's extras first, such as the autoplay flag and
			// pending intent. The three puts below then override any same-named keys from it.
			if (source != null) {intent.putExtras(source.getExtras());}
			intent.putExtra("com.music.banyuwangigood.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			intent.putExtra("com.music.banyuwangigood.extra.KEY", key);
			intent.putExtra("com.music.banyuwangigood.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}
	@Override
	public IBinder onBind(Intent intent)
	{return new LocalBinder<>(this);}
	private boolean hasChanged()
	{return (lastChangeTime > lastSaveTime);}
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so the foreground notification and later progress updates share
		// one builder on the "audio_cache" channel.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addPendingDownload(String url)
	{
		// An ArraySet collapses duplicates, so a URL that is reported twice still counts once.
		if (pendingDownloads == null) {pendingDownloads = new ArraySet<String>();}
		pendingDownloads.add(url);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26, and the builder's "audio_cache" id has to match this
		// channel there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel =
			new NotificationChannel("audio_cache",
			getString(R.string.audio_manager_notification_channel),
			NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Swaps a missing map, or the EMPTY one, for a fresh map this service owns before
		// attaching the status listener.
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {currentCache = new AudioCacheMap(cacheDeleteListener);}
		currentCache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.banyuwangigood.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.music.banyuwangigood.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.music.banyuwangigood.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.music.banyuwangigood.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.music.banyuwangigood.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			// Each receiver is registered with the local broadcast manager only, so only
			// broadcasts sent within this app reach it.
			if (downloaderReceiver != null) {broadcastManager.registerReceiver(downloaderReceiver, intentFilter);}
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.banyuwangigood.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Cleared on registration so no earlier in-flight name blocks the first save or
				// load.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.banyuwangigood.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.music.banyuwangigood.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.music.banyuwangigood.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {broadcastManager.registerReceiver(updaterReceiver, intentFilter);}
		}
	}
	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no helper result arrives while the service is being torn
		// down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged runs, so a save of the same name that is still in
			// flight cannot block this final save.
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs in AudioCacheSaver, but no receiver is left here to hear its result.
		saveIfChanged();
		if (currentCache != null)
		{
			// Detaching the listeners keeps a map still held in the static table from calling back
			// into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{super.onLowMemory();}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START matches no branch and only keeps the service started. SAVE_CACHE and LOAD_CACHE
		// fall back to currentFileName when the FILENAME extra is missing or empty.
		String action = intent.getAction();
		if (!action.equals("com.music.banyuwangigood.AudioCache.action.START"))
		{
			if (action.equals("com.music.banyuwangigood.AudioCache.action.SAVE_CACHE"))
			{
				String filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				boolean onlyIfChanged = intent.getBooleanExtra("com.music.banyuwangigood.extra.ONLY_IF_CHANGED", false);
				if ((filename == null) || (filename.length() == 0)) if ((currentFileName != null) && (currentFileName.length() > 0))
				{filename = currentFileName;}
				// With ONLY_IF_CHANGED false the save always runs; with it true, only when
				// hasChanged holds.
				if (!onlyIfChanged || hasChanged()) {save(filename);}
			}
			else if (action.equals("com.music.banyuwangigood.AudioCache.action.LOAD_CACHE"))
			{
				String filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename == null) || (filename.length() == 0)) if ((currentFileName != null) && (currentFileName.length() > 0))
				{filename = currentFileName;}
				loadFile(filename);
			}
			else if (!action.equals("com.music.banyuwangigood.AudioCache.action.SET_ITEM")) if (action.equals("com.music.banyuwangigood.AudioCache.action.DOWNLOAD"))
			{
				String url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				boolean replaceExisting = intent.getBooleanExtra("com.music.banyuwangigood.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.music.banyuwangigood.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.banyuwangigood.extra.AUTOPLAY_INTENT");
				download(url, replaceExisting, autoplay, autoplayIntent);
			}
			else if (action.equals("com.music.banyuwangigood.AudioCache.action.DELETE"))
			{delete(intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI"));}
		}
		// The system does not restart the service after it is killed; work still queued in helpers
		// is not replayed here.
		return START_NOT_STICKY;
	}
	/**
	 * With no map registered under the name, a fresh empty map becomes current, is registered, and
	 * a load is requested. If the load for that same name is already running, as when called from
	 * the LOADED handler, loadFile does nothing.
	 */
	final void loadCache(String filename, boolean create)
	{
		AudioCacheMap cache = getCache(filename);
		if (cache == null)
		{
			currentCache = new AudioCacheMap(cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			putCache(filename, currentCache);
			loadFile(filename);
		}
		else
		{
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;
			// With create true, merge is called on the found map with the previous current map
			// before the found map takes its place.
			if (create && (currentCache != null) && (cache != currentCache)) {cache.merge(currentCache);}
			currentCache = cache;
		}
		currentFileName = filename;
	}
	@Override
	public boolean onUnbind(Intent intent)
	{return true;}
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	@Override
	public void onTaskRemoved(Intent intent)
	{super.onTaskRemoved(intent);}
	final void save(String filename)
	{startSaving(filename, currentCache);}
	final void broadcastError()
	{
		// Carries an empty FILE extra and no message; broadcastErrorMessage uses the same action
		// with both filled in.
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * These delegates do nothing when no map exists, which is the case after onDestroy.
	 */
	public final void setStatus(String url, CacheItem.CacheStatus status)
	{if (currentCache != null) {currentCache.setStatus(url, status);}}
	public final void setCacheFlag(String url, boolean exists)
	{if (currentCache != null) {currentCache.setCached(url, exists);}}
	public final void setCacheProgress(String url, int progress)
	{if (currentCache != null) {currentCache.setProgress(url, progress);}}
	public final boolean downloadIfAbsent(String url)
	{return download(url, false, false, null);}
	public final boolean isCacheFileKnown(String url)
	{if (currentCache != null) return currentCache.hasFile(url); else return false;}
	public final boolean hasCacheEntry(String url)
	{if (currentCache != null) return currentCache.hasEntry(url); else return false;}
	/**
	 * Gives "" rather than null when no map exists.
	 */
	public final String getCachePath(String url)
	{if (currentCache != null) return currentCache.getFilePath(url); else return "";}
	/**
	 * Returns true when the URL is already pending, when its file is already on disk (marked READY
	 * and announced as ALREADY_IN_CACHE), or when a download was queued. Returns false for an
	 * empty URL, no map, or no network. A known file that has gone from disk falls through to a
	 * new download.
	 */
	public final boolean download(String url, boolean replaceExisting, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(url)) {return true;}
		if ((currentCache != null) && (url != null) && (url.length() > 0))
		{
			// replaceExisting only skips this on-disk check; the downloader is always sent
			// OVERWRITE false.
			if (!replaceExisting) if (currentCache.hasFile(url))
			{
				String path = currentCache.getFilePath(url);
				File file = new File(path);
				if (file.exists())
				{
					currentCache.setStatus(url, CacheItem.CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.music.banyuwangigood.extra.FROM_URI", url);
					intent.putExtra("com.music.banyuwangigood.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (NetworkUtil.isAvailable())
			{
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The counter and the foreground state are raised only for a download that is
				// queued, which the receivers decrement when its result arrives.
				++activeDownloads;
				// Uses the same notification id as the progress updates, so those updates replace
				// this foreground notification instead of adding new ones.
				startForeground(R.id.audio_download_notification, notification);
				currentCache.setStatus(url, CacheItem.CacheStatus.QUEUED);
				File fileDir = new File(currentCache.getDirectory());
				fileDir.mkdirs();
				// The path is recorded in the map before the download starts, and TO_PATH is read
				// back from the map, so both agree.
				String path = currentCache.createFileName(url);
				currentCache.setFileName(url, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.music.banyuwangigood.extra.FROM_URI", url);
				intent.putExtra("com.music.banyuwangigood.extra.TO_PATH", currentCache.getFilePath(url));
				intent.putExtra("com.music.banyuwangigood.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.music.banyuwangigood.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active right now, so the receiver can tell
				// whether the result still belongs to the current map.
				intent.putExtra("com.music.banyuwangigood.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.music.banyuwangigood.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {intent.putExtra("com.music.banyuwangigood.extra.AUTOPLAY_INTENT", autoplayIntent);}
				intent.putExtra("com.music.banyuwangigood.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.music.banyuwangigood.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// Added after startService, so isPending(url) is true from here until a result
				// removes it.
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}
	final void broadcastDownloaded(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.FROM_URI", url);
		intent.putExtra("com.music.banyuwangigood.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.FROM_URI", url);
		intent.putExtra("com.music.banyuwangigood.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	final boolean isPending(String url)
	{return ((pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url)));}
	/**
	 * Applies loader results, but only for the name in loadingFileName, except for
	 * MERGE_AND_DELETE results, which fold another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			String filename;
			if ("com.music.banyuwangigood.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					if (intent.getBooleanExtra("com.music.banyuwangigood.extra.MERGE_AND_DELETE", false))
					{
						// Merge the loaded cache into the current one, then delete its file
						boolean merged = false;
						// Trace: current "a", loaded "b". Map b merges with the current map,
						// becomes current, and is registered as "a". File "b" is then deleted,
						// flagged not found and dropped from the table. A loaded name equal to
						// currentFileName does nothing and sends no LOADED.
						if ((filename != null) && (filename.length() > 0)) if (!filename.equals(currentFileName))
						{
							AudioCacheMap cache = getCache(filename);
							if (cache != null)
							{
								if (cache != null)
								{
									cache.deleteListener = cacheDeleteListener;
									cache.statusListener = cacheStatusListener;
									if ((cache != currentCache) && (currentCache != null)) {cache.merge(currentCache);}
									currentCache = cache;
									putCache(currentFileName, currentCache);
								}
								// getFileStreamPath resolves the name in the app's private files
								// directory. The delete runs as a task whose result is ignored.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {new FileDeleteTask(new FileDeleteTask.DeleteCallback() {@Override public void onDeleted(boolean fileDeleted){}}).execute(path);}
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {cacheMaps.remove(filename);}
								merged = true;
							}
						}
						if (merged)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(loadingFileName))
					{
						// create is true, so entries already in the current map are merged into
						// the loaded one.
						loadCache(filename, true);
						if (filename.equals(queuedLoadFileName)) {queuedLoadFileName = "";}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFileName)))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				// For a merge source, a missing file only sets the not-found flag; loadingFileName
				// stays as it is.
				if (intent.getBooleanExtra("com.music.banyuwangigood.extra.MERGE_AND_DELETE", false))
				{markNotFound(AudioCacheService.this, filename);}
				else if ((filename != null) && (filename.equals(loadingFileName)))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				// Errors on a merge source are ignored; only errors for the file being loaded are
				// reported.
				if (!intent.getBooleanExtra("com.music.banyuwangigood.extra.MERGE_AND_DELETE", false))
				{if ((filename != null) && (filename.equals(loadingFileName)))
				{
					broadcastError();
					loadingFileName = "";
				}}
			}
		}
	}
	final void loadFile(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			// A load already running for this name is not started twice. The loader runs as a
			// plain service, unlike the saver, which is started in the foreground.
			if (!filename.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.music.banyuwangigood.extra.FILENAME", filename);
				loadingFileName = filename;
				startService(intent);
				// Starting the queued name directly clears the queue, so the saver receiver will
				// not load it a second time.
				if (filename.equals(queuedLoadFileName)) {queuedLoadFileName = "";}
			}
		}
	}
	final void broadcastErrorMessage(String url, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.music.banyuwangigood.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.banyuwangigood.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.music.banyuwangigood.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * A url counts as handled only when the map knows a file for it. A file already gone from disk
	 * is just unflagged, without any broadcast.
	 */
	public final boolean delete(final String url)
	{
		if ((currentCache != null) && (url != null) && (url.length() > 0))
		{
			if (currentCache.hasFile(url))
			{
				// The map and path are fixed now because FileDeleteTask reports back later.
				final AudioCacheMap cache = currentCache;
				final String path = currentCache.getFilePath(url);
				// An empty recorded path still returns true but leaves the entry unchanged.
				if ((path != null) && (path.length() > 0))
				{
					File file = new File(path);
					// true is returned before the delete task finishes; the outcome arrives later
					// as DELETED or ERROR.
					if (file.exists())
					{new FileDeleteTask(new FileDeleteTask.DeleteCallback() {@Override public void onDeleted(boolean fileDeleted) {
						// The callback updates the map the url was deleted from, even if the
						// active cache has changed since.
						if (fileDeleted)
						{
							cache.setCached(url, false);
							cache.setStatus(url, CacheItem.CacheStatus.READY);
							broadcastDeleted(url, path);
						}
						else {broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));}
					}}).execute(path);}
					else
					{
						currentCache.setCached(url, false);
						currentCache.setStatus(url, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public final CacheItem getCacheItem(String url)
	{
		// Gives CacheItem.empty() rather than null when no map exists.
		if (currentCache != null) {return currentCache.getItem(url);}
		return CacheItem.empty();
	}
	/**
	 * Applies FileDownloader results. A result is used when it was tagged with the current cache
	 * file, or when the current map already has the URL. A finished download tagged with another
	 * cache file is also handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.music.banyuwangigood.extra.AUDIO_CACHE_FILENAME");
			boolean currentCacheSelected = ((filename != null) && filename.equals(currentFileName));
			String url;
			if ("com.music.banyuwangigood.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) if (currentCacheSelected || currentCache.hasEntry(url))
				{
					String filePath = intent.getStringExtra("com.music.banyuwangigood.extra.TO_PATH");
					currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
					// A URL reported here becomes pending even when download was not called for it
					// in this service.
					addPendingDownload(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.music.banyuwangigood.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.music.banyuwangigood.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.music.banyuwangigood.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.music.banyuwangigood.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				if ((url != null) && (url.length() > 0))
				{
					if (currentCacheSelected || currentCache.hasEntry(url))
					{
						String destinationPath = intent.getStringExtra("com.music.banyuwangigood.extra.TO_PATH");
						currentCache.setCached(url, true);
						currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.music.banyuwangigood.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.music.banyuwangigood.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null) {try {autoplayPendingIntent.send();} catch (PendingIntent.CanceledException ignored) {}}
						}
						// Computed before the URL leaves pendingDownloads, since isPending would
						// be false afterwards.
						boolean activeDownload = (currentCacheSelected || isPending(url));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						broadcastDownloaded(url, destinationPath);
						// Only a download counted as active lowers the counter. The last one to
						// finish saves any changes and leaves the foreground.
						if (activeDownload)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the current map had the URL. If it did and it was
					// pending, it is already removed here, so the updater's SAVED only
					// re-broadcasts DOWNLOADED.
					if (!currentCacheSelected) {startUpdater(filename, url, intent.getStringExtra("com.music.banyuwangigood.extra.TO_PATH"), intent);}
				}
			}
			if ("com.music.banyuwangigood.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) if (currentCacheSelected || currentCache.hasEntry(url))
				{
					long progress = intent.getLongExtra("com.music.banyuwangigood.extra.PROGRESS_BYTES", 0L);
					long size = intent.getLongExtra("com.music.banyuwangigood.extra.TOTAL_BYTES", 0L);
					String filePath = intent.getStringExtra("com.music.banyuwangigood.extra.TO_PATH");
					String fileName = "";
					if (filePath != null)
					{
						// Shows only the last path part: "/x/y/song.mp3" gives "song.mp3". A
						// backslash is tried if there is no slash, and a path with neither is
						// shown whole.
						int separatorPos = filePath.lastIndexOf('/');
						if (separatorPos < 0) {separatorPos = filePath.lastIndexOf('\\');}
						if (separatorPos >= 0) fileName = filePath.substring(separatorPos + 1); else fileName = filePath;
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int)size, (int)progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.music.banyuwangigood.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) if (currentCacheSelected || currentCache.hasEntry(url))
				{
					currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
					// Cancelled and failed downloads free the foreground slot just like finished
					// ones, so a failure cannot keep the service in the foreground.
					if (currentCacheSelected || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.music.banyuwangigood.FileDownloader.broadcast.ERROR".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) if (currentCacheSelected || currentCache.hasEntry(url))
				{
					currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.music.banyuwangigood.extra.ERROR_MESSAGE");
					// A non-empty message goes out with broadcastErrorMessage; otherwise the
					// generic broadcastError with an empty FILE is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{broadcastErrorMessage(url, errorMessage);}
					else {broadcastError();}
					if (currentCacheSelected || isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Applies AudioCacheUpdater results, keyed by the URL in KEY. SAVED fires autoplay and
	 * announces DOWNLOADED in every case. Cancel and error only end the bookkeeping for a URL
	 * still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String url;
			boolean autoplay;
			PendingIntent autoplayPendingIntent;
			String path;
			if ("com.music.banyuwangigood.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.KEY");
				if ((url != null) && (url.length() > 0))
				{
					path = intent.getStringExtra("com.music.banyuwangigood.extra.PATH");
					autoplay = intent.getBooleanExtra("com.music.banyuwangigood.extra.AUTOPLAY", false);
					if (autoplay)
					{
						autoplayPendingIntent = intent.getParcelableExtra("com.music.banyuwangigood.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null) {try {autoplayPendingIntent.send();} catch (PendingIntent.CanceledException ignored) {}}
					}
					// A URL still pending here had its download tagged with another cache file and
					// was not settled by the downloader receiver, so the counter drops now.
					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						broadcastDownloaded(url, path);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{broadcastDownloaded(url, path);}
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.KEY");
				if ((url != null) && (url.length() > 0))
				{
					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				url = intent.getStringExtra("com.music.banyuwangigood.extra.KEY");
				if ((url != null) && (url.length() > 0))
				{
					if (isPending(url))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {pendingDownloads = null;}
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Applies saver results for the name in savingFileName only. Each of the three outcomes clears
	 * it and then starts any queued load, so the load never overlaps the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;
			if ("com.music.banyuwangigood.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					// The save time is the time the save started, so changes made while the save
					// ran still count as unsaved.
					lastSaveTime = savingStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.music.banyuwangigood.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.music.banyuwangigood.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					// The queued load waits until the save that had to come before it has
					// finished.
					if ((queuedLoadFileName != null) && (queuedLoadFileName.length() > 0))
					{
						loadFile(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					// lastSaveTime is left as it was, so a cancelled save leaves the cache marked
					// as changed.
					broadcastCancelled(filename);
					savingFileName = "";
					if ((queuedLoadFileName != null) && (queuedLoadFileName.length() > 0))
					{
						loadFile(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
			else if ("com.music.banyuwangigood.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra("com.music.banyuwangigood.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFileName))
				{
					// As with a cancel, a failed save leaves hasChanged true, so the next
					// saveIfChanged tries again.
					broadcastError();
					savingFileName = "";
					if ((queuedLoadFileName != null) && (queuedLoadFileName.length() > 0))
					{
						loadFile(queuedLoadFileName);
						queuedLoadFileName = "";
					}
				}
			}
		}
	}
}
