/*
 * Receives Firebase Cloud Messaging callbacks and forwards them. A refreshed token and each
 * incoming message are logged and handed to the analytics push dispatcher when one is set. Each
 * incoming message also records a notification-open event using its PPCampaign data value.
 */
package com.altero.pugpigbolt.net.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Push;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        App.getLog().i("Firebase token updated: %s", token);

        Push pushDispatcher = App.getAnalytics().pushDispatcher;
        if (pushDispatcher != null) {
            pushDispatcher.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("Firebase onMessageReceived: %s", remoteMessage.getFrom());

        Map<String,String> data = remoteMessage.getData();
        // get returns null when the message has no PPCampaign key, and that null is passed on to
        // trackNotificationOpen unchanged.
        String ppCampaign = data.get("PPCampaign");
        App.getAnalytics().trackNotificationOpen(ppCampaign);

        Push pushDispatcher = App.getAnalytics().pushDispatcher;
        if (pushDispatcher != null) {
            pushDispatcher.onMessageReceived(remoteMessage);
        }
    }
}
