/*
 * Keeps an in-memory map of audio items for the current cache file, starts their downloads, and
 * coordinates loading and saving those maps through separate services that reply by local
 * broadcast. Requests arrive through onStartCommand or through direct calls on the bound service.
 * startDownload marks an item queued, puts the service in the foreground and starts
 * FileDownloader. The downloader's replies, caught by an inner receiver, update item status and
 * count finished downloads down; when the count reaches zero the map is saved and the service
 * leaves the foreground. Load and save requests go to AudioCacheLoader and AudioCacheSaver, whose
 * replies are matched against loadingFileName and savingFileName. Maps are shared through the
 * static caches registry keyed by file name, and onCreate must register the receivers before any
 * reply can be handled.
 */
package com.belvotor.laguslanklengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Name of the cache file whose map is current. Only selectCache assigns it. startDownload
     * stamps it on each download request, and downloader replies carrying the same name are
     * treated as belonging to this service.
     */
    String currentFileName = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * A load waiting for the running save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it. loadCache also clears it when it starts that same
     * file directly.
     */
    private String pendingLoadFileName = "";
    /**
     * File whose save is running, empty when none. While it is set, startSaver drops a second
     * request for the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * File whose load is running, empty when none. loadCache skips a repeat request for this name,
     * and the loader receiver only ends a load whose reply names this file.
     */
    private String loadingFileName;
    /**
     * Keys of downloads this service tracks. The field is kept null rather than empty: every
     * removal path resets it to null once the set drains, and isPendingDownload treats null as
     * "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * All three times are System.currentTimeMillis values compared by hasUnsavedChanges. Example:
     * a save starts at 1000, a status change lands at 1500 and SAVED arrives at 2000. lastSaveTime
     * becomes 1000, and since 1500 > 1000 the map still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of downloads that put the service in the foreground. Each startForegroundNotification
     * call raises it and each matching finish reply lowers it, clamped at zero. Example: two
     * downloads give 2; the first DOWNLOADED gives 1 and the notification stays; the second gives
     * 0, which triggers saveCache and stopForeground.
     */
    private int activeDownloads;

    /**
     * Registry shared by all instances in the process, created lazily by registerCache.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache filters both
     * before touching it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * When non-null, this listener is told about every status change right after the local
     * STATUS_CHANGE broadcast goes out.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Attached to every map this service creates or adopts. It turns the map's delete outcome into
     * a DELETED broadcast, or into an ERROR broadcast whose message is formatted with the failing
     * path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = (String fileName, String path, boolean isDeleted) -> {
        if (isDeleted) {
            broadcastDeleted(fileName, path);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built by the field initializer before onCreate runs. onCreate replaces it only when it is
     * null or the shared emptyMap. selectCache and the merge-and-delete path swap it out, and
     * onDestroy nulls it, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Every status change stamps lastChangeTime, so hasUnsavedChanges turns true until a save
     * started after it completes.
     */
    private CacheListener.StatusListener cacheStatusListener = (String url, CacheItem.Status status) -> {
        lastChangeTime = System.currentTimeMillis();

        // The status travels as its enum name string under the STATUS extra, and the item key
        // under the FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.STATUS", status.name());
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    };


    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads tagged with
     * another cache file. SAVED may fire the autoplay intent and always rebroadcasts DOWNLOADED.
     * SAVED, CANCELLED and ERROR each lower the download count, but only for keys still pending.
     * When the downloader receiver has already removed the key, this reply only rebroadcasts, so
     * each download is counted down once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String tofile = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false);
                    // Playback is triggered before the bookkeeping. A cancelled PendingIntent
                    // throws CanceledException, which is swallowed, so playback is simply skipped.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, tofile);
                        activeDownloads--;
                        // Clamping keeps stray replies from driving the count negative. Reaching
                        // zero saves the current map if it changed, then removes the foreground
                        // notification; the true argument removes the notification as well.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, tofile);
                    }
                }
            } else if ("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A reply is acted on when its AUDIO_CACHE_FILENAME equals
     * currentFileName or when its key exists in the current map. The actions are tested with
     * separate ifs, but an intent carries one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME");
            // False for a missing name. It is also false when the current file changed after
            // startDownload stamped the request, which is why the finish branches also consult
            // pendingDownloads.
            boolean forCurrentFile = (audioCacheFileName != null) && audioCacheFileName.equals(currentFileName);

            if ("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    // Adding the key to pendingDownloads here lets later finish replies count down
                    // even after another cache file becomes current. A key already pending is not
                    // added twice, and activeDownloads is not touched here.
                    if (forCurrentFile || cacheMap.hasEntry(key)) {
                        String tofile = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, tofile);
                    }
                }
            }
            if ("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    boolean handled = false;
                    if (forCurrentFile || cacheMap.hasEntry(key)) {
                        // Update item status
                        String tofile = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.TO_PATH");
                        // The cached flag is set before the status change, whose listener stamps
                        // lastChangeTime and sends STATUS_CHANGE.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // handled is computed before the key is removed, because after removal
                        // isPendingDownload would return false and the download would never be
                        // counted down.
                        handled = forCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, tofile);
                        if (handled) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply tagged with another cache file is handed to AudioCacheUpdater, to be
                    // recorded in that file, even when the branch above already updated the
                    // current map. The check below also stops it when the name, key or target path
                    // is null or empty.
                    if (!forCurrentFile) {
                        // Update the cache file the download belongs to
                        String toPath = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.belvotor.laguslanklengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, AUTOPLAY and AUTOPLAY_INTENT
                                // included, are copied first. The three puts that follow then
                                // overwrite the file name, key and path with the checked values.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME", audioCacheFileName); // override the old one with the same name...
                            serviceIntent.putExtra("com.belvotor.laguslanklengkap.extra.KEY", key);
                            serviceIntent.putExtra("com.belvotor.laguslanklengkap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.belvotor.laguslanklengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasEntry(key)) {
                        // Missing extras default to 0. Both values are cast to int for the
                        // progress bar.
                        long readbytes = intent.getLongExtra("com.belvotor.laguslanklengkap.extra.PROGRESS_BYTES", 0);
                        long totalbytes = intent.getLongExtra("com.belvotor.laguslanklengkap.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.TO_PATH");
                        // The notification text is the part after the last '/', or, if there is
                        // none, after the last '\\'. Example: "/x/audio_cache/song.mp3" becomes
                        // "song.mp3", and a path with neither separator is shown whole.
                        String contentText = "";
                        if (toPath != null) {
                            contentText = toPath;
                            int fileSeparatorPos = contentText.lastIndexOf('/');
                            if (fileSeparatorPos < 0) {
                                fileSeparatorPos = contentText.lastIndexOf('\\');
                            }
                            if (fileSeparatorPos >= 0) {
                                contentText = contentText.substring(fileSeparatorPos + 1);
                            }
                        }
                        // This reuses and mutates the shared builder. Notifying with the same id
                        // that startForeground used replaces the foreground notification rather
                        // than adding a second one.
                        notificationBuilder = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int) totalbytes, (int) readbytes, false);

                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.belvotor.laguslanklengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    // Counts down only for downloads this service tracks, as in the DOWNLOADED
                    // branch, also when another cache file became current since the request.
                    if (forCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.belvotor.laguslanklengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error
                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrentFile || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        // A non-empty message goes out through the one-argument
                        // broadcastErrorMessage, which places it under the FILE extra. Otherwise
                        // broadcastError sends an empty FILE. Both use the same ERROR action.
                        String errorMessage = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    if (forCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on AudioCacheSaver replies whose file name equals savingFileName. Each of SAVED,
     * CANCELLED and ERROR clears savingFileName and starts any deferred load. Only SAVED moves
     * lastSaveTime, so after a cancel or error hasUnsavedChanges stays true and the next saveCache
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // The save's start time, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(fileName);

                    // Clearing the name lets startSaver accept another save of this same file.
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else {
                if ("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                    if ((fileName != null) && fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);

                        savingFileName = "";
                        if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                            loadCache(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                } else {
                    if ("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                        if ((fileName != null) && fileName.equals(savingFileName)) {
                            broadcastError();

                            savingFileName = "";
                            if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                                loadCache(pendingLoadFileName);
                                pendingLoadFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes chosen by MERGE_AND_DELETE. A merge load folds
     * a loaded file into the current map and removes that file. A normal load selects the loaded
     * map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Case where we load the cache only to transfer status data into the current cache and then delete the loaded cache file
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean fileErased = false;
                        // Nothing happens unless the loaded file differs from the current one and
                        // the loader left a map registered under its name. Otherwise fileErased
                        // stays false and no LOADED broadcast is sent.
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // Merge the loaded cache data into the current cache and make it the current cache map
                            AudioCacheMap newMap = getCache(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = cacheDeleteListener;
                                newMap.statusListener = cacheStatusListener;
                                if ((newMap != cacheMap) && (cacheMap != null)) {
                                    // mergeFrom is called on the loaded map with the current map
                                    // as its argument. The loaded map then becomes cacheMap, with
                                    // this service's listeners attached, and is registered under
                                    // currentFileName.
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // Register the merged map under the current file name
                                registerCache(currentFileName, cacheMap);
                                // Delete the loaded cache file in the background
                                File cacheFile = getFileStreamPath(fileName);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The file lives in the app's private files directory, as
                                    // given by getFileStreamPath. It is deleted off the main
                                    // thread, and the outcome is ignored by the callback.
                                    new FileDeleteTask(new AudioCacheService_IgnoredDeleteResult(AudioCacheService.this, cachePath)).execute(cachePath);
                                }
                                // Mark that the file is not found...
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
                                    caches.remove(fileName);
                                }
                                fileErased = true;
                            }
                        }

                        if (fileErased) {
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // saveCache writes the merged map under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                        // Returning here keeps the normal path below from treating the merged file
                        // as a load of the current file. loadingFileName is left as it is.
                        return;
                    }
                    // A normal load is applied only for the file that is current now. selectCache
                    // with reloaded=true merges the in-memory data into the loaded map. A reply
                    // for another file only ends its load, so that file can be loaded again.
                    if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Loaded data merged with in-memory changes is marked as changed, so it is
                        // written back on the next saveCache.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else {
                if ("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                    // Only the load this service is waiting for is reported as cancelled and
                    // cleared.
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                } else {
                    if ("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                        boolean mergeAndDelete = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            // A missing merge file is only recorded in preferences; no broadcast
                            // is sent and loadingFileName stays as it is.
                            markNotFound(AudioCacheService.this, fileName);
                            return;
                        }
                        if ((fileName != null) && fileName.equals(loadingFileName)) {
                            // A missing file is reported as a plain error broadcast
                            broadcastError();
                            loadingFileName = "";
                        }
                    } else {
                        if ("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                            boolean mergeAndDelete = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", false);
                            // This returns before the loadingFileName check, so a failed merge
                            // load sends no ERROR broadcast and clears nothing.
                            if (mergeAndDelete) {
                                // We do not notify errors for this special action...
                                return;
                            }
                            if ((fileName != null) && fileName.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the cache map under its file name, or removes the entry when the map is null.
     *
     * @param fileName The cache file name
     * @param cache    The cache object
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored. A null cache removes the entry, so the same call both
        // registers and unregisters.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
            result = caches.get(fileName);
        }
        return result;
    }

    /**
     * The default capacity of a cache map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Preference file name and key prefix. Example: a cache file "songs.cache" is flagged under
     * the key "notfound_songs.cache".
     */
    private static final String SERVICE_PREF_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * The name must not be null, since its length is read first. An empty name returns false
     * without reading preferences. An unflagged name also returns false.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences serviceData = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
            if (serviceData != null) {
                String entryName = PREF_NOTFOUND + fileName;
                result = serviceData.getBoolean(entryName, false);
            }
        }
        return result;
    }

    /**
     * apply() commits the change to memory at once and writes it to disk asynchronously. A null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences serviceData = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
            if (serviceData != null) {
                SharedPreferences.Editor serviceDataEditor = serviceData.edit();
                if (serviceDataEditor != null) {
                    String entryName = PREF_NOTFOUND + fileName;
                    serviceDataEditor.putBoolean(entryName, true);
                    serviceDataEditor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, since only the name is passed
     * to the saver. saveStartTime is stamped at request time so the SAVED handler can tell which
     * changes the save covered. A second request for the name already saving is dropped.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Each call must be paired with exactly one countdown in a finish reply. Otherwise
     * activeDownloads never reaches zero and the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    private boolean hasUnsavedChanges() {
        // Unsaved means a status changed after the start of the last completed save.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A request for a file that is already loading is ignored. The loader is started with
     * startService, not as a foreground service. A matching deferred load is cleared because it is
     * now running.
     */
    final void loadCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save. An empty currentFileName is rejected inside startSaver.
     */
    private void saveCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind is called the next time
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This sets the static directory used by every map: an "audio_cache" folder under the
        // app's external files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 (API level 26) and higher versions, notification channels must be defined
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // This keeps a map built by the field initializer and swaps in a fresh one only when the
        // field is null or holds the shared emptyMap. The status listener is attached either way.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.emptyMap)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each null check guards against registering the same receiver twice. All four receivers
        // are local, so only broadcasts sent through LocalBroadcastManager in this process reach
        // them.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADED"); // Must be received locally
            filter.addAction("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvotor.laguslanklengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvotor.laguslanklengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguslanklengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.SAVED"); // Must be received locally
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no stale value can block startSaver or match a
                // saver reply.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.LOADED"); // Must be received locally
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.SAVED"); // Must be received locally
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply can change state during teardown.
     * saveCache then runs while cacheMap and currentFileName are still set. Finally the listeners
     * are detached, because the map stays in the static registry and would otherwise keep calling
     * back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present. START and SET_ITEM do nothing
     * beyond starting the service. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
     * name is given. START_NOT_STICKY means the system does not recreate the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.START")) {
        } else {
            if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                // Example: with no FILENAME and currentFileName "a.cache", the request saves
                // "a.cache". If both are empty, startSaver ignores the request. With
                // ONLY_IF_CHANGED set, nothing is saved unless a change is newer than the last
                // completed save.
                if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(fileName);
                }
            } else {
                if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.LOAD_CACHE")) {
                    String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
                    if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                        fileName = currentFileName;
                    }
                    loadCache(fileName);
                } else {
                    if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.DOWNLOAD")) {
                            String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.OVERWRITE", false);
                            boolean autoplay = intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false);
                            PendingIntent playIntent = intent.getParcelableExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT");

                            startDownload(key, overwrite, autoplay, playIntent);
                        } else {
                            if (action.equals("com.belvotor.laguslanklengkap.AudioCache.action.DELETE")) {
                                String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FROM_URI");
                                deleteCache(key);
                            }
                        }
                    }
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The current map is saved and registered under whatever name is given, even one other than
     * currentFileName.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * These accessors return false, an empty string or CacheItem.empty() once onDestroy has nulled
     * cacheMap, so late callers get neutral values.
     */
    public final boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.hasEntry(key) : false;
    }

    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemStatus(String key, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, newStatus);
        }
    }

    public final void setItemStatusWithProgress(String key, int newProgress, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatusWithProgress(key, newProgress, newStatus);
        }
    }

    public final void updateProgress(String key, int newProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, newProgress);
        }
    }

    public final void markCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.containsFile(key) : false;
    }

    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return (cacheMap != null) ? cacheMap.getFileNameOf(key) : "";
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already cached and present,
     * or once a download has been started. Returns false when there is no map, the key is null or
     * empty, or CachePolicy disallows downloading. Example: a key whose path is recorded but whose
     * file was removed skips the early return and is downloaded again.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            return false;
        }
        if (!overwrite) {
            // If the file is already there, report it as ready and return true
            boolean available = cacheMap.containsFile(key);
            if (available) {
                String tofile = cacheMap.getPath(key);
                // The map's record alone is not enough; the file must still exist on disk before
                // the item is reported as READY.
                available = new File(tofile).exists();
                if (available) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, tofile);
                    return true;
                }
            }
        }
        if (!CachePolicy.isAllowed()) {
            return false;
        }

        // Proceed with downloading
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);

        // The result of mkdirs is ignored; it also returns false when the directory already
        // exists.
        File f = new File(cacheMap.getDirectory());
        f.mkdirs();

        // The temp path is created and stored in the map before the downloader starts. TO_PATH
        // below sends the final path.
        String temppath = cacheMap.createTempPath(key);
        cacheMap.setTempPath(key, temppath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.belvotor.laguslanklengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            intent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT", playIntent);
        }

        // The downloader always gets OVERWRITE false. The overwrite argument only decides whether
        // the cached-file check above runs.
        boolean overwriteTemp = false;
        intent.putExtra("com.belvotor.laguslanklengkap.extra.OVERWRITE", overwriteTemp);

        ArrayList<String> blockedMimeTypes = new ArrayList<String>();
        blockedMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.belvotor.laguslanklengkap.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

        // Going foreground happens after the checks above, so only a download that really
        // starts raises activeDownloads, and its reply lowers it again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);

        startService(intent);

        addPendingDownload(key);

        return true;
    }

    /**
     * Returns true once the map, key, policy and cached-file checks pass. Otherwise it returns
     * false and nothing changes. A file that still exists is deleted in the background, and its
     * callback updates the map and broadcasts the result. A file already gone is marked uncached
     * and READY at once, with no broadcast.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && CachePolicy.isAllowed() && cacheMap.containsFile(key)) {
            final String path = cacheMap.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * The builder is created once and then shared. The PROGRESS handler mutates this same
     * instance, so its text and progress carry over into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * If nothing is registered under the name, a fresh map is registered and a load is started
     * unless that file is already loading. Otherwise the registered map is adopted, and with
     * reloaded set the outgoing map is merged into it. Example: selecting "b" registers a new map
     * X and loads it. When LOADED later finds a different map Y under "b", Y.mergeFrom(X) runs and
     * Y becomes current.
     */
    final void selectCache(String fileName, boolean reloaded) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Attach this service's listeners to the registered cache
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            // Merge current data into the new cache
            if (reloaded && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }
            // Select the cache
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    // Broadcasts

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILE", ""); // An empty file means an unspecified error
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument version, the message goes under the FILE extra and no ERROR_MESSAGE
     * is set.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This carries both the message and the name, so receivers can tell which item failed.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Informs listeners that the download of an item has started.
     *
     * @param key      The item's source URI
     * @param filepath The target path
     */
    private void broadcastDownloading(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk; no download is
     * started.
     */
    private void broadcastAlreadyInCache(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument is an item key and is sent under FROM_URI, beside the deleted path.
     */
    final void broadcastDeleted(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.laguslanklengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.FROM_URI", fileName);
        intent.putExtra("com.belvotor.laguslanklengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
}
