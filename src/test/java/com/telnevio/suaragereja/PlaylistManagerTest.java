/*
 * Tests the playlist manager service: loading a saved playlist, stale, missing and unnamed loads,
 * expanding the shared playlist from resource arrays and saving it, saving on its own, requests
 * after a cancel, and the static status queries. Requests are started directly through Host, which
 * runs one manager instance, and results are read from the manager's local broadcasts, the
 * class-level shared playlist, AudioService.playlist and the status kept in shared preferences.
 */
package com.telnevio.suaragereja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named by adding "action." or "broadcast." and a name to this
     * prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.telnevio.suaragereja.PlaylistManager.extra.";
    private Host host;
    private PlaylistManager manager;

    /**
     * The shared playlist is reset because it is held by the class and would otherwise carry over
     * from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        manager = host.service(PlaylistManager.class);
        PlaylistManager.setSharedPlaylist(null);
    }

    /**
     * One track of type audio/mpeg, matching the filter, and the fields the expansion test expects
     * to survive.
     */
    private static Playlist playlist() {
        final Playlist playlist = new Playlist(new Playlist.Persister(), null);
        playlist.id = "sunday";
        playlist.title = "Sunday service";
        playlist.owner = "choir";
        playlist.description = "Hymns";
        playlist.version = 3;
        playlist.mediaTypeFilter = "audio/mpeg";
        playlist.tracks.add(new Playlist.Track("hymn.mp3", "Hymn", "Opening", "audio/mpeg"));
        return playlist;
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name).setClass(host.app, manager.getClass());
    }

    /**
     * Hands the intent straight to the Host's manager instance and waits for the named broadcast.
     */
    private Intent run(Intent intent, String broadcast) throws Exception {
        host.start(intent);
        return host.await(PREFIX + "broadcast." + broadcast);
    }

    // Where the manager stores its status.
    private SharedPreferences preferences() {
        // Preferences named by the prefix without its last character, mode 0 being private.
        return host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
    }

    /**
     * A load of a saved playlist broadcasts LOADED with its id, makes it the shared playlist,
     * stores FRESH as the status and gives the same object to AudioService.
     */
    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.Persister(playlist()).save(host.app, "list");
        final Intent loaded = run(PlaylistManager.createLoadIntent(host.app, "list"),
            "PLAYLIST_LOADED");
        assertEquals("sunday", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist shared = PlaylistManager.getSharedPlaylist();
        assertEquals("hymn.mp3", shared.tracks.get(0).file);
        assertEquals("FRESH", preferences().getString("STATUS", ""));
        assertSame(shared, AudioService.playlist);
    }

    @Test
    public void stalePlaylistMissingFileAndEmptyName() throws Exception {
        new Playlist.Persister(playlist()).save(host.app, "list");
        // The 5 ms pause makes the saved file older than the 1 ms maximum age below, so the load
        // is refused as STALE and no shared playlist is set.
        Thread.sleep(5);
        final Intent stale = run(PlaylistManager.createLoadIntent(host.app, "list")
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getSharedPlaylist());
        final Intent missing = run(PlaylistManager.createLoadIntent(host.app, "none"),
            "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        // An empty name is an error, not a missing file, and is reported through ERROR with
        // ERROR_LOADING.
        final Intent unnamed = run(PlaylistManager.createLoadIntent(host.app, ""), "ERROR");
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Expansion needs a shared playlist: without one it fails with ERROR_EXPANDING. With one, it
     * is expanded from the four resource arrays, keeping the playlist's own fields, and because
     * SAVE_AFTER_EXPANDING is set it is saved as "expanded", whose reload shows the track's file
     * from the resources.
     */
    @Test
    public void expandsTheSharedPlaylistAndSavesIt() throws Exception {
        final Intent expand = action("EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
        assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setSharedPlaylist(playlist());
        // The same intent is reused, so these extras join the four already set.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded");
        assertEquals("sunday", run(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = PlaylistManager.getSharedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // One track is left, titled from the resources, so the track playlist() added is not among
        // them.
        assertEquals(1, expanded.tracks.size()); // the ogg track is filtered out
        assertEquals("Morning Hymn", expanded.tracks.get(0).title);
        assertEquals("Sunday service choir Hymns 3",
            expanded.title + " " + expanded.owner + " " + expanded.description + " " + expanded.version);

        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        run(PlaylistManager.createLoadIntent(host.app, "expanded"), "PLAYLIST_LOADED");
        assertEquals("https://example.org/audio/morning-hymn.mp3",
            PlaylistManager.getSharedPlaylist().tracks.get(0).file);
    }

    /**
     * Saving without a shared playlist fails with ERROR_SAVING; with one, SAVED names the file,
     * which then exists in the app's files directory.
     */
    @Test
    public void savesTheSharedPlaylist() throws Exception {
        assertEquals("ERROR_SAVING", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"), "ERROR")
            .getStringExtra(EXTRA + "STATUS"));
        PlaylistManager.setSharedPlaylist(playlist());
        assertEquals("list", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"), "PLAYLIST_SAVED")
            .getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("list").exists());
    }

    /**
     * A CANCEL sent first makes later loads and expansions on the same manager instance end in
     * ERROR, with CANCELLED_LOADING and CANCELLED_EXPANDING as their statuses.
     */
    @Test
    public void cancelledManagerReportsLaterWorkCancelled() throws Exception {
        new Playlist.Persister(playlist()).save(host.app, "list");
        host.start(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", run(PlaylistManager
            .createLoadIntent(host.app, "list"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        PlaylistManager.setSharedPlaylist(playlist());
        assertEquals("CANCELLED_EXPANDING", run(action("EXPAND"), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // LOADING counts only as loading, SAVING only as saving, EXPANDING as all three and SAVED
        // as none.
        final String[] statuses = {"LOADING", "SAVING", "EXPANDING", "SAVED"};
        final String[] expected = {"true false false", "false true false", "true true true", "false false false"};
        for (int i = 0; i < statuses.length; i++) {
            // commit writes at once, so the static queries read the new status.
            preferences().edit().putString("STATUS", statuses[i]).commit();
            assertEquals(expected[i], PlaylistManager.isLoading(host.app) + " "
                + PlaylistManager.isSaving(host.app) + " "
                + PlaylistManager.isExpanding(host.app));
        }
    }
}
