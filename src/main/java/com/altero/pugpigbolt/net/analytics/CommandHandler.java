package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

/**
 * Implemented by analytics providers that can run a named command from a settings row, such as
 * opening their help desk.
 */
public interface CommandHandler {
    /**
     * command is the name the settings row gives. activity hosts any screen the command opens.
     */
    void executeCommand(Activity activity, String command);
}
