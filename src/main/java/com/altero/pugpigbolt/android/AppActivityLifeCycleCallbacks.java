/*
 * Works out whether the app is in the foreground by counting resumed activities. Each resume adds
 * one and each pause takes one away, and the new count is passed to postMessage. postMessage
 * replaces any pending message with a delayed one that says whether the count is above zero.
 * ForegroundHandler keeps the last known state and calls the callback only when a delivered
 * message differs from it. A resume or pause of the web login activity starts a 2-second window in
 * which pending messages are dropped and no new ones are posted.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static class ForegroundHandler extends Handler {

        static final String KEY = "fg";

        final IRunnableWith<Boolean> onAppForegroundChange;

        boolean isForeground = true;

        ForegroundHandler(IRunnableWith<Boolean> onAppForegroundChange) {
            this.onAppForegroundChange = onAppForegroundChange;
        }

        @Override
        public void handleMessage(Message msg) {
            // The state flips only when the delivered flag differs from the stored one, so
            // repeated messages with the same state do nothing. Because isForeground starts as
            // true, a first message saying "foreground" fires no callback.
            if (onAppForegroundChange != null && isForeground != msg.getData().getBoolean(KEY)) {
                isForeground = !isForeground;
                App.getLog().i("Foreground? %s", isForeground);
                onAppForegroundChange.run(isForeground);
            }
        }
    }

    private final Handler handler;
    private long suppressEventsUntilMs = 0L;
    private int foregroundActivityCount = 0;

    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> onAppForegroundChange) {
        handler = new ForegroundHandler(onAppForegroundChange);
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {

        App.setForegroundActivity(activity);

        if (activity instanceof WebLoginProviderManagementActivity) {
            // Any postMessage call in the next 2000 ms, including the one just below, removes the
            // pending message and posts nothing. Transitions around this activity therefore never
            // reach the handler.
            suppressEventsUntilMs = System.currentTimeMillis() + 2000L;
        }

        // The pre-increment passes the count after this resume. For example, going from 0 to 1
        // posts "foreground = true".
        postMessage(++foregroundActivityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {

        App.setForegroundActivity(null);

        if (activity instanceof WebLoginProviderManagementActivity) {
            suppressEventsUntilMs = System.currentTimeMillis() + 2000L;
        }

        postMessage(--foregroundActivityCount);
    }

    /**
     * removeMessages(0) matches messages whose what is 0, which is the default for new Message().
     * Only the latest state posted within the 2000 ms delay is delivered, so an A-pause/B-resume
     * pair (1→0→1) ends as "foreground".
     */
    private void postMessage(int foregroundActivityCount) {
        // attempt to cancel any pending message
        handler.removeMessages(0);

        // Inside a suppression window the earlier pending message has already been removed and
        // nothing replaces it, so the handler keeps its old state. The first call after the window
        // resets the field and posts again.
        if (System.currentTimeMillis() > suppressEventsUntilMs) {

            suppressEventsUntilMs = 0L;
            Message msg = new Message();
            msg.getData().putBoolean(ForegroundHandler.KEY, foregroundActivityCount > 0);
            // delay so that quick activity switches don't register as background/foreground changes
            handler.sendMessageDelayed(msg, 2000L);
        }
    }
}
