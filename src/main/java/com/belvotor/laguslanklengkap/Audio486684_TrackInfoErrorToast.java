package com.belvotor.laguslanklengkap;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports with a long toast that track info could not be obtained.
 */
final class Audio486684_TrackInfoErrorToast implements Runnable {
    final  Audio486684 outer;

    Audio486684_TrackInfoErrorToast(Audio486684 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio486684.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
