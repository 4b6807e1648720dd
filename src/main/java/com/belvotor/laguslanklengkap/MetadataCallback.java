package com.belvotor.laguslanklengkap;

/**
 * Receives a track's metadata once it has been read; metadata is null when none could be read.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
