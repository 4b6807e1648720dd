package com.belvotor.laguslanklengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvotor.laguslanklengkap.Playlist.RepeatMode;
import com.belvotor.laguslanklengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: an asset from the playlist's folder, a
 * remote file (its downloaded copy in "audio_cache.dat" when there is one) or a live stream.
 * Screens bind it with the START action and drive it with the PLAY, PAUSE, STOP, PREV and NEXT
 * start actions; it reports back through local broadcasts. A PLAY naming a playlist this service
 * doesn't hold (PLAYLIST_ID, sent when a download completes) fires PLAYLIST_LOAD_INTENT and plays
 * TRACK_INDEX once the playlist manager hands that playlist over through onPlaylistLoaded or
 * onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The running instance, set in onCreate and cleared in onDestroy. The playlist manager reaches
     * it from its worker thread, so the handover is posted to the main thread.
     */
    private static volatile AudioService runningService;

    /**
     * Screens set it to 0 each time they hand over or drive the playlist. This service holds a
     * single playlist.
     */
    public int playlistIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean streamingNow;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title;

    /**
     * A PLAY for a playlist this service doesn't hold waits for that playlist id and plays
     * waitingTrackIndex when it arrives. autoPlay is that pending play: a screen that takes over
     * clears it with setAutoPlay(false), and the playlist is then no longer waited for.
     */
    private boolean autoPlay;
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;
    private String waitingTitle;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ends the wait when the manager named by PLAYLIST_MANAGER_PREFIX reports that the playlist
     * could not be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.STATUS");
            if ((action != null && action.endsWith(".broadcast.PLAYLIST_NOT_LOADED"))
                    || PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                if (autoPlay) {
                    broadcastError(waitingTitle != null ? waitingTitle : getTitle());
                }
                endWait();
                // Started only to play that playlist: nothing is left to do.
                if (mediaPlayer == null) {
                    stopSelf();
                }
            }
        }
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (runningService == service) {
                        service.takePlaylist(newPlaylist);
                    }
                }
            });
        }
    }

    /**
     * The awaited playlist is adopted and its pending track played. Otherwise a playlist is only
     * adopted when it is the one being played.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (autoPlay && waitingPlaylistId != null && waitingPlaylistId.equals(newPlaylist.playlistId)) {
            int trackIndex = waitingTrackIndex;
            endWait();
            playlist = newPlaylist;
            playTrack(trackIndex);
        } else if (newPlaylist.matches(playlist)) {
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        endWait();
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Screens bind with the START action, and playTrack rebinds with its PLAY intent, so every
     * binding gets the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                mediaPlayer.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playTrack(playlist.advance(Playlist.TrackAdvance.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused track is resumed; any other index starts from the beginning, and no index (-1)
     * starts the first track.
     */
    private void play(Intent intent) {
        int trackIndex = intent.getIntExtra("com.belvotor.laguslanklengkap.extra.TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            endWait();
            autoPlay = true;
            waitingPlaylistId = playlistId;
            waitingTrackIndex = trackIndex;
            waitingTitle = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.TITLE");
            String prefix = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_MANAGER_PREFIX");
            if (prefix != null && prefix.length() > 0) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
            PendingIntent loadIntent = intent.getParcelableExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
            }
            return;
        }
        if (trackIndex < 0) {
            trackIndex = 0;
        }
        if (playbackState == PlaybackState.Paused && playlist != null
                && AudioItem.sameItem(playlist.getItem(trackIndex), currentItem)) {
            mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
        } else {
            playTrack(trackIndex);
        }
    }

    private void endWait() {
        autoPlay = false;
        waitingPlaylistId = null;
        waitingTrackIndex = -1;
        waitingTitle = null;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Starts preparing the playlist's track at index; an index outside the playlist is ignored.
     * A remote file plays from its downloaded copy when the cache map holds it and the file
     * exists, and streams from its URL otherwise.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        releasePlayer();
        playlist.setIndex(index);
        currentItem = playlist.getItem(index);
        title = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        broadcastTrackChanged();
        broadcastNowPlayingText(title);
        if (playlist.isPlayable(index)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                if (currentItem.isAsset()) {
                    String folder = playlist.folder;
                    String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + currentItem.uri : currentItem.uri;
                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    try {
                        mediaPlayer.setDataSource(afd);
                    } finally {
                        afd.close();
                    }
                } else {
                    String path = currentItem.uri;
                    streamingNow = true;
                    if (currentItem.isDownloadable()) {
                        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                        if (cache != null && cache.hasEntry(path) && cache.containsFile(path)) {
                            String cachedPath = cache.getPath(path);
                            if (cachedPath != null && new File(cachedPath).exists()) {
                                path = cachedPath;
                                streamingNow = false;
                            }
                        }
                    }
                    mediaPlayer.setDataSource(path);
                }
                setPlaybackState(PlaybackState.Preparing);
                mediaPlayer.prepareAsync();
                return;
            } catch (IOException | RuntimeException e) {
                // Reported below, as for a track without a URI.
            }
        }
        fail();
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stopped goes out before ERROR, so the error text is what the screen shows last.
     */
    private void fail() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        broadcastError(getTitle());
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streamingNow = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; -1 ends playback.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = (playlist != null) ? playlist.advance(Playlist.TrackAdvance.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    public String getPlayAction() {
        return "com.belvotor.laguslanklengkap.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.belvotor.laguslanklengkap.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.belvotor.laguslanklengkap.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.belvotor.laguslanklengkap.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.belvotor.laguslanklengkap.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * True from the start of preparing, so the pause control shows for a track about to play.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * Whether the current track comes over the network (a live stream, or a remote file with no
     * downloaded copy) rather than from the app or the cache. isStreaming is the same question.
     */
    public boolean isStreamingNow() {
        return streamingNow;
    }

    public boolean isStreaming() {
        return isStreamingNow();
    }

    public boolean hasCurrentTrack() {
        return mediaPlayer != null;
    }

    public String getTitle() {
        return (title != null && title.length() > 0) ? title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent("com.belvotor.laguslanklengkap.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belvotor.laguslanklengkap.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    // Broadcasts

    /**
     * The playlist carries the state too, so its rows show it.
     */
    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.belvotor.laguslanklengkap.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.STATE", state.name());
        intent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYER_TYPE", 0);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent("com.belvotor.laguslanklengkap.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent("com.belvotor.laguslanklengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String trackName) {
        Intent intent = new Intent("com.belvotor.laguslanklengkap.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, trackName));
        localBroadcastManager.sendBroadcast(intent);
    }
}
