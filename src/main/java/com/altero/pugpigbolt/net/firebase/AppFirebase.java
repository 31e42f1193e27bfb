/*
 * Sets up Firebase for the app: the constructor initializes the default Firebase app, asks for the
 * installation ID only so it can be logged, and subscribes to two messaging topics. Any exception
 * thrown during that setup is logged as a warning rather than thrown to the caller.
 * isFirebaseAvailable reports whether any Firebase app is registered for the application context.
 */
package com.altero.pugpigbolt.net.firebase;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.altero.pugpigbolt.App;

public class AppFirebase {


    public static boolean isFirebaseAvailable() {
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }

    public AppFirebase() {
        try {
            FirebaseApp.initializeApp(App.getContext());
            FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // The ID arrives later on this listener, after the constructor has
                        // returned; a failed fetch is only logged.
                        if (!task.isSuccessful()) {
                            App.getLog().i("Firebase ID fetch failed "
                                + task.getException());
                            return;
                        }
                        App.getLog().i("Firebase ID "
                            + task.getResult());
                    }
                });
            FirebaseMessaging.getInstance().subscribeToTopic("contentpushes");
            FirebaseMessaging.getInstance().subscribeToTopic("Android");
        } catch (Exception e) {
            App.getLog().w("FCM init error: %s", e.getLocalizedMessage());
        }
    }

}
