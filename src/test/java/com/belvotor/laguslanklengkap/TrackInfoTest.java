/*
 * Robolectric tests that open the track info dialog through the activity's context menu and check
 * which of its text fields are shown and what they hold. Each test pumps the host, then trackInfo
 * drops the earlier info dialog, selects the row's menu item, pumps again and returns the latest
 * dialog, and field reads a shown field's text or null. Remote and live tracks come from the
 * StubServer behind Host. Tests that change the server or a playlist item either restore the
 * server in a finally block or touch only the activity, which is built anew for each test.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import com.belvotor.laguslanklengkap.stubs.StubServer;

/** The context menu's Track info for asset, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through setup(), and its own playlist.
     */
    private final ActivityController<Audio486684> controller = Robolectric.buildActivity(Audio486684.class).setup();
    private final Audio486684 a = controller.get();

    @Test
    public void assetAndRemoteTracksShowTheirFilesMetadataAndDescription() throws IOException {
        host.pump();
        Dialog d = trackInfo(0);
        assertEquals("Morning Tune", field(d, R.id.title_text));
        assertEquals("Test Ensemble", field(d, R.id.artist_text));
        assertEquals("Sample Sounds", field(d, R.id.album_text));
        assertEquals("2019", field(d, R.id.year_text));
        assertNull(field(d, R.id.shoutcast_text));
        assertEquals("A short clip shipped with the app.", field(d, R.id.description_text));
        d.dismiss();

        // Track 2 is the remote file, so its fields must match the ID3v1 tag that StubServer
        // writes after the silent frames.
        d = trackInfo(2);
        assertEquals(StubServer.TRACK_TITLE, field(d, R.id.title_text));
        assertEquals(StubServer.TRACK_ARTIST, field(d, R.id.artist_text));
        assertEquals(StubServer.TRACK_ALBUM, field(d, R.id.album_text));
        assertEquals(StubServer.TRACK_YEAR, field(d, R.id.year_text));
        assertEquals("A file downloaded from the music server.", field(d, R.id.description_text));
        d.dismiss();

        // A tag with no year: the year of the look before is not shown.
        AssetFileDescriptor afd = a.getAssets().openFd("track2.mp3");
        // The data source is built from the asset's descriptor, offset and length, matching how
        // the asset is opened. The empty year is only returned if these are the same data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "");
        afd.close();
        d = trackInfo(1);
        assertEquals("Second Quartet", field(d, R.id.artist_text));
        assertNull(field(d, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheStandInsStatsWithTheSongUnderTheTitle() throws Exception {
        host.pump();
        // Connecting to /live makes the stub count one current listener, which the stats line
        // "Listeners: 1" depends on.
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + Host.server().getPort() + "/live").openConnection();
        listener.setReadTimeout(10000);
        try {
            InputStream in = listener.getInputStream();
            // Reading the first bytes proves that serveLive has already incremented
            // currentListeners before the dialog fetches /7.html.
            assertTrue(in.read(new byte[16]) > 0);
            Dialog d = trackInfo(3);
            String nl = System.getProperty("line.separator");
            assertEquals("Live Radio" + nl + nl + StubServer.SONG_TITLE, field(d, R.id.title_text));
            // The stats field holds one line per value. Peak is matched by pattern rather than
            // exact number because the stub's peak count can include listeners from earlier tests
            // in the same run.
            String[] stats = field(d, R.id.shoutcast_text).split(nl);
            assertEquals("Status: online", stats[0]);
            assertTrue(stats[1], stats[1].startsWith("Listeners: 1 ("));
            assertTrue(stats[2], stats[2].matches("Peak listeners: [1-9][0-9]*"));
            assertEquals("Max listeners: " + StubServer.MAX_LISTENERS, stats[3]);
            assertEquals("Bitrate: " + StubServer.BITRATE + " kbps", stats[4]);
            assertNull(field(d, R.id.artist_text));
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void brokenStatsPageShowsTheTitleOnlyAndIsNotAskedAgain() {
        host.pump();
        // The stats page is broken only inside this try block, and the finally block repairs it so
        // that later tests in the run get a working stats page even if an assertion fails.
        Host.server().setStatsBroken(true);
        try {
            Dialog d = trackInfo(3);
            assertEquals("Live Radio", field(d, R.id.title_text));
            assertNull(field(d, R.id.shoutcast_text));
            d.dismiss();
        } finally {
            Host.server().setStatsBroken(false);
        }
        // The stats page works again here, yet the stats stay hidden. That shows the second look
        // reuses the earlier failure instead of fetching the page anew.
        Dialog d = trackInfo(3);
        assertTrue(d.isShowing());
        assertEquals("Live Radio", field(d, R.id.title_text));
        assertNull(field(d, R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsTitleAndDescription() throws Exception {
        host.pump();
        // The playlist is private, so item 1's uri is replaced by reflection with an asset name
        // that cannot be opened.
        Field playlist = Audio486684.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        ((Playlist) playlist.get(a)).getItem(1).uri = "missing-track.mp3";
        Dialog d = trackInfo(1);
        assertTrue(d.isShowing());
        assertEquals("Evening Tune", field(d, R.id.title_text));
        assertEquals("Another short clip shipped with the app.", field(d, R.id.description_text));
        assertNull(field(d, R.id.artist_text));
        assertNull(field(d, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        host.pump();
        List<Runnable> held = new ArrayList<>();
        // Tasks are held in the list instead of run, so the progress dialog stays on screen and
        // the task stays pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TrackInfoTask task = a.trackInfoTask;
        // Exactly one task was queued for the single look.
        assertEquals(1, held.size());

        progress.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        // Running the held task after cancelling must not show any dialog: the latest dialog stays
        // the progress one and the activity no longer counts as showing track info.
        held.get(0).run();
        host.pump();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void rotationBringsTheOpenDialogBackWithTheSameFields() {
        host.pump();
        Dialog before = trackInfo(0);
        // Robolectric's showDialog keeps managed dialogs out of the saved state, so the shown one is
        // shown again on the new activity as Activity.restoreManagedDialogs does: create, prepare, show.
        controller.recreate();
        // Dialog id 2 is the same id that trackInfo removes before each look.
        controller.get().showDialog(2);
        host.pump();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            // Hidden fields compare as null on both sides, so a field shown on only one side fails
            // the test.
            assertEquals(field(before, id), field(after, id));
        }
        assertEquals("Test Ensemble", field(after, R.id.artist_text));
    }

    /**
     * Track info from the row's context menu, as the framework hands it to the activity. Android
     * prepares a managed dialog on every showDialog, Robolectric only when it creates it: so the info
     * dialog of an earlier look is removed first.
     */
    private Dialog trackInfo(int track) {
        a.removeDialog(2);
        // The item id carries the track index that is passed in, so trackInfo(3) picks the fourth
        // row.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a shown field of the dialog, or null while it is hidden. */
    private static String field(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
