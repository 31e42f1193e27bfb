/*
 * Checks that links on the live host open the right screen. link() builds an ACTION_VIEW browsable
 * intent and requires the manifest to resolve it to LauncherActivity, and open() runs the launcher
 * with an intent, checks and builds the first started activity it reads, and drops the rest. The
 * test covers a voucher code, the saved tab, a feed, a hidden tab, a toolbar icon tinted after
 * paging, a push notification's tap and a tray notification's extras. The app process is started
 * and the onboarding and consent flags are written before any launch.
 */
package com.altero.pugpigbolt.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Links on the live domain reach the launcher through the manifest and open their screen; a push
 * message's link does the same once its notification is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Host prefix joined to every link path and to the push payloads' links.
     */
    private static final String LIVE = "https://localhost:18443";

    @Test
    public void linksAndPushesOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The process has to be started and ready before any launcher activity is built.
        AppHost.startProcess();
        AppHost.awaitReady();
        // a reader who has been through the help screens and the analytics question
        App.getSharedPreferences().edit().putBoolean("BoltShownOnboarding", true)
                .putBoolean("com.altero.pugpigbolt.analyticsConsentShown", true).commit();

        RedeemVoucherActivity voucher = open(link("/c/voucher/SPRING24"), RedeemVoucherActivity.class);
        // The voucher code has to show as the exact text of an EditText somewhere in the window.
        assertTrue(shows(voucher.getWindow().getDecorView(), "SPRING24"));

        TabContainerActivity saved = open(link("/t/saved"), TabContainerActivity.class);
        // The content fragment is attached after setup, so this waits for it rather than checking
        // at once.
        assertTrue(AppHost.idleUntil(() -> saved.getSupportFragmentManager().findFragmentById(R.id.contentview) instanceof SavedTimelineFragment));

        TabContainerActivity feed = open(link("/d/id-sport"), TabContainerActivity.class);
        assertTrue(AppHost.idleUntil(() -> feed.getSupportFragmentManager().findFragmentById(R.id.contentview) instanceof TimelineGroupFragment));
        // A feed opened from a link shows without the navigation bar.
        assertEquals(View.GONE, feed.findViewById(R.id.navigationbar).getVisibility());

        // a hidden tab opens on its own, outside the tab bar
        ExternalTabActivity hidden = open(link("/t/archive"), ExternalTabActivity.class);
        assertTrue(AppHost.idleUntil(() -> hidden.findViewById(R.id.storefront_webview) != null));

        // a timeline tab opened there tints its toolbar button with the toolbar colour of the
        // feed swiped to
        App.getConfig().tab("news").toolbarIcons.add(new BoltConfig.CustomTab.ToolbarIcon("search", "url"));
        App.getTheme().toolbar_buttonIcons.put("search", "icon.png");
        // Built straight from the activity's own intent factory, for tab "news", not through a
        // link.
        ExternalTabActivity timeline = Robolectric.buildActivity(ExternalTabActivity.class, ExternalTabActivity.Companion.createIntent(app, "news", null, null)).setup().get();
        assertTrue(AppHost.idleUntil(() -> timeline.findViewById(R.id.timeline_webview) != null));
        // Moves to page 1 without animation; idling the main looper lets the toolbar re-tint for
        // that feed.
        timeline.<ViewPager>findViewById(R.id.viewpager).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // The menu item is found by the id "search".hashCode(); the tint is read from the icon
        // drawable's private bitmap state through reflection.
        Object icon = ReflectionHelpers.getField(timeline.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem("search".hashCode()).getIcon(), "mBitmapState");
        // Only the default colour of the tint list is compared.
        assertEquals(Color.parseColor("#FFD700"), ReflectionHelpers.<ColorStateList>getField(icon, "mTint").getDefaultColor());

        // FCM hands the service a message; its notification's tap opens the link
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("contentpushes@fcm.googleapis.com")
                .addData("title", "Vouchers").addData("body", "A free month")
                .addData("deepLink", LIVE + "/c/voucher/MAY24").build());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification the service posted under id 101; a null here fails the test.
        Notification shown = shadowOf(notifications).getNotification(101);
        assertNotNull(shown);
        // The intent saved in the notification's content PendingIntent is what a tap would send,
        // so it is opened as the launch intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        RedeemVoucherActivity pushed = open(tap, RedeemVoucherActivity.class);
        assertTrue(shows(pushed.getWindow().getDecorView(), "MAY24"));

        // a notification FCM shows itself hands its data to the launcher as extras
        Intent fromTray = new Intent(app, LauncherActivity.class).putExtra("deepLink", LIVE + "/t/saved");
        TabContainerActivity tray = open(fromTray, TabContainerActivity.class);
        // The launcher turns that extra into the tab name extra of the screen it opens.
        assertEquals("saved", tray.getIntent().getStringExtra("TCSA_SELECTED_TAB_NAME"));
    }

    /** A link tapped in another app: the manifest must route it to the launcher. */
    private static Intent link(String path) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LIVE + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager proves the manifest's filters send this link to
        // the launcher; a null result would fail the test with an exception.
        ActivityInfo target = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(LauncherActivity.class.getName(), target.name);
        // Makes the intent explicit for the activity that matched, which is how it is launched.
        return intent.setClassName(context, target.name);
    }

    /** Starts the launcher with the intent and opens the screen it starts last (the top one). */
    private static <T> T open(Intent launch, Class<T> screen) throws Exception {
        // setup() runs the launcher, which starts its screens as started-activity intents.
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Intent top = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launch intent is the failure message, so a failing assert shows which link started
        // nothing.
        assertNotNull(launch.toString(), top);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens under it in the back stack
        }
        assertEquals(screen.getName(), top.getComponent().getClassName());
        // asSubclass gives buildActivity the Activity type it needs, and the result is cast back
        // to the caller's type.
        return screen.cast(Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), top).setup().get());
    }

    /**
     * A depth-first search for an EditText whose text equals the given string exactly; other kinds
     * of views do not count as a match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
