package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService: writes the cache map registered under FILENAME (see
 * AudioCacheService.registerCache) into the app file of that name and broadcasts SAVED, CANCELLED
 * or ERROR. It is started with startForegroundService and stays in the foreground while it
 * writes.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is destroyed. Work that has not started by then is reported as
     * cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a notification on the "audio_cache" channel, which
     * AudioCacheService creates too. Shared with AudioCacheUpdater.
     */
    static void startForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false);
        service.startForeground(R.id.audio_cache_notification, builder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForegroundNotification(this);
        String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = "com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.ERROR";
        if (this.cancelled) {
            action = "com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cache != null) {
            try {
                cache.write(this, fileName);
                action = "com.belvotor.laguslanklengkap.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
