package com.belvotor.laguslanklengkap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The mode saved under "PLAYER_MODE", STREAM when none is saved.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences settings = context.getSharedPreferences("com.belvotor.laguslanklengkap.PodcastPreferences", Context.MODE_PRIVATE);
        PlayerMode playerMode = PlayerMode.STREAM;
        if (settings != null) {
            playerMode = PlayerMode.valueOf(settings.getString("PLAYER_MODE", PlayerMode.STREAM.name()));
        }
        return playerMode;
    }
}
