package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names screens for the user: the screen at an index of R.array.activity_000_classes is named
 * by its string "<class>_activity_title", e.g. R.string.Audio486684_activity_title.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the screen at activityIndex, or the app's name when the index lists no screen
     * or the screen has no title.
     */
    public static String nameFor(Context context, int activityIndex) {
        Resources res = context.getResources();
        String[] activities = res.getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < activities.length) {
            int titleId = res.getIdentifier(activities[activityIndex] + "_activity_title", "string",
                    context.getPackageName());
            if (titleId != 0) {
                return res.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
