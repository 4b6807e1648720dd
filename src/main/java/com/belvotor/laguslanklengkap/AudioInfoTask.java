package com.belvotor.laguslanklengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's metadata with MediaMetadataRetriever on a background thread. On the main thread
 * the listener then gets onMetadata followed by onComplete, or onError alone.
 */
abstract class AudioInfoTask<P> extends TrackInfoTask<P, AudioItem> {
    interface AudioInfoTaskOnCompleteListener {
        void onComplete(AudioItem item);

        void onError(String message);

        /**
         * year is -1 when the track has none.
         */
        void onMetadata(String artist, String album, long year, String title);
    }

    private final AudioInfoTaskOnCompleteListener listener;
    private String artist = "";
    private String album = "";
    private String title = "";
    private long year = -1;
    private String errorMessage;

    AudioInfoTask(AudioInfoTaskOnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source. Throws IllegalArgumentException when it can't be read.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    /**
     * The item reported to onComplete. Its title is the one read from the metadata, or blank.
     */
    abstract AudioItem createItem(P source, String title);

    /**
     * Called on the background thread once the source is no longer needed.
     */
    void closeSource(P source) {
    }

    @Override
    protected AudioItem doInBackground(P... sources) {
        P source = (sources != null && sources.length > 0) ? sources[0] : null;
        if (source == null) {
            this.errorMessage = "No track to read";
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            this.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            this.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            this.title = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            String yearText = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            try {
                this.year = yearText.length() > 0 ? Long.parseLong(yearText.trim()) : -1;
            } catch (NumberFormatException e) {
                this.year = -1;
            }
            return createItem(source, this.title);
        } catch (RuntimeException e) {
            this.errorMessage = "Unable to read the track's metadata: " + e.getMessage();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeSource(source);
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        if (this.listener == null) {
            return;
        }
        if (item != null) {
            this.listener.onMetadata(this.artist, this.album, this.year, this.title);
            this.listener.onComplete(item);
        } else {
            this.listener.onError(this.errorMessage);
        }
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }
}
