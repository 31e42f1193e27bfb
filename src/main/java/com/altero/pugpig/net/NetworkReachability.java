package com.altero.pugpig.net;

import com.altero.pugpigbolt.App;

/**
 * Whether a network is up, as the app's Device reports it.
 */
public class NetworkReachability {
    public static boolean isNetworkReachable() {
        // Asked afresh on each call; nothing is kept here.
        return App.getDevice().isConnected();
    }
}
