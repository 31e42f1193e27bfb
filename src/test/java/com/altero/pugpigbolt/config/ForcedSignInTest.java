/*
 * Installs config bundle 3 edited so that it requires the account sign-in, starts the app, then
 * signs in on the login screen the launcher opens and checks that the launcher goes on to
 * onboarding. The launcher's first started intent builds the login activity, and its next one,
 * read only once the login has finished, names where the launcher goes after sign-in.
 */
package com.altero.pugpigbolt.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/**
 * A downloaded config bundle that requires the "account" sign-in before anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedSignInTest {

    @Test
    public void launcherGoesOnAfterTheForcedSignIn() throws Exception {
        // Puts the required_auth field after an opening brace of the bundle's config, where "\\{"
        // matches a literal brace. This must run before startProcess so that the start reads the
        // edited bundle.
        Bundles.editConfig(Bundles.install(3), "\\{", "{\"required_auth\": \"account\",");
        AppHost.startProcess();
        AppHost.awaitReady();
        assertEquals("account", App.getConfig().requiredAuth);

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The login screen is built from the intent the launcher started, so it gets the same
        // extras.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next(launcher)).setup().get();
        ViewGroup fields = login.findViewById(R.id.auth_fields);
        ((EditText) fields.getChildAt(0)).setText("alice@example.com");
        ((EditText) fields.getChildAt(1)).setText("alice-pass");
        login.findViewById(R.id.auth_submit).performClick();
        // Waiting for the login to finish orders the steps, so the launcher's following start is
        // read only after the sign-in is done.
        assertTrue(AppHost.idleUntil(login::isFinishing));
        assertEquals(OnboardingActivity.class.getName(), next(launcher).getComponent().getClassName());
    }

    /** The next activity the given one started, waiting for it. */
    private static Intent next(Activity from) throws InterruptedException {
        // Peeking waits without taking the intent, then getNextStartedActivity removes it, so a
        // second call sees the launcher's following start.
        ShadowActivity shadow = shadowOf(from);
        assertTrue(AppHost.idleUntil(() -> shadow.peekNextStartedActivity() != null));
        return shadow.getNextStartedActivity();
    }
}
