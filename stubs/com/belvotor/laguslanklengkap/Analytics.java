package com.belvotor.laguslanklengkap;

/**
 * Stand-in for the analytics service: this build sends events nowhere and records none.
 */
public final class Analytics {
    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
    }

    public static void trackEventValue(String category, String action, String value) {
    }
}
