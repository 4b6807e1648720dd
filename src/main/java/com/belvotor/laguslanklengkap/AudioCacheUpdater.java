package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * IntentService: SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current one. The map registered under that
 * name is used, else the file is read (or a new map started when there is none), and the file is
 * written back. It broadcasts SAVED, CANCELLED or ERROR with KEY, PATH and the autoplay extras. It
 * is started with startForegroundService and stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is destroyed. Work that has not started by then is reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.belvotor.laguslanklengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        AudioCacheSaver.startForegroundNotification(this);
        String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.KEY");
        String action = "com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (this.cancelled) {
                action = "com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // The file is at the map's path of KEY, which is PATH.
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.write(this, fileName);
                action = "com.belvotor.laguslanklengkap.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (Exception e) {
            // An unreadable file or a malformed line
            e.printStackTrace();
        }
        stopForeground(true);

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.KEY", key);
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.PATH", intent.getStringExtra("com.belvotor.laguslanklengkap.extra.PATH"));
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false));
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
