package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by the remote file's URL, least recently used first. Past capacity the
 * eldest entry is dropped and its downloaded file deleted, which deleteListener hears of.
 * Downloaded files live in the cache directory, named after the last path segment of their URL.
 * A cache file holds one line per entry: URL, saved, status and progress, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean isDeleted);
    }

    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * The cache directory, a folder under the app's external files directory. AudioCacheService
     * sets it when it is created.
     */
    static String directory;

    public CacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove && eldest.getValue().saved) {
                    String path = getPath(eldest.getKey());
                    boolean isDeleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, isDeleted);
                    }
                }
                return remove;
            }
        };
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = getFileNameOf(key);
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Returns the entry itself, or an empty item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean containsFile(String key) {
        return getItem(key).saved;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        notifyStatus(key, status);
    }

    public synchronized void setStatusWithProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.progress = progress;
        item.status = status;
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtainItem(key).saved = cached;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtainItem(key).tempPath = tempPath;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The last path segment of the URL. A plain file name is its own last segment.
     */
    public String getFileNameOf(String key) {
        String fileName = Uri.parse(key).getLastPathSegment();
        return (fileName != null) ? fileName : "";
    }

    public String getPath(String key) {
        return new File(getDirectory(), getFileNameOf(key)).getPath();
    }

    public String createTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    /**
     * Copies the other map's entries into this one. They replace entries under the same URL.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            this.items.putAll(other.items);
        }
    }

    synchronized void write(Context context, String fileName) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.saved + "\t" + item.status.name() + "\t" + item.progress + "\n");
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and a RuntimeException for a
     * malformed line.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t");
                CacheItem item = cache.obtainItem(fields[0]);
                item.saved = Boolean.parseBoolean(fields[1]);
                item.status = CacheItem.Status.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
            }
        }
        return cache;
    }
}
