package com.altero.pugpigaudio.analytics;

import android.app.Activity;

import com.altero.pugpigaudio.domain.AudioItem;

/**
 * Receives the audio player's analytics events. Times are in milliseconds: the elapsed time in
 * the track and the track's duration as the player knows it.
 */
public interface AudioPlayerAnalytics {
    void trackAudioAddToQueue(AudioItem audioItem);
    void trackAudioClear();
    void trackAudioOfflineToggle(boolean isActive);
    void trackAudioPlayerAppear(Activity context);
    /**
     * elapsedTime and duration are taken before the skip, so they describe the track being left.
     */
    void trackAudioSkipNext(AudioItem audioItem, long elapsedTime, long duration);
    void trackAudioSkipPrevious(AudioItem audioItem, long elapsedTime, long duration);
    void trackAudioStartedPlaying(AudioItem audioItem, long elapsedTime, long duration);
    void trackAudioPlay(AudioItem audioItem, long elapsedTime, long duration);
    void trackAudioPause(AudioItem audioItem, long elapsedTime, long duration);
    /**
     * Only a duration is given, since a finished track has played to its end.
     */
    void trackAudioTrackComplete(AudioItem audioItem, long duration);
}
