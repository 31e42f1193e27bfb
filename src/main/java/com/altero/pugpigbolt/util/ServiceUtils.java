/*
 * Sets an action on an intent and starts the service it names through the application context; a
 * null intent does nothing.
 */
package com.altero.pugpigbolt.util;

import android.content.Intent;
import android.os.Build;

import com.altero.pugpigbolt.App;

public class ServiceUtils
{
    public static void start(Intent intent, String action)
    {
        if(intent != null) {
            intent.setAction(action);
            //noinspection ConstantConditions
            App.getContext().startService(intent);
        }
    }

    public static void startForeground(Intent intent, String action)
    {
        if(intent != null) {
            intent.setAction(action);
            // From Android 8.0 (API 26) a background start must use startForegroundService, and
            // the service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //noinspection ConstantConditions
                App.getContext().startForegroundService(intent);
            } else {
                //noinspection ConstantConditions
                App.getContext().startService(intent);
            }
        }
    }
}
