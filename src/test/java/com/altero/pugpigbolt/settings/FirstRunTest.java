package com.altero.pugpigbolt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A reader's first run with the stock config's help screens (a welcome page, then the "topics"
 * timeline set choice) and analytics consent switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunWalksHelpScreensOnceKeepsChosenTopicsAndAsksConsent() throws Exception {
        AppHost.startProcess();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // The launcher decides what a first run shows, and each screen it starts is opened by hand
        // below.
        Activity launcher = Screens.open(launch);

        // help screens: Next on the welcome page (which offers Skip) leads to the topics choice
        Activity onboarding = Screens.openNext(launcher);
        assertTrue(onboarding instanceof OnboardingActivity);
        assertTrue(onboarding.findViewById(R.id.onboarding_skipbutton).isShown());
        Screens.tap(onboarding, "Next");
        // The pager is on index 1, the second help page, which is the topics choice.
        assertEquals(1, ((ViewPager) onboarding.findViewById(R.id.onboardingpager)).getCurrentItem());
        Screens.tap(onboarding, "Sport");
        Screens.tap(onboarding, "Confirm");
        // The launcher started the help screens for a result. The result is handed back so the
        // launcher goes on to consent.
        Screens.returnResult(launcher, onboarding);

        // analytics consent, answered off
        Activity consent = Screens.openNext(launcher);
        assertTrue(consent instanceof AnalyticsConsentActivity);
        CompoundButton toggle = consent.findViewById(R.id.tracking_toggle);
        // Consent starts switched on, so one click turns it off.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        Screens.tap(consent, "Continue");
        // The choice is stored on Continue.
        assertFalse(App.getAnalytics().isEnabled());
        Screens.returnResult(launcher, consent);

        // the timeline keeps only the feeds of the chosen set
        Activity tabs = Screens.openNext(launcher);
        assertTrue(tabs instanceof TabContainerActivity);
        // News belongs to no chosen set, so it is dropped and only Sport remains.
        assertEquals(Collections.singletonList("Sport"), Screens.feedTabs(tabs));

        // a second launch goes straight to the tabs
        Activity again = Screens.open(launch);
        // Only the start request is checked; the tabs are not opened again.
        assertEquals(TabContainerActivity.class.getName(), Screens.nextStarted(again).getComponent().getClassName());

        // the tracking link brings the consent screen back: switched on
        assertTrue(App.handleDeepLink(tabs, Uri.parse("https://localhost/c/analyticstracking"), false));
        consent = Screens.openNext(tabs);
        ((CompoundButton) consent.findViewById(R.id.tracking_toggle)).performClick();
        Screens.tap(consent, "Continue");
        assertTrue(App.getAnalytics().isEnabled());

        // the onboarding link shows the help screens again; Skip closes them
        assertTrue(App.handleDeepLink(tabs, Uri.parse("https://localhost/c/onboarding"), false));
        onboarding = Screens.openNext(tabs);
        Screens.tap(onboarding, "Skip");
        // Skip finishes the help screens straight away.
        assertTrue(onboarding.isFinishing());
    }
}
