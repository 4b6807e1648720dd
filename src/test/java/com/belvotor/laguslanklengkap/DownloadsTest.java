/*
 * Each test starts services by intent and calls host.pump(), which delivers the started intents
 * and waits for the work they set off. Results are read from local broadcasts recorded by
 * host.listen, from the files in the audio_cache folder of the external files directory, from the
 * cache service's items, and from the download notification. Tracks are fetched from the local
 * server that Host starts.
 */
package com.belvotor.laguslanklengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloads into the cache folder, the cache files, and the screen's download menu. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Prefix of every extra key, so X + "FROM_URI" is the full key.
     */
    private static final String X = "com.belvotor.laguslanklengkap.extra.";
    private static final String MUSIC = "http://localhost:18080/music/";
    private static final String REMOTE = MUSIC + "remote-track.mp3";
    private Host host;
    private AudioCacheService cache;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        // A new Host clears the app's static singletons, so no cache or player state carries over
        // between tests.
        host = new Host();
        // Creating the cache service first means later deliveries reach this same instance.
        cache = host.service(AudioCacheService.class);
        // The listener keeps the shadow of the most recently created MediaPlayer, so player is
        // always the last one made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    @Test
    public void downloadWritesTheFileShowsProgressBroadcastsDownloadedAndMarksItCached() throws IOException {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // The notification is read at the moment of each progress broadcast, because by the end of
        // the download it may already be gone.
        host.listen(intent -> shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification)),
                "com.belvotor.laguslanklengkap.FileDownloader.broadcast.PROGRESS");
        List<Intent> downloaded = host.listen("com.belvotor.laguslanklengkap.AudioCache.broadcast.DOWNLOADED");
        download(REMOTE);

        // The same URL is fetched directly, so the cached copy can be compared byte for byte.
        byte[] served = Host.read(new URL(REMOTE).openStream());
        File file = new File(cacheDir(), "remote-track.mp3");
        assertArrayEquals(served, Host.read(new FileInputStream(file)));
        Notification progress = shown.get(0);
        assertEquals("Downloading", progress.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("remote-track.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum is the full byte count of the served file.
        assertEquals(served.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(REMOTE, downloaded.get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(cache.isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(REMOTE).status);

        // Asked again, the file is already there: no downloading notification is left behind.
        List<Intent> already = host.listen("com.belvotor.laguslanklengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second request for a file that is already cached gets an ALREADY_IN_CACHE broadcast
        // instead of a new download.
        download(REMOTE);
        assertEquals(file.getPath(), already.get(0).getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadedEntrySurvivesSaveCacheAndLoadCacheInANewService() {
        download(REMOTE);
        List<Intent> saved = host.listen("com.belvotor.laguslanklengkap.AudioCache.broadcast.SAVED");
        host.app.startService(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
        host.pump();
        assertEquals("audio_cache.dat", saved.get(0).getStringExtra(X + "FILENAME"));

        // The old service is destroyed and the new Host clears the static caches, so the entry can
        // only come back by reading audio_cache.dat.
        cache.onDestroy();
        Host next = new Host();
        next.app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "audio_cache.dat"));
        next.pump();
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(loaded.containsFile(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(REMOTE));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() {
        download(REMOTE);
        File file = new File(cacheDir(), "remote-track.mp3");
        assertTrue(file.exists());
        List<Intent> deleted = host.listen("com.belvotor.laguslanklengkap.AudioCache.broadcast.DELETED");
        host.app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", REMOTE));
        host.pump();
        assertFalse(file.exists());
        assertEquals(REMOTE, deleted.get(0).getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void pageThatAnswersTextHtmlEndsInErrorAndLeavesNoFile() {
        // The server answers this URL as text/html, which the download has to reject.
        String page = MUSIC + "page.html";
        List<Intent> errors = host.listen("com.belvotor.laguslanklengkap.AudioCache.broadcast.ERROR");
        download(page);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(cache.isCached(page));
        assertEquals(page + " is text/html, not an audio file", errors.get(0).getStringExtra(X + "FILE"));
        // Neither the final file nor a temporary one is left behind.
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void downloadThatFailsAfterTheScreenSelectedItsCacheFileStillEndsTheNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String page = MUSIC + "page.html";
        // The download request is handed to the service without pumping, so the download itself
        // does not run until launch() pumps.
        host.deliver(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", page));
        // The screen binds and makes audio_cache.dat current before the download runs and fails.
        launch();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertFalse(cache.isPendingDownload(page));
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelDuringASlowDownloadEndsInCancelledAndStopsOnlyThatRequest() throws InterruptedException {
        String slow = MUSIC + "slow-track.mp3";
        // The cache service answers DOWNLOAD by starting a request for FileDownloader, which is
        // picked up on the next line with its TIMESTAMP extra.
        host.deliver(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", slow));
        Intent request = shadowOf(host.app).getNextStartedService();
        host.deliver(request);
        File temp = new File(cacheDir(), "slow-track.mp3.tmp");
        // The test waits up to 200 * 50 ms = 10 s for the .tmp file, which shows the transfer has
        // begun on the downloader's thread.
        for (int i = 0; i < 200 && !temp.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue("the download runs", temp.exists());
        Intent cancel = new Intent("com.belvotor.laguslanklengkap.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        // The cancel carries the request's own TIMESTAMP, so it matches that request only.
        host.deliver(cancel.putExtra(X + "FROM_URI", slow).putExtra(X + "TIMESTAMP", request.getLongExtra(X + "TIMESTAMP", 0L)));
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        assertFalse(cache.isCached(slow));
        // The cancelled transfer also removes its .tmp file.
        assertEquals(0, cacheDir().list().length);

        // The cancel stops that request only: asked again, it downloads.
        download(slow);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(slow).status);
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileAlsoAfterARelaunch() {
        ActivityController<Audio486684> first = Robolectric.buildActivity(Audio486684.class).setup();
        host.pump();
        // Group 11 on track 2 is the download-and-play entry, and track 2 is REMOTE, as the
        // assertions show.
        contextItem(first.get(), 11, 2);
        File file = new File(cacheDir(), "remote-track.mp3");
        assertTrue(file.exists());
        AudioService audio = host.service(AudioService.class);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertFalse(audio.isStreamingNow());
        // The player's source is the local file path, not the URL; Host decodes the file on demand
        // when the player asks for it.
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());

        // Playback is stopped before the screen is torn down, so the relaunch has to start it
        // again.
        first.get().findViewById(R.id.stop).performClick();
        first.pause().stop().destroy();
        host.pump();
        Audio486684 a = launch();
        // Without a layout pass the list has no child rows to click.
        Host.layOut(a);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.pump();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertFalse(audio.isStreamingNow());
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
    }

    @Test
    public void resetPositionSetsTheStoredProgressToZero() throws IOException {
        // A stored position of 5000 ms makes the reset visible as a change to 0.
        store("audio_cache.dat", CacheItem.Status.STOPPED, 5000);
        Audio486684 a = launch();
        assertEquals(5000, cache.getCacheItem(REMOTE).progress);
        contextItem(a, 18, 2);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);
    }

    @Test
    public void launchMergesTheScreensOwnCacheFileIntoTheSharedOneAndDeletesIt() throws IOException {
        // The entry is written to the screen's own cache file, not to the shared audio_cache.dat.
        store("Audio486684_cache.dat", CacheItem.Status.PAUSED, 7000);
        launch();
        // After launch the service uses the shared map, which now holds the merged entry.
        assertSame(AudioCacheService.getCache("audio_cache.dat"), cache.cacheMap);
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(REMOTE).status);
        assertEquals(7000, cache.getCacheItem(REMOTE).progress);
        assertFalse(host.app.getFileStreamPath("Audio486684_cache.dat").exists());
    }

    private Intent cacheIntent(String action) {
        return new Intent("com.belvotor.laguslanklengkap.AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private void download(String uri) {
        host.app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", uri));
        host.pump();
    }

    /**
     * The folder the downloads go to, under the app's external files directory.
     */
    private File cacheDir() {
        return new File(host.app.getExternalFilesDir(null), "audio_cache");
    }

    /** A cache file holding the remote track's entry, written by the map's own writer. */
    private void store(String fileName, CacheItem.Status status, int progress) throws IOException {
        // The map is written by AudioCacheMap's own writer, so the service reads it back in
        // exactly the format it saves.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setStatusWithProgress(REMOTE, progress, status);
        map.write(host.app, fileName);
    }

    private Audio486684 launch() {
        // setup() takes the activity through create, start and resume; the pump then delivers the
        // services it starts and binds.
        Audio486684 a = Robolectric.buildActivity(Audio486684.class).setup().get();
        host.pump();
        return a;
    }

    /** A context menu item, as the framework hands it to the activity. */
    private void contextItem(Audio486684 a, int group, int track) {
        // The item id is the track's index and the group selects the action, as in the menu the
        // screen builds.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        host.pump();
    }

}
