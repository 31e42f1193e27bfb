package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.altero.pugpigaudio.service.AudioPlayerService;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * The device's part of a start under Robolectric: with the stand-in server up and the key store
 * stand-in installed, it creates the content providers the manifest declares, as Android does
 * when it starts the app's process (Robolectric creates the Application only), then runs the
 * main looper until App reports ready.
 */
public final class AppHost {

    private AppHost() {
    }

    @SuppressWarnings("unchecked")
    public static void startProcess() throws Exception {
        // The server and key store go in before any provider is created, so whatever the providers
        // start finds both in place.
        StandInServer.start();
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        // A device names the app's main process after its package; WorkManager runs work only there.
        context.getApplicationInfo().processName = context.getPackageName();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            // create(info) hands each provider its manifest entry, as the system does when it
            // creates the provider.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        // This runs on every start, so a binding made while App starts gets the service's real
        // binder.
        hostAudioService();
    }

    /**
     * Binding to the manifest's audio service gets the binder of the service the system creates
     * (Robolectric answers a binding with a null binder otherwise).
     */
    public static void hostAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
    }

    /** Runs the main looper until App is ready, for at most about 20 seconds. */
    public static void awaitReady() throws InterruptedException {
        idleUntil(App::isReady);
    }

    public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 400 passes with a 50 ms sleep each come to about 20 seconds, plus the time the looper's
        // work takes.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is checked once more, so the caller learns whether it held, not only that
        // the loop ended.
        return condition.getAsBoolean();
    }
}
