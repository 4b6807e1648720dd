package com.belvotor.laguslanklengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager: this build shows no ads, so the ad container stays empty
 * and a refresh has nothing to reload.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
