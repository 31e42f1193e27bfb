/*
 * Gives in-process events a typed wrapper over LocalBroadcastManager. Each Action becomes an
 * intent action string made of a fixed prefix and the enum name. register builds a receiver whose
 * filter covers every key of the given map. onReceive maps the intent action back to an Action and
 * runs the matching callback with the optional Bundle. sendBroadcast is the sending side. The
 * receiver keeps the context it was registered with, so unregister must be called on the instance
 * that register returned.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AppBroadcastReceiver extends BroadcastReceiver {

    public enum Action {
        SecurityChecked,
        AppIsReady,
        EditionUpdate,
        StoryMarkedRead,
        SavedTimelineUpdated,
        SessionExpired,
        AuthorisationUpdated,
        ApplicationForegrounded
    }

    private static final String ACTION_PREFIX = "com.altero.pugpigbolt.broadcast.";
    private static final String DATA_MSG = "message";

    /**
     * register replaces this with the caller's map as given, so any later changes the caller makes
     * to that map affect dispatch.
     */
    private Map<Action, IRunnableWith<Bundle>> actions = new HashMap<>();
    private Context context = null;

    /**
     * Single-action form: wraps the one pair in a new map and delegates to the map overload.
     */
    public static AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> lambda) {
        HashMap<Action, IRunnableWith<Bundle>> actions = new HashMap<>();
        actions.put(action, lambda);
        return register(context, actions);
    }

    public static AppBroadcastReceiver register(Context context, Map<Action, IRunnableWith<Bundle>> actions) {
        AppBroadcastReceiver broadcastReceiver = new AppBroadcastReceiver();
        IntentFilter filter = null;

        broadcastReceiver.context = context;
        broadcastReceiver.actions = actions;

        // The first key creates the filter and later keys are added to it. An empty map leaves the
        // filter null and is rejected below, before anything is registered.
        for(Action a : actions.keySet()) {
            if (filter == null) {
                filter = new IntentFilter(ACTION_PREFIX + a.toString());
            } else {
                filter.addAction(ACTION_PREFIX + a.toString());
            }
        }

        if (filter == null) {
            throw new RuntimeException("Must provide at least one action");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);

        return broadcastReceiver;
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public static void sendBroadcast(LocalBroadcastManager localBroadcastManager, Action action, Bundle message) {
        Intent intent = new Intent();
        // For example, AppIsReady becomes "com.altero.pugpigbolt.broadcast.AppIsReady", the same
        // string register puts in the filter.
        intent.setAction(ACTION_PREFIX + action.toString());
        if (message != null) {
            intent.putExtra(DATA_MSG, message);
        }
        // LocalBroadcastManager returns false when no registered receiver matches the action, so
        // false only means no listener; it is logged, not thrown.
        if (localBroadcastManager.sendBroadcast(intent)) {
            App.getLog().d("Sent broadcast: %s %s", action.toString(), (message == null || message.isEmpty() ? "" : message));
        } else {
            App.getLog().d("Failed to schedule broadcast: %s", action.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)  {
        if (intent != null && intent.getAction() != null) {
            // Stripping the prefix gives back the enum name. valueOf throws
            // IllegalArgumentException for any remainder that is not an Action name.
            Action action = Action.valueOf(intent.getAction().replace(ACTION_PREFIX, ""));
            IRunnableWith<Bundle> lambda = actions.get(action);
            if (lambda != null) {
                // The Bundle is null when the sender passed no message, so callbacks must accept
                // null.
                lambda.run(intent.getBundleExtra(DATA_MSG));
            }
        }
    }
}
