/*
 * Fills in the two hooks of AudioInfoTask for http(s) tracks: how the retriever reads the URL and
 * how the result becomes a playlist item.
 */
package com.belvotor.laguslanklengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track from its http(s) URL.
 */
class RemoteInfoTask extends AudioInfoTask<String> {
    RemoteInfoTask(AudioInfoTaskOnCompleteListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty header map sends the request without extra HTTP headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    @Override
    AudioItem createItem(String url, String title) {
        // The empty description makes the playlist row hide its description line.
        return new AudioItem(url, title, "", AudioItem.Kind.FILE);
    }
}
