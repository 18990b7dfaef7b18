package com.dalvito.ghalinewsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings kept in the app's default preferences.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "player_type";

    /** @return The stored player type, or STREAM when none is stored. */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
