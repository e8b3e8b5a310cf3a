/*
 * Robolectric tests that drive Audio473641_PlaylistManager purely through intents. Each job is
 * started through ServiceTestSupport, and the test blocks until the named local broadcast arrives.
 * It then checks the broadcast's extras, the status the manager stores in shared preferences, and
 * the static loaded playlist it shares with AudioService. The loaded playlist is static state, so
 * setUp clears it before every test.
 */
package com.music.banyuwangigood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio473641_PlaylistManagerTest {
    /**
     * Extras use this fixed prefix while actions are built from getPrefix(), so a change to either
     * side must be mirrored here.
     */
    private static final String EXTRA = "com.music.banyuwangigood.PlaylistManager.extra.",
            BROADCAST = Audio473641_PlaylistManager.getPrefix() + "broadcast.";
    private ServiceTestSupport support;

    @Before
    public void setUp() {
        // The five broadcast actions the tests await.
        support = new ServiceTestSupport(BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
        Audio473641_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        support.close();
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(Audio473641_PlaylistManager.getPrefix() + "action." + action, null,
                support.app, Audio473641_PlaylistManager.class);
        // A null filename leaves FILENAME unset, which the error tests rely on.
        return (filename != null) ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** Runs the job in a new service and gives the broadcast it ends with. */
    private Intent run(Intent job, String broadcast) {
        support.start(Audio473641_PlaylistManager.class, job);
        return support.await(BROADCAST + broadcast);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        // One track; build moves the expander from RUNNING to DONE since addTracks ran.
        Playlist.Expander expander = new Playlist.Expander("pl-1", "Road trip");
        expander.description = "Songs for the road";
        expander.artist = "Various";
        expander.album = "East Java";
        expander.genre = "Folk";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"Gandrung"},
                new String[] {"A dance song"}, new String[] {"song"}).build();
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        Audio473641_PlaylistManager.setLoadedPlaylist(playlist());
        assertEquals("trip.playlist",
                run(job("SAVE", "trip.playlist"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio473641_PlaylistManager.readStatus(support.app));

        // Clearing the static playlist makes the LOAD prove it restored the playlist from the file
        // rather than keeping the one just saved.
        Audio473641_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = run(job("LOAD", "trip.playlist"), "PLAYLIST_LOADED");
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio473641_PlaylistManager.readStatus(support.app));
        Playlist back = Audio473641_PlaylistManager.getLoadedPlaylist();
        // A successful load is expected to hand the same instance to AudioService.
        assertSame(back, AudioService.currentPlaylist);
        assertEquals("Road trip|Songs for the road|Various|East Java|Folk",
                back.name + "|" + back.description + "|" + back.artist + "|" + back.album + "|" + back.genre);
        assertEquals(1, back.tracks.size());
        Playlist.Track track = back.tracks.get(0);
        assertEquals("a.mp3|Gandrung|A dance song|song",
                track.file + "|" + track.title + "|" + track.description + "|" + track.type);
    }

    @Test
    public void expandAddsTheArrayTracksAndSaves() {
        Audio473641_PlaylistManager.setLoadedPlaylist(playlist());
        // SAVE_AFTER_EXPANDING is expected to make the manager follow PLAYLIST_EXPANDED with a
        // save, so the test then awaits PLAYLIST_SAVED.
        Intent expand = job("EXPAND", "expanded.playlist")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("pl-1", run(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        support.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio473641_PlaylistManager.readStatus(support.app));

        Playlist expanded = Audio473641_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.currentPlaylist);
        // Metadata not in the arrays, here the artist, is expected to carry over from the loaded
        // playlist, and the second track to come from the array resources.
        assertEquals("Various", expanded.artist);
        assertEquals(2, expanded.tracks.size());
        assertEquals("track_02.mp3|Ijen Night|speech", expanded.tracks.get(1).file + "|"
                + expanded.tracks.get(1).title + "|" + expanded.tracks.get(1).type);
    }

    @Test
    public void cancelDropsALoadAndAnExpand() {
        Playlist loaded = playlist();
        Audio473641_PlaylistManager.setLoadedPlaylist(loaded);
        // One service instance receives all three jobs: the CANCEL start, then LOAD and EXPAND
        // with start ids 2 and 3. Each is expected to end with an ERROR broadcast carrying a
        // cancelled status and to leave the loaded playlist untouched.
        Audio473641_PlaylistManager service =
                support.start(Audio473641_PlaylistManager.class, job("CANCEL", null));
        service.onStartCommand(job("LOAD", "trip.playlist"), 0, 2);
        assertEquals("CANCELLED_LOADING", status(support.await(BROADCAST + "ERROR")));
        service.onStartCommand(job("EXPAND", null), 0, 3);
        assertEquals("CANCELLED_EXPANDING", status(support.await(BROADCAST + "ERROR")));
        assertSame(loaded, Audio473641_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void loadReportsEmptyMissingAndStaleFiles() throws InterruptedException {
        // An empty filename is an ERROR_LOADING error, while a name with no file behind it gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR_LOADING", status(run(job("LOAD", ""), "ERROR")));
        assertEquals("NOT_FOUND", status(run(job("LOAD", "none.playlist"), "PLAYLIST_NOT_LOADED")));

        Audio473641_PlaylistManager.setLoadedPlaylist(playlist());
        run(job("SAVE", "old.playlist"), "PLAYLIST_SAVED");
        Audio473641_PlaylistManager.setLoadedPlaylist(null);
        // Sleeping 20 ms against a 10 ms MAX_AGE_MILLISECS makes the saved time at least 20 ms
        // old, past the limit, so the load reports STALE.
        Thread.sleep(20L);
        Intent stale = job("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));
        // A stale file must not become the loaded playlist.
        assertNull(Audio473641_PlaylistManager.getLoadedPlaylist());
        // createLoadIntent turns the age check off.
        run(Audio473641_PlaylistManager.createLoadIntent(support.app, "old.playlist"), "PLAYLIST_LOADED");
    }

    @Test
    public void expandAndSaveNeedALoadedPlaylistAndAFilename() {
        // EXPAND and SAVE both fail without a loaded playlist, and SAVE also fails without a
        // filename.
        assertEquals("ERROR_EXPANDING", status(run(job("EXPAND", null), "ERROR")));
        assertEquals("ERROR_SAVING", status(run(job("SAVE", "any.playlist"), "ERROR")));
        Audio473641_PlaylistManager.setLoadedPlaylist(playlist());
        assertEquals("ERROR_SAVING", status(run(job("SAVE", null), "ERROR")));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audio473641_PlaylistManager.readStatus(support.app));
        for (PlaylistStatus stored : new PlaylistStatus[] {
                PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            // Writes STATUS straight into the manager's preferences file, using commit so it is
            // stored before readStatus runs.
            support.app.getSharedPreferences("com.music.banyuwangigood.Audio473641.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, Audio473641_PlaylistManager.readStatus(support.app));
            // Expected truth table: isExpanding only for EXPANDING, isLoadingOrExpanding for
            // LOADING and EXPANDING, isSavingOrExpanding for SAVING and EXPANDING.
            assertEquals(stored == PlaylistStatus.EXPANDING, Audio473641_PlaylistManager.isExpanding(support.app));
            assertEquals(stored != PlaylistStatus.SAVING,
                    Audio473641_PlaylistManager.isLoadingOrExpanding(support.app));
            assertEquals(stored != PlaylistStatus.LOADING,
                    Audio473641_PlaylistManager.isSavingOrExpanding(support.app));
        }
    }
}
