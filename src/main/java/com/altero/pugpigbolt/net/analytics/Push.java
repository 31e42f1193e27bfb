/*
 * Declares the push callbacks: reading a deep link from notification extras, handling an incoming
 * message, and receiving a new token.
 */
package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.google.firebase.messaging.RemoteMessage;

public interface Push {

    // push notifications
    @Keep
    Uri getDeeplinkfromBundle(Bundle bundle);
    void onMessageReceived(RemoteMessage remoteMessage);
    void onNewToken(String s);

}
