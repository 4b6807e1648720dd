/*
 * Runs queued download requests on one worker thread, each one fetching a URL over HTTP into a
 * file while a CANCEL can reach it from the main thread. onStartCommand records cancel times in
 * cancelTimes before passing each intent on to the queue, and onHandleIntent checks those times
 * before starting and after every block read. A request that starts goes out as DOWNLOADING, then
 * PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. The data is written to a temporary file,
 * which takes the target's name only once the whole body has been read.
 */
package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService: downloads FROM_URI to TO_PATH, one request at a time, through the temporary file
 * TO_PATH + ".tmp". Every result goes out as a local broadcast that hands back the request's
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.belvotor.laguslanklengkap.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.belvotor.laguslanklengkap.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belvotor.laguslanklengkap.extra.TO_PATH";
    /**
     * The request time that isCancelled compares with the last cancel; a request sent without it
     * counts as 0, so any recorded cancel of its URL stops it.
     */
    private static final String EXTRA_TIMESTAMP = "com.belvotor.laguslanklengkap.extra.TIMESTAMP";
    /**
     * Time of the last CANCEL of each URL. A download requested at or before that time is
     * cancelled, whether it is running or still queued. Written on the main thread, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A request is cancelled when the cancel is at or after its timestamp: with a cancel at 1000,
     * requests stamped 900 or 1000 stop and one stamped 1001 runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * Every broadcast echoes the request's extras so receivers can tell which request it answers;
     * a missing AUTOPLAY goes out as false.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.belvotor.laguslanklengkap.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", request.getBooleanExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY", false));
        intent.putExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.belvotor.laguslanklengkap.extra.AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcast(String action, Intent request) {
        this.broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept and reported as downloaded.
        if (!intent.getBooleanExtra("com.belvotor.laguslanklengkap.extra.OVERWRITE", false) && target.exists()) {
            broadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        // Sent only once the cancel and existing-file checks have passed, so a skipped request
        // never shows as downloading.
        broadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADING", intent);

        // The target keeps its old content, or stays absent, until the download has finished.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.belvotor.laguslanklengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code other than 200 is thrown and reported as
            // ERROR with the code and message.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + responseCode + " " + connection.getResponseMessage());
            }
            // The MIME type is the Content-Type without its parameters, e.g. "text/html" of
            // "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belvotor.laguslanklengkap.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                // Only the lowercased type before any ";" is checked, so "Audio/MPEG; x" is
                // matched as "audio/mpeg" and the list needs lowercase entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(getString(R.string.unacceptable_mime_type, fromUri, mimeType));
                }
            }

            // HttpURLConnection gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long totalBytes = connection.getContentLength();
            long readBytes = 0L;
            long lastProgressTime = 0L;
            boolean cancelled = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the block read when the
                    // cancel arrives is dropped.
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    readBytes += count;
                    // Progress goes out for the first block, then at most every half second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime is 0 only before the first block, which forces the first
                    // broadcast; later ones need 500 ms to have passed.
                    if ((lastProgressTime == 0L) || (now - lastProgressTime >= 500L)) {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.PROGRESS", intent);
                        progressIntent.putExtra("com.belvotor.laguslanklengkap.extra.PROGRESS_BYTES", readBytes);
                        progressIntent.putExtra("com.belvotor.laguslanklengkap.extra.TOTAL_BYTES", totalBytes);
                        this.broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // The partial temporary file is removed and the target is left as it was.
            if (cancelled) {
                temp.delete();
                broadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            // Reached with OVERWRITE or when a file appeared at TO_PATH during the download; if
            // the rename then fails, the old file is already gone and ERROR is sent.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_write_file, toPath));
            }
            broadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            temp.delete();
            Intent errorIntent = createBroadcast("com.belvotor.laguslanklengkap.FileDownloader.broadcast.ERROR", intent);
            errorIntent.putExtra("com.belvotor.laguslanklengkap.extra.ERROR_MESSAGE", e.getMessage());
            this.broadcastManager.sendBroadcast(errorIntent);
        } finally {
            // Runs on every path out of the try, including the early return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running
     * download, and the queued downloads of that URL, without waiting behind them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // With no timestamp the cancel takes the current time, so every request of that
                // URL sent before it is cancelled.
                this.cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is queued as well; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
