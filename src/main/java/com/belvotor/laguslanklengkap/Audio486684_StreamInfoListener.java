package com.belvotor.laguslanklengkap;

/**
 * Forwards a loaded track to the outer activity's track info display.
 */
final class Audio486684_StreamInfoListener implements StreamInfoTask.TrackLoadListener {
    final  Audio486684 outer;
    final  AudioItem item;

    Audio486684_StreamInfoListener(Audio486684 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastStats info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackError(String streamUrl, int errorCode) {
        // Only a malformed or unreadable page records the stream URL; an HTTP status error is
        // ignored.
        if (errorCode == StreamInfoTask.ERROR_MALFORMED_HTML || errorCode == StreamInfoTask.ERROR_UNREADABLE) {
            outer.lastBadTrackHtml = streamUrl;
        }
    }
}
