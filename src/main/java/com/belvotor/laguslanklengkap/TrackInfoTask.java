package com.belvotor.laguslanklengkap;

import android.os.AsyncTask;

/**
 * Common base of the track info fetches. The activity keeps the running one in trackInfoTask and
 * stops it with cancel(true); a cancelled task reports nothing to its listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
