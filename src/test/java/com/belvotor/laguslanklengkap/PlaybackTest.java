/*
 * Drives playback from the playlist screen as a user would, by tapping rows and clicking buttons
 * and menu items, and checks what the screen then shows. Every action helper calls host.pump
 * afterwards. play idles the main looper for a number of milliseconds, so position updates, the
 * paused time's blinking and a track's end can be stepped through. The create listener keeps the
 * latest player's shadow, which endTrack and the error test use to fire its completion and error
 * callbacks. The rows are 0 Morning Tune, 1 Evening Tune, 2 Remote Tune and 3 Live Radio.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback driven from the launcher screen, with ShadowMediaPlayer as the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Remote Tune's source; sharing that track appends it after the title.
     */
    private static final String REMOTE = "http://localhost:18080/music/remote-track.mp3";
    private Host host;
    /** The device's latest player, e.g. to end a live stream. */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        host = new Host();
        // Each MediaPlayer created from here on overwrites player, so it holds the newest one's
        // shadow.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void tappingTheSecondRowPlaysIt() throws IOException {
        // A longer recording, so its duration reads as more than 0:00.
        ShadowMediaPlayer.addMediaInfo(asset("track2.mp3"), new ShadowMediaPlayer.MediaInfo(83000, 0));
        Audio486684 a = launch();
        tap(a, 1);
        assertEquals("Evening Tune", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        assertEquals("1:23", text(a, R.id.time_total));
        assertTrue(marked(a, 1));
        assertFalse(marked(a, 0));
        // 2100 ms of playing shows as 0:02, so the current time counts whole seconds and drops the
        // extra 100 ms.
        play(2100);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTimeAndPlayResumes() {
        Audio486684 a = launch();
        tap(a, 1);
        play(300);
        click(a, R.id.pause);
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        int position = service().getPosition();
        // Two 500 ms steps catch the paused time once hidden and once shown again, while the
        // position stays where pause left it.
        play(500);
        assertFalse(shown(a, R.id.time_current));
        play(500);
        assertTrue(shown(a, R.id.time_current));
        assertEquals(position, service().getPosition());

        click(a, R.id.play);
        assertTrue(shown(a, R.id.pause));
        assertEquals("Evening Tune", text(a, R.id.track_title));
        // At least, not equal, because resuming continues from the paused position and may already
        // have moved on.
        assertTrue(service().getPosition() >= position);
        play(500);
        assertTrue(shown(a, R.id.time_current));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        Audio486684 a = launch();
        tap(a, 1);
        click(a, R.id.next);
        assertEquals("Remote Tune", text(a, R.id.track_title));
        // Remote Tune's total reads 0:01 with no media info added for it.
        assertEquals("0:01", text(a, R.id.time_total));
        assertTrue(marked(a, 2));
        assertTrue(service().isStreamingNow());
        click(a, R.id.prev);
        assertEquals("Evening Tune", text(a, R.id.track_title));
        assertTrue(marked(a, 1));
        // From row 0, prev wraps round to the last row, Live Radio, and starts it playing.
        tap(a, 0);
        click(a, R.id.prev);
        assertEquals("Live Radio", text(a, R.id.track_title));
        assertTrue(marked(a, 3));
        assertTrue(shown(a, R.id.pause));
    }

    @Test
    public void whileAnotherListPlaysNextAndPreviousOnlyMoveTheMark() {
        Audio486684 a = launch();
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other")
                .setEntries(new String[] {"track1.mp3"}, new String[] {"Other Tune"}, new String[] {""}, new String[] {"asset"})
                .build();
        // The service now holds a playlist other than the screen's, so next and prev below only
        // move the screen's mark; two nexts from launch land it on row 1.
        service().setPlaylist(other);
        click(a, R.id.next);
        click(a, R.id.next);
        assertTrue(marked(a, 1));
        click(a, R.id.prev);
        assertTrue(marked(a, 0));
        assertFalse(marked(a, 1));
        assertSame(other, service().getPlaylist());
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void stopFromTheButtonAndTheMenuEndsPlayback() {
        Audio486684 a = launch();
        tap(a, 0);
        click(a, R.id.stop);
        assertStopped(a);
        tap(a, 1);
        // The same stop, reached through the options menu.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertStopped(a);
        // Two seconds after a stop nothing plays on and the screen stays stopped.
        play(2000);
        assertStopped(a);
    }

    @Test
    public void atATracksEndTheRepeatModePicksWhatPlays() {
        Audio486684 a = launch();
        // Repeat cycles from off to the current song, then all songs, then off again, as the three
        // toasts show.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        tap(a, 0);
        // Relies on row 0 ending within 1500 ms; with repeat on the current song it starts again
        // instead of moving to row 1.
        play(1500);
        assertEquals("Morning Tune", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));

        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(a, 3);
        // With repeat all, the end of the last row wraps back to row 0.
        endTrack();
        assertEquals("Morning Tune", text(a, R.id.track_title));

        click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        play(1500);
        // With repeat off, row 0's end moves on to row 1.
        assertEquals("Evening Tune", text(a, R.id.track_title));
        tap(a, 3);
        endTrack();
        // With repeat off, the end of the last row stops playback.
        assertStopped(a);
    }

    @Test
    public void shuffleOnPlaysEveryTrackOnceBeforeAnyRepeats() throws ReflectiveOperationException {
        // A fixed order (0, 3, 1, 2), so the test can tell it from the list's own.
        Field random = Playlist.class.getDeclaredField("orderRandom");
        // orderRandom is static, as it is set on null; seeding it with 1 gives the same shuffle
        // order on every run.
        random.setAccessible(true);
        random.set(null, new Random(1));
        Audio486684 a = launch();
        click(a, R.id.indicator_repeat);
        // Two clicks leave repeat on all songs, so the four ends keep playing instead of stopping
        // after the last row.
        click(a, R.id.indicator_repeat);
        tap(a, 0);
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            played.add(text(a, R.id.track_title));
            endTrack();
        }
        // Four distinct titles mean each track played once, differing from list order shows the
        // shuffle, and the title after the fourth end matching the first shows the order starting
        // over.
        assertEquals(4, new HashSet<>(played).size());
        assertNotEquals(Arrays.asList("Morning Tune", "Evening Tune", "Remote Tune", "Live Radio"), played);
        assertEquals(played.get(0), text(a, R.id.track_title));
        Playlist.invalidateOrder();
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        Audio486684 a = launch();
        tap(a, 0);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        host.pump();
        assertEquals(700, seekBar.getProgress());
        play(400);
        // After seeking to 700 and playing 400 ms more, row 0 has ended and row 1 plays, so the
        // seek moved the position forward.
        assertEquals("Evening Tune", text(a, R.id.track_title));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoATwoRowWindow() {
        Audio486684 a = launch();
        int rowHeight = row(a, 0).getHeight();
        // Subtracts the list's height in the 1920-pixel window and adds two rows, so a window of
        // that height leaves the list two rows if the rest keeps its size; a 1500-pixel list with
        // 200-pixel rows gives 1920 - 1500 + 400 = 820.
        int twoRows = 1920 - a.findViewById(R.id.recycler).getHeight() + 2 * rowHeight;
        // With nothing playing, the list stays on rows 0 and 1 and a toast says so.
        assertArrayEquals(new int[] {0, 1}, goToCurrentTrack(a, twoRows, 0));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());

        tap(a, 3);
        int toasts = ShadowToast.shownToastCount();
        // The playing row 3 is brought in as the window's last row, so rows 2 and 3 show.
        assertArrayEquals(new int[] {2, 3}, goToCurrentTrack(a, twoRows, 0));
        tap(a, 0);
        // Scrolled to the end, the playing row 0 comes back as the first row, and no toast appears
        // while a track plays.
        assertArrayEquals(new int[] {0, 1}, goToCurrentTrack(a, twoRows, 3));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsListeningToTheTrack() {
        Audio486684 a = launch();
        tap(a, 2);
        assertEquals("Listening to Remote Tune " + REMOTE, shared(a, R.id.share));
        click(a, R.id.stop);
        // After stop, sharing still names the last track played.
        assertEquals("Listening to Remote Tune " + REMOTE, shared(a, R.id.share));
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 4 of a row's context menu shares the row whose index is the item id, here row 0,
        // whose text carries no address.
        item.setGroupId(4);
        assertTrue(a.onContextItemSelected(item));
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tune", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBePlayedPutsTheErrorInTheTitle() throws IOException {
        ShadowMediaPlayer.addException(asset("track2.mp3"), new IOException("unreadable"));
        Audio486684 a = launch();
        tap(a, 1);
        assertEquals("Unable to play Evening Tune", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        tap(a, 3);
        // Live Radio fails after it starts, through the player's error listener rather than when
        // its source is set.
        player.invokeErrorListener(1, 0);
        host.pump();
        assertEquals("Unable to play Live Radio", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
    }

    @Test
    public void aSecondLaunchKeepsTheRepeatAndShuffleModes() {
        ActivityController<Audio486684> first = Robolectric.buildActivity(Audio486684.class).setup();
        host.pump();
        click(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first activity is torn down with repeat on the current song and shuffle on.
        first.pause().stop().destroy();
        host.pump();

        host = new Host();
        Audio486684 a = launch();
        tap(a, 0);
        play(1500);
        // Row 0 plays again after 1500 ms, so repeat on the current song carried over; the next
        // clicks step repeat to all songs and shuffle to off, confirming that both modes were
        // kept.
        assertEquals("Morning Tune", text(a, R.id.track_title));
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    private Audio486684 launch() {
        Audio486684 a = Robolectric.buildActivity(Audio486684.class).setup().get();
        host.pump();
        return a;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd(name);
        // The DataSource is the key that addMediaInfo and addException match the app's player
        // source against; the descriptor is closed once the key is built.
        DataSource dataSource = DataSource.toDataSource(afd);
        afd.close();
        return dataSource;
    }

    private void tap(Audio486684 a, int row) {
        // Row indexes count laid-out children from the top of the visible list, not adapter
        // positions.
        row(a, row).performClick();
        host.pump();
    }

    private void click(Audio486684 a, int id) {
        a.findViewById(id).performClick();
        host.pump();
    }

    private void play(long millis) {
        // idleFor advances the main looper's clock and runs the tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private void endTrack() {
        player.invokeCompletionListener();
        host.pump();
    }

    /**
     * In a window of that height with the list scrolled to row from, chooses "Go to current track"
     * in the menu; the first and last rows then shown in full.
     */
    private int[] goToCurrentTrack(Audio486684 a, int height, int from) {
        RecyclerView list = a.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        rows.scrollToPosition(from);
        Host.layOut(a, height);
        // Checks that the scroll took effect: row 0 must be the first row fully shown, and any
        // other start the last.
        assertEquals(from, from == 0 ? rows.findFirstCompletelyVisibleItemPosition() : rows.findLastCompletelyVisibleItemPosition());
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        // Laid out again so the scroll the menu item asks for is applied before the visible rows
        // are read.
        Host.layOut(a, height);
        return new int[] {rows.findFirstCompletelyVisibleItemPosition(), rows.findLastCompletelyVisibleItemPosition()};
    }

    private String shared(Audio486684 a, int menuId) {
        shadowOf(a).clickMenuItem(menuId);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertStopped(Audio486684 a) {
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // A stop clears the title to an empty string, unlike the "no track" shown at launch.
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
    }

    private static View row(Audio486684 a, int index) {
        Host.layOut(a);
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(index);
    }

    private static boolean marked(Audio486684 a, int index) {
        // A row is marked only when its now-playing view is VISIBLE.
        return row(a, index).findViewById(R.id.item_now_playing).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Audio486684 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Audio486684 a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
