/*
 * Exercises the playlist manager service through explicit intents and watches the five broadcasts
 * it can send and the status readStatus reports. saveThroughManager writes a playlist to the
 * screen's JSON file with a SAVE intent. The tests then launch the screen and check that it shows
 * the file's tracks, or the arrays' four when there is no file or the file is older than a day.
 * They also check that stopping or refreshing rewrites the file. The cancel test holds the
 * manager's worker looper, so LOAD and EXPAND are still pending when CANCEL arrives.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist manager loads, saves, expands and cancels; the screen keeps its playlist in a file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistKeepingTest {
    /**
     * Prefix of every action and broadcast; the extras' keys use a different prefix without the
     * screen's name.
     */
    private static final String PREFIX = "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.";
    private static final String FILE = "Audio486684_playlist.json";
    /**
     * One hour in milliseconds, used to push a file's modification time back.
     */
    private static final long HOUR = 3600L * 1000L;

    private Host host;
    private File file;
    private ActivityController<Audio486684> controller;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        file = host.app.getFileStreamPath(FILE);
        // Collects the broadcasts with these five actions in arrival order, so tests can assert
        // them by index.
        broadcasts = host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @Test
    public void withoutSavedFileLaunchShowsArraysAndLeavesManagerAlone() {
        Audio486684 activity = launch();

        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.Audio486684_track_titles)),
                rowTitles(activity));
        // Stopping the screen with no saved file leaves the manager alone: status stays UNKNOWN,
        // nothing is broadcast and no file appears.
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertTrue(broadcasts.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void savedFileIsShownWithItsCurrentTrackAndRewrittenOnStop() throws Exception {
        saveThroughManager(twoTracks(1));
        Audio486684 activity = launch();
        // The file's order, Evening then Morning, not the arrays' order; index 1 puts the mark on
        // the second row.
        assertEquals(Arrays.asList("Evening Tune", "Morning Tune"), rowTitles(activity));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The unmarked row keeps its mark INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_now_playing).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_now_playing).getVisibility());
        assertNotNull(refreshItem(activity));

        long old = System.currentTimeMillis() - HOUR;
        // Pushed an hour back, so the rewrite on stop shows as a later modification time.
        assertTrue(file.setLastModified(old));
        controller.pause().stop();
        host.pump();
        assertTrue(file.lastModified() > old);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(2, savedItems());
    }

    @Test
    public void restartReloadsTheFileSavedOnStop() {
        saveThroughManager(twoTracks(0));
        launch();
        controller.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, status());
        // Cleared so that only broadcasts caused by the restart are looked at.
        broadcasts.clear();

        controller.restart();
        host.pump();
        assertTrue(hasBroadcast("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Evening Tune", "Morning Tune"), rowTitles(controller.get()));
    }

    @Test
    public void fileOlderThanADayIsExpandedAgainAndRewritten() throws Exception {
        saveThroughManager(twoTracks(1));
        // 25 hours is past a day, so launch expands the arrays again instead of using the file:
        // four rows, and the file is rewritten with four items.
        long stale = System.currentTimeMillis() - 25 * HOUR;
        assertTrue(file.setLastModified(stale));
        Audio486684 activity = launch();

        assertEquals(4, rowTitles(activity).size());
        assertTrue(hasBroadcast("PLAYLIST_EXPANDED"));
        assertTrue(file.lastModified() > stale);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, savedItems());
    }

    @Test
    public void refreshSpinsRewritesFileAndStopsSpinning() throws Exception {
        saveThroughManager(twoTracks(0));
        Audio486684 activity = launch();
        long old = System.currentTimeMillis() - HOUR;
        assertTrue(file.setLastModified(old));

        MenuItem refresh = refreshItem(activity);
        // While the refresh runs, the item carries an action view; after pump it is removed and
        // the arrays' four tracks are shown and saved.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.pump();

        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(file.lastModified() > old);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, savedItems());
        assertEquals(4, rowTitles(activity).size());
    }

    @Test
    public void missingFileAndNamelessSaveAreReported() {
        // No file of that name exists, so LOAD ends NOT_FOUND with a PLAYLIST_NOT_LOADED
        // broadcast.
        host.deliver(managerIntent("LOAD").putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", "none.json"));
        host.pump();
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        Audio486684_PlaylistManager.setCurrentPlaylist(twoTracks(0));
        // SAVE with no file name fails with ERROR_SAVING and an ERROR broadcast.
        host.deliver(managerIntent("SAVE"));
        host.pump();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertBroadcast(1, "ERROR", "ERROR_SAVING");
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void cancelDuringLoadAndExpansionDiscardsTheirResults() throws Exception {
        Playlist shell = twoTracks(0);
        saveThroughManager(shell);
        broadcasts.clear();
        // The worker is held, so LOAD and EXPAND are in flight when CANCEL reaches onStartCommand.
        shadowOf(Host.workerLooper(host.service(Audio486684_PlaylistManager.class))).pause();
        host.deliver(managerIntent("LOAD").putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        host.deliver(managerIntent("EXPAND")
                .putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486684_track_files)
                .putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486684_track_titles)
                .putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486684_track_descriptions)
                .putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486684_track_types));
        host.deliver(managerIntent("CANCEL"));
        host.pump();

        // Each request reports its own cancellation in the order sent, the status keeps the last,
        // and the current playlist is still the very object saved earlier.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertBroadcast(0, "ERROR", "CANCELLED_LOADING");
        assertBroadcast(1, "ERROR", "CANCELLED_EXPANDING");
        assertEquals(2, broadcasts.size());
        assertSame(shell, Audio486684_PlaylistManager.getCurrentPlaylist());
    }

    private Audio486684 launch() {
        controller = Robolectric.buildActivity(Audio486684.class).setup();
        host.pump();
        return controller.get();
    }

    /** The screen's playlist with the arrays' first two tracks in reverse order. */
    private static Playlist twoTracks(int currentIndex) {
        Playlist playlist = new Playlist.PlaylistExpander("Audio486684/playlist_0", "Audio486684")
                .setEntries(new String[] {"track2.mp3", "track1.mp3"}, new String[] {"Evening Tune", "Morning Tune"},
                        new String[] {"", ""}, new String[] {"asset", "asset"})
                .build();
        // setIndex picks the current track, which the screen marks.
        playlist.setIndex(currentIndex);
        return playlist;
    }

    private void saveThroughManager(Playlist playlist) {
        Audio486684_PlaylistManager.setCurrentPlaylist(playlist);
        host.deliver(managerIntent("SAVE").putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", FILE));
        host.pump();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(file.isFile());
    }

    private Intent managerIntent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio486684_PlaylistManager.class);
    }

    private PlaylistStatus status() {
        return Audio486684_PlaylistManager.readStatus(host.app);
    }

    private int savedItems() throws Exception {
        // Reads the whole file as UTF-8 JSON and counts its "items" array.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("items").length();
    }

    private boolean hasBroadcast(String name) {
        for (Intent intent : broadcasts) {
            // Matches the full action, so a name only matches its own broadcast.
            if ((PREFIX + "broadcast." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void assertBroadcast(int index, String name, String status) {
        Intent intent = broadcasts.get(index);
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        assertEquals(status, intent.getStringExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.STATUS"));
    }

    private static List<String> rowTitles(Audio486684 activity) {
        // Laid out first, so the RecyclerView's children are the current rows; only laid-out rows
        // are listed.
        Host.layOut(activity);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refreshItem(Audio486684 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

}
