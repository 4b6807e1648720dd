package com.belvotor.laguslanklengkap;

import android.util.Log;

/**
 * Stand-in for the analytics service: events go to the debug log instead of being sent anywhere.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void trackEventValue(String category, String action, String value) {
        Log.d(TAG, category + " / " + action + " = " + value);
    }
}
