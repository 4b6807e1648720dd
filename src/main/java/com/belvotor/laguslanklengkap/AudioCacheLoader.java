package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * IntentService: reads the app file FILENAME into a new cache map, registers it under that name
 * (see AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. MERGE_AND_DELETE is handed back for the receiver.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed. A map read after that is not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.FILENAME");
        String action = "com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, fileName);
            if (this.cancelled) {
                action = "com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                action = "com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.belvotor.laguslanklengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            // An unreadable file or a malformed line
            e.printStackTrace();
        }

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.FILENAME", fileName);
        resultIntent.putExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }
}
