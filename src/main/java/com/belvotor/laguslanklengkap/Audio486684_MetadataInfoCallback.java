/*
 * Writes loaded metadata into fields shared on the outer Audio486684, which refreshTrackInfoText
 * and the dialog then read. A null result leaves artist, album and year as empty strings rather
 * than null, so the dialog still opens with the title and description.
 */
package com.belvotor.laguslanklengkap;

/**
 * Fills the track info fields from media metadata, then shows the track info dialog in place of
 * the progress dialog.
 */
final class Audio486684_MetadataInfoCallback implements MetadataCallback {
    final  Audio486684 outer;
    final  AudioItem item;

    Audio486684_MetadataInfoCallback(Audio486684 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(Audio486684.GET_TRACK_INFO_DIALOG_ID);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are written and the text is refreshed.
        outer.prepareTrackInfoDialog();
        outer.showDialog(Audio486684.TRACK_INFO_DIALOG_ID);
        // The event label separates this path from the AssetFileDescriptor one.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
