package com.belvotor.laguslanklengkap;

/**
 * Forwards a loaded track to the outer activity's track info display.
 */
final class Audio486684$16 implements StreamInfoTask.TrackLoadListener {
    final  Audio486684 outer;
    final  AudioItem item;

    Audio486684$16(Audio486684 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ShoutcastStats info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response text; every other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadTrackHtml = response;
        }
    }
}
