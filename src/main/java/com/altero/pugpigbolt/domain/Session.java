/*
 * Tracks a session id, the wall-clock time in milliseconds when the session began, and renews it
 * when the app returns to the foreground after more than 30 minutes in the background. The
 * constructor registers lifecycle callbacks whose foreground flag drives the timer: going to the
 * background stamps the time, and coming back compares against it, then refreshes the catalog
 * feed, schedules a properties update and verifies subscriptions. Callers keep an id from
 * getSessionId and ask isExpired whether a reset has happened since.
 */
package com.altero.pugpigbolt.domain;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppComponentCallbacks;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Date;

public class Session {

  /**
   * 1000 ms × 60 × 30 = 1,800,000 ms, which is 30 minutes.
   */
  private static final long SESSION_TIMEOUT = 1000 * 60 * 30;
  private long sessionId;
  private long epochAppWentToBackground;
  private final LocalBroadcastManager localBroadcastManager;

  public Session(Context context, LocalBroadcastManager localBroadcastManager) {
    // Both start at the same instant, so a foreground event soon after launch sees a small gap and
    // keeps the session.
    epochAppWentToBackground = sessionId = new Date().getTime();
    this.localBroadcastManager = localBroadcastManager;
    final Application application = (Application) context.getApplicationContext();
    application.registerComponentCallbacks(new AppComponentCallbacks());
    application.registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(new IRunnableWith<Boolean>() {
      @Override
      public void run(Boolean inForeground) {
        if (inForeground) {
          AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
          final long now = new Date().getTime();
          // Example: backgrounded at t and foregrounded at t + 1,800,001 ms is just over the
          // timeout, so reset runs; a gap of exactly 1,800,000 ms does not.
          if (now - epochAppWentToBackground > SESSION_TIMEOUT) {
            reset();
          }
          // Runs on every foreground, so after an expiry the catalog update runs twice, once
          // inside reset and once here.
          App.getCatalogFeed().update();
          // Schedule a properties update
          UpgradeCheck.schedulePropertiesUpdate();
          // Check state of any subscriptions
          App.getAuth().verifySubscriptions();
        } else {
          epochAppWentToBackground = new Date().getTime();
        }
      }
    }));
  }

  public void reset() {
    sessionId = new Date().getTime();
    App.getCatalogFeed().update();
    AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
  }

  public long getSessionId() {
    return sessionId;
  }

  public boolean isExpired(long otherSessionId) {
    // Any difference counts as expired; ids are only compared, never ordered.
    return sessionId != otherSessionId;
  }
}
