package com.belvotor.laguslanklengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification or alarm sound. The track is
 * copied into the public folder of that sound type, registered in MediaStore flagged as that type
 * and set through RingtoneManager. The outcome goes out as a local broadcast: RINGTONE_SET, or
 * ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.belvotor.laguslanklengkap.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.belvotor.laguslanklengkap.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean isSet = false;
        // The copy keeps the source's file name, e.g. "track1.mp3" for the asset
        // "music/track1.mp3" or for "http://host/music/track1.mp3".
        String name = (item != null) && (item.uri != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
        if ((name != null) && (name.length() > 0) && (item.kind != null) && !item.kind.isLive()) {
            try {
                // The source is opened first, so an unreadable track leaves nothing behind.
                InputStream in = openTrack(item, folder);
                Uri uri;
                try {
                    uri = saveTrack(in, name, item.title, type);
                } finally {
                    in.close();
                }
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    // setActualDefaultRingtoneUri only logs when it refuses a uri, so the setting
                    // is read back.
                    isSet = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
                }
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent();
        localIntent.setAction(isSet ? "com.belvotor.laguslanklengkap.SetRingtoneService.RINGTONE_SET"
                : "com.belvotor.laguslanklengkap.SetRingtoneService.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        this.localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Assets are opened relative to the playlist folder, as the activity does. A remote file is
     * read from its downloaded copy in "audio_cache.dat" when that copy exists, else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache != null) && cache.containsFile(item.uri)) {
            File cachedFile = new File(cache.getPath(item.uri));
            if (cachedFile.exists()) {
                return new FileInputStream(cachedFile);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Writes the track into the public folder of the sound type and registers it in MediaStore
     * flagged as that type. From Android 10 (Q) MediaStore owns the file: the row is inserted
     * with a relative path and the bytes are written through its uri. Before that the file is
     * copied by path, then inserted with its path in place of an earlier row for that path.
     * Returns null when MediaStore refuses the row.
     */
    private Uri saveTrack(InputStream in, String name, String title, int type) throws IOException {
        String directoryType = getDirectoryType(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null) && (title.length() > 0) ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = (uri != null) ? getContentResolver().openOutputStream(uri) : null;
            if (out == null) {
                return null;
            }
            copy(in, out);
            return uri;
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result of mkdirs is not checked. A missing directory makes the copy fail.
        directory.mkdirs();
        File file = new File(directory, name);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        case RingtoneManager.TYPE_RINGTONE:
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Unknown extensions count as "audio/mpeg", the format of the shipped tracks.
     */
    private static String getMimeType(String name) {
        String mimeType = null;
        int dotPos = name.lastIndexOf('.');
        if (dotPos >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dotPos + 1).toLowerCase());
        }
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }
}
