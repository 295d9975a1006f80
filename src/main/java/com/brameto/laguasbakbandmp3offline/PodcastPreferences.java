package com.brameto.laguasbakbandmp3offline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {}

    static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_source", PlaybackSource.STREAM.name()));
    }
}
