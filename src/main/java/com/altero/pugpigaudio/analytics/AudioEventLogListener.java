package com.altero.pugpigaudio.analytics;

/**
 * Audio components sometimes write out events (eg. to Logcat on Android). You can set an
 * instance of this listener to get a copy of these events.
 */
public interface AudioEventLogListener {
    /**
     * Gets debug-level events.
     */
    void logD(String logMessage);
    /**
     * Gets error-level events.
     */
    void logE(String logMessage);
}
