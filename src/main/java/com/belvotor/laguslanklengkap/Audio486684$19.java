package com.belvotor.laguslanklengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be obtained.
 */
final class Audio486684$19 implements Runnable {
    final  Audio486684 outer;

    Audio486684$19(Audio486684 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
