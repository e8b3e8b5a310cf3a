/*
 * Runs load, expand and save requests for one shared playlist in the background, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a serialized playlist from
 * app-private storage with Playlist.Serializer and rejects it as stale when its save time is
 * outside a maximum age. An expand builds a new playlist from the loaded one plus four resource
 * string arrays with Playlist.Expander. A save writes a playlist back through the serializer. The
 * static loadedPlaylist links these steps: load and expand store their result there, and expand
 * and save read from it. Each step records its status in SharedPreferences for readStatus and its
 * helpers, and a cancel intent sets volatile flags from the main thread while work runs on the
 * worker thread.
 */
package com.music.banyuwangigood;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio473641_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; load and expand publish into it, and
     * expand, save and the static accessors read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the serializer for both loading and saving; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a cancel intent. It is checked after a load returns and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Mirrored into SharedPreferences by setStatus and sent as EXTRA_STATUS in failure broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio473641_PlaylistManager() {
        super("Audio473641_PlaylistManager");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day. createLoadIntent passes
                // 0, which turns the staleness check in loadPlaylist off.
                final long playlistTimeoutMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY);
                // A missing or empty filename fails before any file access, so the error broadcast
                // carries at most an empty filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, playlistTimeoutMillis);
                    // Checked after the read finishes, so a playlist read just before a cancel is
                    // dropped and never published or broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the loaded playlist. Without one it ends at once with
                // ERROR_EXPANDING and no filename or id in the broadcast.
                Playlist playlistToExpand = loadedPlaylist, playlist = null;
                final String playlistId;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename enables saving after expansion. A null filename is not
                // counted as empty here, so the flag can still be set; savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = false, isFilenameEmpty = "".equals(filename);
                if (!isFilenameEmpty) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name of the loaded playlist, and the next
                        // lines copy its description, artist, album and genre, so only the tracks
                        // come from the resource arrays.
                        expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypesAsStrings = resources.getStringArray(trackTypesResId);
                            expander.description = playlistToExpand.description;
                            expander.artist = playlistToExpand.artist;
                            expander.album = playlistToExpand.album;
                            expander.genre = playlistToExpand.genre;
                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypesAsStrings
                            ).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while addTracks or build
                // runs, so a result built after a cancel is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist means a later ACTION_SAVE writes the
                        // expanded version.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the expanded broadcast and moves the stored status on
                    // to SAVING, then SAVED or ERROR_SAVING, replacing EXPANDED.
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. If it is null, the result is
                // ERROR_SAVING and an error broadcast.
                savePlaylist(
                        loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null ? intent.getAction() : null);
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            // The serializer is cancelled by setting its state directly, and the expander through
            // its cancel method.
            if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.Serializer.State.PENDING ||
                loader.state == Playlist.Serializer.State.RUNNING)) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Expander.State.PENDING ||
                expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Returns a playlist only when the read succeeds and is fresh; otherwise it returns null with
     * the reason stored in status. For example, with a timeout of 86400000 and a file saved two
     * days earlier, elapsed is 172800000, so the status is STALE and null is returned. A negative
     * elapsed time, meaning a save time in the future, also counts as stale. A timeout of 0 or
     * less skips the check.
     */
    private Playlist loadPlaylist(String filename, long playlistTimeoutMillis) {
        Playlist playlist = null;
        loader = new Playlist.Serializer();
        if (loader != null) {
            try {
                // The time is captured before the read, so a slow read does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.FAILED) {
                    long elapsedTime = now - loader.savedAtMillis;
                    if (playlistTimeoutMillis > 0L &&
                            (elapsedTime < 0L || elapsedTime > playlistTimeoutMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is handed to AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * loader with a serializer of the given playlist and writes it to app-private storage;
     * MODE_PRIVATE overwrites any existing file.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean isFilenameEmpty =
                (filename == null || "".equals(filename)), flushAndClose;
        if (playlistToSave == null || isFilenameEmpty) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Serializer(playlistToSave);
            if (loader == null) return;
            try {
                loader.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream out = null;
                flushAndClose = false;
                try {
                    out = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, Context.MODE_PRIVATE)
                            )
                    );
                    // Set only once the stream is open, so the finally block never flushes or
                    // closes a stream that openFileOutput failed to create.
                    flushAndClose = true;
                    loader.write(out);
                    loader.state = Playlist.Serializer.State.DONE;
                } catch (IOException error) {
                    loader.state = Playlist.Serializer.State.FAILED;
                    // Rethrown to the outer catch, which records ERROR_SAVING and sends the error
                    // broadcast.
                    throw error;
                } finally {
                    if (flushAndClose) {
                        try {
                            // The inner finally closes the stream even when flush fails. An error
                            // from either call reaches the outer catch, so SAVED is set only when
                            // write, flush and close all succeed.
                            out.flush();
                        } catch (IOException error) {
                            throw error;
                        } finally {
                            out.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Uses a maximum age of 0, so a load started this way accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio473641_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Matches the start of the action and broadcast names and the preferences name, but not the
     * extra keys, which use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.music.banyuwangigood.Audio473641.PlaylistManager.";
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Reads the last status written by setStatus in any service instance, or UNKNOWN if none has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Based on the stored status, so any component with a context can call this without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING
        );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
        );
    }
    
    /**
     * commit writes synchronously, so the new status is stored before the step that follows it
     * begins.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Each failure broadcast carries the current status; filename and playlist id are added only
     * when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the default maximum age for a load.
     */
    private static final long MILLISECS_IN_ONE_DAY = 86400000L;
    
    /**
     * Action and broadcast names share one prefix, while the extra keys use another. Senders and
     * receivers must use these exact constants.
     */
    private static final String ACTION_PREFIX = "com.music.banyuwangigood.Audio473641.PlaylistManager.action.",
            ACTION_LOAD = ACTION_PREFIX + "LOAD",
            ACTION_SAVE = ACTION_PREFIX + "SAVE",
            ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
            ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
            EXTRA_FILENAME = "com.music.banyuwangigood.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.music.banyuwangigood.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.music.banyuwangigood.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.music.banyuwangigood.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.music.banyuwangigood.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.music.banyuwangigood.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.music.banyuwangigood.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.music.banyuwangigood.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.music.banyuwangigood.PlaylistManager.extra.STATUS",
            BROADCAST_ACTION_PREFIX =
                    "com.music.banyuwangigood.Audio473641.PlaylistManager.broadcast.",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR",
            PREFS = "com.music.banyuwangigood.Audio473641.PlaylistManager",
            PREF_STATUS = "STATUS";
}
