/*
 * Shows one playlist screen: it lists tracks in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for download state, and drives a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels. The playlist is either built
 * straight from string-array resources, or loaded and expanded through
 * Audio486684_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service references and cached views are only current between those two
 * calls. Track context menus lead to ringtone setting through permission steps, sharing, downloads
 * and a track-info dialog filled by background tasks. Shuffle and repeat modes are kept in shared
 * preferences and pushed both to the local playlist and to the service's playlist.
 */
package com.belvotor.laguslanklengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotor.laguslanklengkap.Playlist.RepeatMode;
import com.belvotor.laguslanklengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control bar, and PlaylistAdapter calls back into
 * it through onTrackSelected and onTrackContextMenu.
 */
public class Audio486684 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Bundle key for trackInfoItem. Finding it on restore means an info fetch was running when the
     * activity went away.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key under which lastBadTrackHtml survives recreation, so isNewBadHtml keeps comparing
     * against the same URL.
     */
    private static final String STATE_LAST_BAD_TRACK_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the info dialog's scroll offset, which onSaveInstanceState reads from the
     * live dialog.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for refreshSpinning, which records a spinner that was requested before the
     * refresh menu item existed.
     */
    private static final String STATE_START_REFRESH_SPIN = "StartProgressWhenActionReady";

    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog id for the finished track-info dialog; onPrepareDialog fills it from the trackInfo*
     * fields.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Dialog id for the progress dialog; preparing it starts the fetch that later swaps it for
     * TRACK_INFO_DIALOG_ID.
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request codes 1 to 3 serve as permission request codes, as values of permissionRequestCode
     * and as the choice of sound type in onRequestPermissionsResult and saveWithPermission.
     */
    private static final int REQUEST_RINGTONE = 1;

    private static final int REQUEST_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Position of this class in activity_000_classes, found in onCreate; -1 means not found.
     * ActivityNames.nameFor uses it for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * permissionRequestCode and permissionTrackIndex hold one pending ringtone request across the
     * permission dialogs and the system settings screen. Both go back to -1 once the request is
     * done or refused.
     */
    private int permissionRequestCode = -1;

    private int permissionTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private int toolbarColor;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Almost every playback path checks it for
     * null first, because the binding can be late or missing.
     */
    private AudioService audioService;

    /**
     * serviceBound turns true once the connection arrives. bindRequested is true from bindService
     * until onStop, so onStop unbinds even if no connection ever came.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;

    /**
     * Same pair as serviceBound and bindRequested, but for the cache service binding.
     */
    private boolean cacheBound;

    private boolean cacheBindRequested;

    private CacheObserver cacheObserver;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the options menu keeps its refresh item. It is set when a saved playlist exists and
     * is kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True when startRefreshSpin ran before refreshMenuItem existed; onCreateOptionsMenu then
     * starts the spinner.
     */
    private boolean refreshSpinning;

    private MenuItem refreshMenuItem;

    /**
     * True when Playlist.hasSaved finds a saved playlist. Such playlists are loaded, expanded and
     * saved through Audio486684_PlaylistManager instead of being built from resources.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 starts as soon as the service and the playlist are both ready; the start
     * is done in onServiceConnected or refreshAdapter, and both clear the flag.
     */
    private boolean playlistPending;

    /**
     * The playlist shown in the list. onServiceConnected and the manager broadcasts may replace it
     * with another instance, so never keep a copy of the reference.
     */
    private Playlist playlist;

    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by
     * refreshTrackInfoText and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True while the info dialog is up. It is saved with the instance and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo* strings are what refreshTrackInfoText shows; a null or empty value hides that
     * section and its heading.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. It is non-null only while the progress dialog is
     * pending, and it is saved so a fetch can be restarted after recreation.
     */
    AudioItem trackInfoItem;

    /**
     * Last stream URL reported through onTrackError. isNewBadHtml compares a track URI against it to
     * decide whether stream stats are requested again or shown empty.
     */
    volatile String lastBadTrackHtml;

    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These menu flags are all true here. They are checked both when the context menu is built and
     * when an item from it is handled.
     */
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared against
     * the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotationIndex = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. onServiceConnected or
     * refreshAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Whether the next blink step shows the current time.
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Task callbacks
     * use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference, and get() can return null;
            // that is why the lines below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Position, duration and title can only be read now that the service is here, so the
            // control bar is refreshed at once.
            updatePlaybackUi();
            // A paused track of this playlist gets the blinking time label straight away instead
            // of waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no tracks, it gets this playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                   // When the service already holds an equal playlist, the activity and the
                   // adapter switch to the service's instance, so both share one index and
                   // playback state.
                   if (playlist.matches(servicePlaylist)) {
                       playlist = servicePlaylist;
                       audioService.playlistIndex = 0;
                       audioService.setAutoPlay(false);
                       PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                       if (adapter != null) {
                           adapter.setPlaylist(servicePlaylist);
                       }
                   }
                }
                // autoPlayTrack takes priority over playlistPending. Both are cleared so that
                // playback starts only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // The saved modes are read again because getShuffleMode and getRepeatMode can now fall
            // back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                // If the service has no map loaded, or has a different file selected, it is
                // switched to audio_cache.dat. A different non-empty current file is saved first
                // so its entries are written out before the switch.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.selectCache("audio_cache.dat", true);
                        } else {
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.selectCache("audio_cache.dat", false);
                }
            }
            // This activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE,
            // but only when the service reports it as present and it is not already the selected
            // file.
            if ("Audio486684_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio486684_cache.dat")
                    && !"Audio486684_cache.dat".equals(audioCacheService.currentFileName)) {
                // Merge this activity's own cache file into the shared cache.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", "Audio486684_cache.dat");
                intent.putExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // A fresh sync runs after each bind to match the playlist's cache entries with the
            // files on storage; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio486684.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The observer is dropped together with the binding.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. startTimeBlink posts the
     * first tick and stopTimeBlink ends the blinking with the view visible.
     */
    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops when playback stops, or
     * when onStop nulls seekBar. A position of -1 means unknown: the bar gets -1 and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio486684");
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:  // Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND: // Notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_SOUND: // Alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onTrackContextMenu; -1 means the item has no
        // track and is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
        // Groups 1 to 3 first need write-settings access. If it is missing, the system screen is
        // opened; otherwise saveWithPermission goes on to the storage permission.
        case 1: // Phone ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_RINGTONE, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                }
            }
            break;
        case 2: // Notification ringtone
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                }
            }
            break;
        case 3: // Alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    saveWithPermission(REQUEST_ALARM_SOUND, trackIndex);
                } else {
                    requestSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                }
            }
            break;
        case 4: // Share
            // Shares describeTrack's text as plain text. If the item gives no text, the share
            // falls back to listening_to with the activity's name.
            if (shareMenuEnabled) {
                intent = null;
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackDescription = describeTrack(audioItem);
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to,
                                    ActivityNames.nameFor(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6: // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // trackInfoItem must be set before showDialog, because onPrepareDialog reads
                    // it to choose the fetch task.
                    trackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            break;
        case 11: // Download and play
            // A PLAY intent for this track is wrapped in a PendingIntent and given to the cache
            // service as the completion action, so playback starts after the download. Live
            // streams and items that cannot be downloaded are skipped.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
                    // A fresh id per PendingIntent keeps Android from matching it to an earlier
                    // one made with the same intent and request code.
                    int requestCode = IdGenerator.nextId();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.belvotor.laguslanklengkap.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.belvotor.laguslanklengkap.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_ID",
                                playlist.playlistId);
                    }
                    playIntent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio486684_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.belvotor.laguslanklengkap.extra.TITLE", title);
                    }
                    // The service also receives a PendingIntent that asks the playlist manager to
                    // load the saved playlist file.
                    Intent loadIntent = Audio486684_PlaylistManager.createLoadIntent(this, "Audio486684_playlist.json");
                    playIntent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent onComplete = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    if (onComplete != null) {
                        // With the cache service bound, the download starts by a direct call.
                        // Otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the
                        // completion intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
                        } else {
                            Intent cacheIntent = new Intent("com.belvotor.laguslanklengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT", onComplete);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Audio", "Play", "Audio486684");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12: // Download only
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLive()) {
                    // Same two routes as above, but with autoplay off and no completion intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        intent = new Intent("com.belvotor.laguslanklengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Cancel download
            // Cancels only entries that are QUEUED or DOWNLOADING. FileDownloader gets the URI,
            // the current time and the cache file the entry belongs to.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String uri = audioItem.uri;
                    if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.belvotor.laguslanklengkap.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.belvotor.laguslanklengkap.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                            cancelIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFileName);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;
        case 14: // Play
        // Groups 14 and 15 both play the track.
        case 15:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio486684");
            break;
        case 16: // Pause
            // Pause and stop act only when the service holds this playlist and the track can be
            // played, so another screen's playback is left alone.
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                audioService.playlistIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18: // Reset position
            // The service seeks to 0 only when it plays this playlist. The cache progress is
            // zeroed whenever the cache service is bound. The list is redrawn only if something
            // was actually reset.
            if (audioService != null && playlist != null) {
                boolean resetProgress = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isPlayable(trackIndex)) {
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                    }
                    resetProgress = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        resetProgress = true;
                    }
                }
                if (resetProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Deletes by direct call when bound, or by a DELETE intent to the cache
                    // service otherwise.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        intent = new Intent("com.belvotor.laguslanklengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, and the control bar keeps its layout background. The text
        // colour is always applied; applyThemeColor reads -1 as "use the toolbar theme".
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486684_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestart() {
        // Back on screen, an expandable playlist asks the manager for its status. EXPANDED expands
        // the playlist again; SAVED reloads the file with a maximum age of 86400000 ms, which is
        // 24 hours. Any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio486684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        Intent intent;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.belvotor.laguslanklengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getIndex() : 0);
                intent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio486684");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // Pick up the change in currentItem.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);

                // Pick up the change in currentItem.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486684_activity_title);

        // The control bar layout is inflated into the stub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. updatePlayPauseButtons looks them up again if the
        // cache is empty.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain the recycler view; many methods later call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against package + "." + entry. For example, entry
        // "Audio486684" under package com.belvotor.laguslanklengkap matches
        // com.belvotor.laguslanklengkap.Audio486684.
        if (activityIndex == -1) {
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePlusDot = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0; i < activities.length; ++i) {
                if (className.equals(packagePlusDot + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean fetchingTrackInfo = false;
        // A saved trackInfoItem marks an interrupted fetch; fetchingTrackInfo later drops the
        // playlist load's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadTrackHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            fetchingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Shows the restored status text at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_REFRESH_SPIN);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;

        // When the manager is not busy, a saved playlist is loaded through it (the answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED), and otherwise the playlist is built here
        // from the resource arrays. When the manager is busy, only the flags are set, and the
        // spinner starts while it is expanding.
        if (!Audio486684_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used while the info dialog is shown or being fetched, and
                // 24 hours otherwise. For example, a restore with showingTrackInfo true loads with
                // 0.
                loadPlaylistFile(showingTrackInfo || fetchingTrackInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so both ways of building the playlist give it
                // the same identity.
                playlistExpander.playlistId = "Audio486684/playlist_0";
                playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDABLE;
                Resources res = getResources();
                playlistExpander.setEntries(
                        res.getStringArray(R.array.Audio486684_track_files),
                        res.getStringArray(R.array.Audio486684_track_titles),
                        res.getStringArray(R.array.Audio486684_track_descriptions),
                        res.getStringArray(R.array.Audio486684_track_types)
                );
                playlistExpander.origin = Playlist.Origin.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486684_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyThemeColor take the icon colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belvotor.laguslanklengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belvotor.laguslanklengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.belvotor.laguslanklengkap.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvotor.laguslanklengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvotor.laguslanklengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvotor.laguslanklengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvotor.laguslanklengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvotor.laguslanklengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.belvotor.laguslanklengkap.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio486684_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are cleared so later calls look them up again. A null seekBar also
        // stops progressUpdater from reposting.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position so we can restore it later.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_TRACK_HTML, lastBadTrackHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_REFRESH_SPIN, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            refreshTrackInfoText();
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.kind.isLive()) {
                    final boolean newHtml = isNewBadHtml(item.uri);
                    if (newHtml) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio486684_StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStats.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    // onMetadata stores album, artist and year, and onComplete then sets only
                    // title and description, so those three keep whatever onMetadata stored.
                    AudioInfoTask.AudioInfoTaskOnCompleteListener listener = new AudioInfoTask.AudioInfoTaskOnCompleteListener() {
                        @Override
                        public void onComplete(final AudioItem result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // The dialog swap in onComplete is posted to the handler rather
                                // than run in the callback.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        trackInfoTitle = result.title;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String message) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);

                            trackInfoTitle = item.title;
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            // An empty description becomes the error message alone; otherwise the
                            // message is added after a blank line. For example, description "Live
                            // set" and message "Timeout" give "Live set", an empty line, then
                            // "Timeout".
                            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                                trackInfoDescription = message;
                            } else {
                                trackInfoDescription += System.getProperty("line.separator") + System.getProperty("line.separator") + message;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }

                        @Override
                        public void onMetadata(String artist, String album, long year, String title) {
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            // A year of -1 means none was found, and the field is left empty.
                            trackInfoYear = (year != -1) ? String.valueOf(year) : "";
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist's folder when it has one: folder
                            // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                            // leaves the uri as it is.
                            assetPath = folder != null && !"".equals(folder) ?  folder + "/" + assetPath : assetPath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio486684_BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast is shown,
                // both posted to the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            Toast.makeText(Audio486684.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEventValue("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Puts the trackInfo* fields into the open info dialog's views; does nothing while no info
     * dialog is showing.
     */
    void refreshTrackInfoText() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title still shows text: the track_has_no_title string.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream stats and description follow the same pattern. A
            // non-empty value shows its heading, divider line and text; an empty one hides all
            // three with GONE so no blank row is left.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore scroll position
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text is laid out; before
                        // that, the content may be too short to reach trackInfoScrollY.
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the info dialog's fields and ends the fetch state before new values are filled in.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * The next info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case GET_TRACK_INFO_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask  != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean ordered = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, ordered);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                switch (getRepeatMode()) {
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem menuItem = repeatMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Scrolls to the current track only when the service plays this playlist and the index
            // is valid; otherwise a no_current_track toast is shown.
            if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getIndex()) && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.getIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio486684");
            Analytics.trackEventValue("Audio", "Refresh", null);
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false; // parent
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false; // parent
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            // The service's title is used unless it is the no_track placeholder, with the URI
            // added when the item allows sharing it. Without a current service track, the local
            // current item is described. With neither, the text falls back to listening_to with
            // the activity's name.
            String trackDescription = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else if (playlist != null && playlist.getIndex() != -1) {
                trackDescription = describeTrack(playlist.getCurrentItem());
            }
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to,
                        ActivityNames.nameFor(this, activityIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(intent);
            break;
        default:
            handled = false;
            break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void expandPlaylist() {
        // A shell playlist with no entries is given to the manager as its current playlist before
        // EXPAND is sent with the resource array ids and the file name. The manager saves after
        // expanding, and its PLAYLIST_EXPANDED broadcast stops the spinner started here.
        Intent intent = new Intent("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486684_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Audio486684/playlist_0";
        playlistExpander.origin = Playlist.Origin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist shellPlaylist = playlistExpander.build();
        Audio486684_PlaylistManager.setCurrentPlaylist(shellPlaylist);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486684_track_files);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486684_track_titles);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486684_track_descriptions);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486684_track_types);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", "Audio486684_playlist.json");
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then the saved
     * scroll position is restored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A pending auto-play starts only if the service is streaming, or is paused on another
            // playlist. The request is cleared either way: a service paused on this same playlist
            // is not restarted, and autoPlayTrack still goes back to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStreaming() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistPending = false;
            } else if (playlistPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStreaming() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playlistPending = false;
            }
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getAppPreferences() {
        // Holds REPEAT_MODE and PLAYLIST_MODE, which setRepeatMode and setShuffleMode write.
        return getSharedPreferences("com.belvotor.laguslanklengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. readSavedShuffleMode returns a value whenever the preferences
     * exist, with SEQUENTIAL as the default, so the playlist and service fallbacks are reached
     * only when getAppPreferences gives null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode readSavedRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        RepeatMode repeatMode = null;
        if (settings != null) {
            String defaultValue = RepeatMode.OFF.name();
            String mode = settings.getString("REPEAT_MODE", defaultValue);
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        ShuffleMode shuffleMode = null;
        if (settings != null) {
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String mode = settings.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences, not getAppPreferences; listIndex defaults to the
        // top row.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Before Android 6.0 the write-settings access needs no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, a ProgressBar replaces its action view at once. Otherwise
     * refreshSpinning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Ignores every broadcast while the service plays another playlist. Only STATE_CHANGED leaves
     * needNotify set and redraws the list; position and now-playing updates touch only the control
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            boolean needNotify = false;
            if ("com.belvotor.laguslanklengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.STATE");
                intent.getIntExtra("com.belvotor.laguslanklengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                needNotify = true;
                switch (state) {
                // Preparing shows the new title and the pause button and resets the time to 0:00.
                // Playing refreshes the whole bar, and Paused starts the blinking time label.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // On Stopped the title is cleared unless it already shows no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
            } else if ("com.belvotor.laguslanklengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belvotor.laguslanklengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.belvotor.laguslanklengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. While stopped, a non-empty text is
                // blanked if the status shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belvotor.laguslanklengkap.broadcast.TRACK_CHANGED".equals(action)) {
                needNotify = false;
            } else if ("com.belvotor.laguslanklengkap.broadcast.ERROR".equals(action)) {
                needNotify = false;
                String errorMessage = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            if (needNotify) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvotor.laguslanklengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * maxAge is in milliseconds. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.LOAD", null,
                this, Audio486684_PlaylistManager.class);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", "Audio486684_playlist.json");
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.action.SAVE", null,
                this, Audio486684_PlaylistManager.class);
        intent.putExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.FILENAME", "Audio486684_playlist.json");
        // The manager saves its static current playlist, so this instance is set there before SAVE
        // is sent.
        Audio486684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced, because it compares the
                // service's playlist with the old one.
                boolean updateService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                Playlist managerPlaylist = Audio486684_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes on the saved shuffle and repeat modes and is synced to
                // the service and the adapter. It is then saved again so the file holds those
                // modes.
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If nothing could be loaded, the playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for PLAYLIST_LOADED, without saving, since expandPlaylist asked
                // the manager to save after expanding. The spinner stops even when the manager has
                // no playlist.
                boolean updateService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                ShuffleMode shuffleMode = getShuffleMode();
                RepeatMode repeatMode = getRepeatMode();
                Playlist managerPlaylist = Audio486684_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if (!"com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvotor.laguslanklengkap.Audio486684.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.belvotor.laguslanklengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The field-by-field check compares the activity's playlist field, which callers have just
        // set to newPlaylist, with the service's playlist. When they differ and the service
        // playlist does not match newPlaylist, the method returns without giving the service
        // anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.invalidateOrder();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current == null
                            || !ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                            || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getIndex();
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the current item is searched in newPlaylist, first by
                    // equals and then by URI ignoring case. For example, "B.mp3" being played at
                    // old index 3 and found at new position 1 makes the new index 1.
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state so the list shows the
                // right play or pause marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service that had no playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Stores the request first so that a later permission result can still find it. Without
     * storage permission, a rationale dialog or a direct request follows, and the outcome comes
     * back in onRequestPermissionsResult. With permission granted, the sound is set now and the
     * request is cleared.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio486684.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio486684.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
            case REQUEST_RINGTONE:  // Ringtone
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND: // Notification sound
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND: // Alarm
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings page for this package, and the result comes back to
     * onActivityResult with request code 50. Cancel, the negative button or dismissal clears the
     * pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" +
                                    "com.belvotor.laguslanklengkap"));
                            startActivityForResult(intent,
                                    50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The fetch state is cleared at once, and all dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String shoutcastText;
                    // Stats equal to the ShoutcastStats.empty() instance mean there is nothing to
                    // show. A non-empty stream name is added to the title after a blank line, and
                    // the stats text lists status, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText =
                                getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams have no tag metadata, so artist, album and year are cleared and
                    // their sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    Analytics.trackEventValue("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The local playlist is shuffled, and the service's playlist gets a copy of that order when
     * its item count matches or it has no items, so both play the same order. For example, 10
     * local and 10 service items share the order, while 10 and 8 make the service shuffle on its
     * own.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null && playlist.shuffledItems != null &&
                    (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                    playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    shuffled = true;
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String mode = shuffleMode.name();
                // Persisted so getShuffleMode returns the same mode on the next start.
                editor.putString("PLAYLIST_MODE", mode);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves it under
     * REPEAT_MODE; a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by which; the back key or a touch
     * outside goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yes,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, yes).setNegativeButton(android.R.string.cancel, yes)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button shows only when showingControl is true and the service plays this playlist;
     * otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean showingControl) {
        boolean mine = (showingControl && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mine) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mine) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps a second call from posting another chain of ticks; the first tick
     * comes after one interval.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.intervalMillis);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Does nothing while the time view has not been looked up. Otherwise the blinking stops with
     * the view visible.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Title followed by artist, album and year in parentheses, skipping empty parts, then the
     * shareable URI. For example, title "Song", artist "Band", album "Best" give "Song (Band,
     * Best)" plus " " + uri. Without a title, only the URI is used. A non-empty result is wrapped
     * in listening_to; without a title and a URI it is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                trackDescription = item.title;
                // Parts join with commas: artist "Band" and year "1999" give "Song (Band, 1999)",
                // and year alone gives "Song (1999)".
                if (showArtist || showAlbum || showYear) {
                    trackDescription += " (";
                    if (showArtist) {
                        trackDescription += artist;
                        if (showAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (showYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (showAlbum) {
                        trackDescription += album;
                        if (showYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (showYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // A track with neither a title nor a URI gives an empty string, which callers replace with
        // their own fallback.
        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Nothing happens when the adapter has no item at that index. Otherwise the playlist goes to
     * the service with a PLAY intent carrying the index. trackTitleView is cleared so the next
     * title update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.belvotor.laguslanklengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks up seekBar every time, since onStop cleared the cached view. For this playlist's
     * playback it enables seeking, sets the maximum to the duration and schedules progressUpdater
     * while playing; otherwise it resets the bar, the times and the title and redraws the list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it shows the no_track
                    // placeholder, so now-playing and error text stay.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // A user drag seeks only when this playlist is playing, but the
                                // time label follows the drag in every case.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.formatTime(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null URI; true for any URI that differs from lastBadTrackHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadTrackHtml);
    }

    /**
     * -1 takes the icon colour from the contrast colour of the toolbar theme; any other value is
     * used as given. tintColor is derived from the theme when one resolves. Controls and time
     * texts get iconColor, and the shuffle and repeat indicators start with tintColor.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeById(this, theme));
            }
        }
        else {
            iconColor = textColor;
        }
        tintColor = iconColor;
        int theme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeById(this, theme), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Used until applyThemeColor sets them from the theme or the swatch.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * SHUFFLE colours the icon with iconColor and SEQUENTIAL with tintColor, so the two modes
     * differ only by colour.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b == null) return;
        int color;
        switch (shuffleMode) {
        case SEQUENTIAL:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = tintColor;
            break;
        case SHUFFLE:
            color = iconColor;
            break;
        default:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end in iconColor,
     * OFF in tintColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b == null) return;
        int color;
        switch (repeatMode) {
        case OFF:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = tintColor;
            break;
        case ONE_TRACK:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = iconColor;
            break;
        case ALL_TRACKS:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = iconColor;
            break;
        default:
            b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of queueing toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone radio when the type is ringtone. Each failed check shows its own
     * toast. SetRingtoneService then gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(Audio486684.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio486684.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio486684.this, SetRingtoneService.class);
                    intent.putExtra("com.belvotor.laguslanklengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belvotor.laguslanklengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio486684.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio486684.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio486684.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are allowed; any other value throws.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * activity must be set before execute. doInBackground matches the playlist's cache entries
     * with files on storage. A saved entry whose file is gone is unmarked; a DOWNLOADED entry is
     * marked cached if its file exists, or set back to NONE.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio486684 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedItem = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean storageAvailable = false;
                // Read-only media counts as available because only file existence is checked.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    storageAvailable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can only read the media
                    storageAvailable = true;
                } else {
                    storageAvailable = false;
                }
                boolean autoCache = CachePolicy.isAutoCache();
                if (activity.audioService != null) {
                    boolean isMyTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item, and isCurrentTrack compares normalized URIs ignoring case.
                    AudioItem currentTrack = isMyTrack ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = activity.playlist.size();
                    boolean isCurrentTrack;
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            isCurrentTrack = currentTrack != null && item.uri != null && currentTrack.uri != null ?
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri)) : false;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                CacheItem.Status status;
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = (f.exists());
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(itemUri, false);
                                        changedItem = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = (f.exists());
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                        }
                                        changedItem = true;
                                    }
                                }
                                status = cacheItem.status;
                                // With auto-cache on, QUEUED entries start downloading. PLAYING or
                                // STREAMING entries that are not this playlist's current track are
                                // set to STOPPED.
                                if (autoCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!(isMyTrack && isCurrentTrack)) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                        changedItem = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isMyTrack && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(itemUri, activity.audioService.isStreamingNow() ?
                                        CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changedItem = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                                    changedItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service bound, only the file checks run and no playback status
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (storageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = (f.exists());
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.markCached(itemUri, false);
                                        changedItem = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (storageAvailable && activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File f = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = (f.exists());
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.markCached(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                        }
                                        changedItem = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean so onPostExecute knows whether to redraw the list.
            return changedItem;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the list.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
