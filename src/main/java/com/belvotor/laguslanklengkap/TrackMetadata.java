package com.belvotor.laguslanklengkap;

/**
 * A track's artist, album and year as text, for MetadataCallback.
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
