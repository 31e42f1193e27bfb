package com.altero.pugpigbolt.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Combined splash screen and login activity, which waits for the app to be ready before
 * handing over to onboarding, deep links or the main screens.
 */
public class LauncherActivity extends GooglePlayServicesUpdateBaseActivity {


    /**
     * Set by code outside this activity to hand over a deep link; consumed once by the next launch
     * that has no link of its own, then cleared.
     */
    public static Uri futureDeepLink = null;

    /**
     * Request code for the forced login; results for it are not handled in onActivityResult, since
     * completion is detected through the auth change callback instead.
     */
    private static final int REQUIRED_LOGIN_RESULT_CODE = 4096;

    private AppBroadcastReceiver localBroadcastReceiver;
    private Uri pendingDeepLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // A push notification's deep link in the extras takes precedence over the intent's
            // data URI.
            Push dispatcher = App.getAnalytics().pushDispatcher;
            if (dispatcher != null) {
                pendingDeepLink = dispatcher.getDeeplinkfromBundle(getIntent().getExtras());
            }
            if (pendingDeepLink == null) {
                pendingDeepLink = getIntent() != null ? getIntent().getData() : null;
            }
        }

        // Pick up externally registered deeplink
        if (pendingDeepLink == null && futureDeepLink != null) {
            pendingDeepLink = futureDeepLink;
            futureDeepLink = null;
        }

        // Authorisation redirects are consumed here and never treated as a deep link to open
        // later.
        if (App.getAuth().isRedirectUrl(pendingDeepLink)) {
            App.getAuth().handleAuthorisationRedirectUrl(this, pendingDeepLink);
            pendingDeepLink = null;
        }

        // Check whether app was brought up fresh, if not override the launch splash screen to go
        // directly to the already running app with correct initialisation having been done, but
        // allow the app to open if there is a current deeplinked URL to handle
        if (!isTaskRoot() && pendingDeepLink == null) {
            // An existing task already holds the running app, so relaunching the splash would
            // repeat start-up; only a pending deep link justifies continuing.
            finish();
            return;
        }

        // Hide the status and navigation bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The static flag limits the Lottie interstitial to once per process, so later launches
        // fall through to the plain progress screen.
        if (!hasSeenLaunchAnimation && App.getTheme().get_interstitial_ad_type() == BoltTheme.InterstitialAdTypes.lottie) {
            hasSeenLaunchAnimation = true;

            LottieAnimationView view = new LottieAnimationView(this);
            view.setBackgroundColor(App.getTheme().getInterstitial_ad_background_colour());
            view.setAnimationFromJson(BoltBundle.activeBundle.getFileAsString(App.getTheme().getInterstitial_ad_animation_url()), "interstitial_ad");

            view.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hops to the UI thread before startAppWhenReady, which may start activities
                    // or register a receiver.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startAppWhenReady();
                        }
                    });
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            // Display and play the lottie immediately
            setContentView(view);
            view.playAnimation();
        } else {

            // Get rid of the whole automatically inflated content view by replacing with plain coloured view and progress bar
            FrameLayout contentView = new FrameLayout(this);
            contentView.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());

            // Programmatically add a progress bar in the centre of the screen
            ProgressBar progressBar = new ProgressBar(this);
            // Picks a contrasting spinner colour: luminance above 0.5 means a light background, so
            // black is used; otherwise white.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.calculateLuminance(App.getTheme().getTimeline_backgroundColour()) > 0.5 ? Color.BLACK : Color.WHITE));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            progressBar.setLayoutParams(params);
            contentView.addView(progressBar);

            // Display the progress bar immediately
            setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            startAppWhenReady();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent);

        Uri deepLink = intent != null ? intent.getData() : null;

        // Check for login redirects, handle them and query string arguments immediately, otherwise wait to do the rest
        if (App.getAuth().isRedirectUrl(deepLink)) {
            App.getAuth().handleAuthorisationRedirectUrl(this, deepLink);
        } else {
            // Overwrites any earlier pending link, including with null when the new intent has no
            // data.
            pendingDeepLink = deepLink;
        }
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
        }

        // Removes the callback registered in startApp under the same hashCode key; the key must
        // match exactly.
        App.getAuth().removeOnAuthChanged(this.hashCode());

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Onboarding and analytics consent both re-enter startApp regardless of result code, so
        // the next unmet step, or the main screen, follows.
        if (requestCode == OnboardingActivity.RESULTCODE || requestCode == 4353) {
            startApp();
        }
    }

    // Private interface

    private void startAppWhenReady() {
        if (App.isReady()) {
            startApp();
        } else {
            // Subscribe for the ready notification
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
            handlers.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle params) {
                    startApp();
                }
            });

            localBroadcastReceiver = AppBroadcastReceiver.register(this, handlers);
        }
    }

    /**
     * Runs the launch steps in order: login, onboarding, analytics consent, deep link, then the
     * main tabs. Each blocking step returns and calls back in here when done.
     */
    private void startApp() {
        if (App.getAuth().requiresLogin()) {

            // Start a login, it will be automatically cancellable, and when complete will cause the auth
            // change callback to fire, where start is safely re-called
            App.getAuth().launchLoginActivity(this, REQUIRED_LOGIN_RESULT_CODE, true);

            // Flag shared by the callback: the first authorised notification sets it and calls
            // startApp, and later ones are ignored.
            final AtomicBoolean ab = new AtomicBoolean(false);
            App.getAuth().addOnAuthChanged(this.hashCode(), state -> {
                if (App.getAuth().isAuthorised()) {
                    if (ab.compareAndSet(false, true))
                        startApp();
                }
            });

            return;
        }

        // Onboarding is shown only when help screens are configured and it has not yet been marked
        // as shown.
        if (!App.getConfig().helpScreens.isEmpty() && !OnboardingActivity.hasShownOnboarding()) {
            startActivityForResult(new Intent(this, OnboardingActivity.class), OnboardingActivity.RESULTCODE);
            return;
        }

        if (App.getAnalytics().isConsentEnabled() && !AnalyticsConsentActivity.hasShown()) {
            Intent intent = new Intent(this, AnalyticsConsentActivity.class);
            intent.putExtra("REQUIRE_RESPONSE", true);
            startActivityForResult(intent, 4353);
            return;
        }

        // Skip straight into a deeplinked screen under these conditions
        if (pendingDeepLink != null) {
            // The link is cleared before checking the result so it cannot be handled twice; an
            // unhandled link falls through to the main screen.
            boolean handled = App.handleDeepLink(this, pendingDeepLink, true);
            pendingDeepLink = null;
            if (handled) {
                return;
            }
        }

        // Launch activity can be destroyed once another has been brought up and run automatically
        // disabling the default window transition animation
        startActivity(new Intent(this, TabContainerActivity.class));
        // Zero resources turn off the default window transition between the splash and the main
        // screen.
        overridePendingTransition(0, 0);
        finish();
    }

    // Statics

    private static boolean hasSeenLaunchAnimation = false;
}
