package com.belvotor.laguslanklengkap;

/**
 * Fills the track info fields from media metadata, then shows dialog 2 in place of dialog 3.
 */
final class Audio486684$17 implements MetadataCallback {
    final  Audio486684 outer;
    final  AudioItem item;

    Audio486684$17(Audio486684 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank instead of failing.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Never filled on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields must be set before the text refresh and showDialog, or the dialog shows stale
        // values.
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
