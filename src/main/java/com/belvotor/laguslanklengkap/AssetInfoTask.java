package com.belvotor.laguslanklengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track from the AssetFileDescriptor the activity opened, and
 * closes that descriptor when done.
 */
class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor> {
    AssetInfoTask(AudioInfoTaskOnCompleteListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) {
        retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
    }

    @Override
    AudioItem createItem(AssetFileDescriptor source, String title) {
        return new AudioItem(null, title, "", AudioItem.Kind.ASSET);
    }

    @Override
    void closeSource(AssetFileDescriptor source) {
        try {
            source.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
