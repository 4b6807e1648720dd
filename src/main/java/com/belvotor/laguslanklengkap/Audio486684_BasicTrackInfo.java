/*
 * Replaces the progress dialog with a track info dialog built only from the item's title and
 * description, with artist, album, year and Shoutcast fields blanked, then logs an analytics event
 * labelled as the AssetFileDescriptor error case.
 */
package com.belvotor.laguslanklengkap;

final class Audio486684_BasicTrackInfo implements Runnable {
    final  Audio486684 outer;
    final  AudioItem item;

    Audio486684_BasicTrackInfo(Audio486684 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio486684.GET_TRACK_INFO_DIALOG_ID);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio486684.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
