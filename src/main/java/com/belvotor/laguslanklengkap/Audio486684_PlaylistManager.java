/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand so it can reach a job already running. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, which
 * the static is* helpers read, and results go out as local broadcasts. The loaded or expanded
 * playlist lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist; SAVE
 * writes that playlist, and EXPAND needs one to be present first.
 */
package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486684_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvotor.laguslanklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belvotor.laguslanklengkap.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any single service instance and is the source that EXPAND and SAVE
     * work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread; it is only ever set
     * to true in this class.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander activeExpander;
    /**
     * The job in flight, kept so onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader activeLoader;
    private LocalBroadcastManager broadcastManager;

    public Audio486684_PlaylistManager() {
        super("Audio486684_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would use 24 hours.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Audio486684_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or the load is cancelled; missing,
     * unreadable and stale each record their own status, which the caller then broadcasts.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.activeLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.activeLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so the time the load itself takes is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                this.activeLoader.load(this, fileName);
                if (!this.activeLoader.isCancelled() && this.activeLoader.state == Playlist.PlaylistLoader.LoadState.LOADED) {
                    long age = now - this.activeLoader.lastModified;
                    // With a max age of 86,400,000 ms and a file modified 25 hours ago, age is
                    // 90,000,000 and the result is STALE; a modification time in the future gives
                    // a negative age, which is also stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(this.activeLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller sends the PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix shared by the action and broadcast strings in this class; the extra keys use a
     * shorter prefix without the Audio486684 part.
     */
    public static String getActionPrefix() {
        return "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast; success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.activeLoader = new Playlist.PlaylistLoader(playlist);
            if (this.activeLoader == null) {
                return;
            }
            try {
                this.activeLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each status change is persisted at once, because the static is* checks read preferences, not
     * this field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // moves on.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the current status, so callers must set the error status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a load still running is marked cancelled while a save is left alone, and a
        // pending or running expansion is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.activeLoader != null) && ((this.activeLoader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.activeLoader.state == Playlist.PlaylistLoader.LoadState.SAVING))) {
            this.activeLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.activeExpander != null) && ((this.activeExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) || (this.activeExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING))) {
            this.activeExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age is 24 hours; createLoadIntent always passes 0, so its
            // loads skip the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
            if ((fileName != null) && (!"".equals(fileName))) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading, so a cancel that arrives during the load reports
                // CANCELLED_LOADING even if a playlist was read.
                if ((this.cancelRequested) || ((this.activeLoader != null) && (this.activeLoader.isCancelled())) || ((this.activeExpander != null) && (this.activeExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success and before the broadcast, so
                    // receivers can fetch it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist recorded, such as STALE or
                    // NOT_FOUND, or still LOADING when the loader finished without reaching
                    // LOADED.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion adds entries to the current static playlist from four string-array
            // resources whose ids arrive as extras.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.playlistId;
                // All four ids must be supplied, since the default 0 is not a valid resource id.
                int filesResId = intent.getIntExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still counts as non-empty in this test; savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A cancel that came before this intent was handled stops the job before any work
                // starts.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the source playlist's id and key and copies its
                        // paths, so the result keeps the same locations.
                        this.activeExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistKey);
                        if (this.activeExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.activeExpander;
                            expander.baseUri = sourcePlaylist.baseUri;
                            expander.descriptionsPath = sourcePlaylist.descriptionsPath;
                            expander.titlesPath = sourcePlaylist.titlesPath;
                            expander.typesPath = sourcePlaylist.typesPath;
                            expandedPlaylist = expander.setEntries(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel during build takes precedence over whatever build returned.
                if ((this.activeExpander != null) && (this.activeExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the expanded
                    // one becomes current just below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs within the same intent after the EXPANDED broadcast, moving
                    // the status on through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither extra.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is recorded even when savePlaylist then rejects its inputs and switches to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if ("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because IntentService queues intents and handles them one at a
        // time, so in onHandleIntent it would only run after the job it is meant to stop.
        if ((intent != null) && ("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelRequested = true;
            if (this.activeLoader != null) {
                this.activeLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.activeExpander != null) {
                this.activeExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
