/*
 * Drives a first run under Robolectric from the launcher to the main tabs, opening each queued
 * activity by hand from the intent the one before it started, and handing results back to the
 * launcher as the system would. It then plays the timeline web page's side of the bridge: it fires
 * page-finished, calls the bridge's methods from a second thread and checks their JSON. Last, it
 * selects bottom-navigation items and checks which fragment fills the content view. Each helper
 * reads either the application's queue of started activities or the views of the activity it is
 * given.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.views.ViewPager;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The first screens as a first-run reader meets them: the launcher waits for the app, routes
 * through onboarding and analytics consent to the main tabs, whose timeline page is answered by
 * the bridge and whose other tabs show saved, settings and the storefront.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Test
    public void launcherRoutesToTheMainTabsAndEachTabShowsItsScreen() throws Exception {
        AppHost.startProcess();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher is set up before the app reports ready, so this wait lets it go on to queue
        // its first screen.
        AppHost.awaitReady();

        // The stock config has help screens, not yet shown: onboarding first, which the reader skips
        Intent onboarding = nextStarted(OnboardingActivity.class);
        Activity help = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        AppHost.idleUntil(() -> help.findViewById(R.id.onboarding_skipbutton) != null);
        help.findViewById(R.id.onboarding_skipbutton).performClick();
        // The launcher gets RESULT_CANCELED back for onboarding and answers by queueing the
        // consent screen, which the next line checks.
        shadowOf(launcher).receiveResult(onboarding, Activity.RESULT_CANCELED, null);
        Intent consent = nextStarted(AnalyticsConsentActivity.class);
        Robolectric.buildActivity(AnalyticsConsentActivity.class, consent).setup().get().findViewById(R.id.tracking_confirm).performClick();
        // After RESULT_OK for consent the launcher queues the tabs and finishes itself, which the
        // assert below checks.
        shadowOf(launcher).receiveResult(consent, Activity.RESULT_OK, null);
        Intent main = nextStarted(TabContainerActivity.class);
        assertTrue(launcher.isFinishing());

        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, main).setup().get();
        // The timeline tab bar is filled only once the catalog's timelines are known, so a nonzero
        // tab count is awaited before any title is read.
        AppHost.idleUntil(() -> tabs.<TabLayout>findViewById(R.id.tabbar).getTabCount() > 0);
        assertEquals(Arrays.asList("News", "Editions", "Saved", "Settings"), titles(tabs.<BottomNavigationView>findViewById(R.id.navigationbar).getMenu()));
        TabLayout timelines = tabs.findViewById(R.id.tabbar);
        // Each timeline tab's title is the text of its custom TextView, so that view is read
        // rather than the tab's own text.
        assertEquals("News", ((TextView) timelines.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("Sport", ((TextView) timelines.getTabAt(1).getCustomView()).getText().toString());

        // The timeline page, once loaded, asks the bridge for its info and stories, then reports ready
        AppHost.idleUntil(() -> App.getTimelineByFeedIdSynchronously("news").hasLoadedContent());
        // The pager adapter's active fragment is the page of the first timeline, News here.
        View page = ((TimelinePagerAdapter) tabs.<ViewPager>findViewById(R.id.viewpager).getAdapter()).activeFragment.getView();
        WebView webView = page.findViewById(R.id.timeline_webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getLastLoadedUrl().endsWith("/bolt_timeline.html"));
        // Robolectric's web view loads nothing, so page-finished is fired by hand to let the
        // page's client act as if the page had loaded.
        shadowWebView.getWebViewClient().onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        // The object registered under this name is what the page's JavaScript calls for timeline
        // info and stories.
        Object service = shadowWebView.getJavascriptInterface("pugpigBridgeService");
        JSONObject info = new JSONObject(pageCalls(service, "timelineInfo"));
        assertEquals("news", info.getJSONObject("feedReference").getString("id"));
        assertTrue(info.getString("sourceURL").endsWith("/t/news"));
        JSONArray stories = new JSONObject(pageCalls(service, "stories")).getJSONArray("stories");
        assertEquals(3, stories.length());
        assertEquals("Welcome to the news", stories.getJSONObject(0).getJSONObject("entry").getString("title"));
        // Reporting ready with a version payload, then idling the main looper, is what hides the
        // loading indicator.
        pageCalls(shadowWebView.getJavascriptInterface("bridge"), "timelineIsReady", "{\"version\": \"stub-1\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, page.findViewById(R.id.loading_indicator).getVisibility());

        // Switching tabs: saved, settings with the config's rows, the storefront's page
        tap(tabs, 2);
        assertTrue(shown(tabs) instanceof SavedTimelineFragment);
        assertEquals("Saved", tabs.getSupportActionBar().getTitle().toString());
        // Menu index 3 is Settings in the order asserted above, and index 1 below is Editions,
        // whose screen is the storefront.
        tap(tabs, 3);
        assertTrue(shown(tabs) instanceof SettingsFragment);
        List<String> rows = new ArrayList<>();
        // rowTitles flattens nested groups depth first, so the section titles and their rows land
        // in one list.
        rowTitles(((SettingsFragment) shown(tabs)).getPreferenceScreen(), rows);
        // Each group of the config's settings rows is a titled section (a section without rows is dropped)
        JSONArray menu = App.getConfig().tab("settings").parameters.getJSONArray("menu");
        for (int i = 0; i < menu.length(); i++) {
            // Each section's title comes from the localisable string named "settings_section_"
            // plus the group's groupname, so a group named x is looked up as settings_section_x.
            String section = StringUtils.getNamedLocalisableString("settings_section_" + menu.getJSONObject(i).getString("groupname"));
            assertTrue(section + " in " + rows, rows.contains(section));
        }
        tap(tabs, 1);
        assertTrue(shown(tabs) instanceof StorefrontGroupFragment);
        // The storefront's web view appears only after the fragment has built its page, so the
        // test waits for it before reading the loaded URL.
        AppHost.idleUntil(() -> tabs.findViewById(R.id.storefront_webview) != null);
        assertTrue(shadowOf((WebView) tabs.findViewById(R.id.storefront_webview)).getLastLoadedUrl().endsWith("/bolt_storefront.html"));
    }

    /**
     * Waits until the application's queue holds a started intent, then takes it off the queue
     * (peek leaves it, get removes it) and fails unless its component is the expected activity.
     */
    private static Intent nextStarted(Class<? extends Activity> expected) throws InterruptedException {
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Calls a bridge method off the main thread, as the web view's JavaScript does. */
    private static String pageCalls(Object bridge, String name, String... args) throws Exception {
        // Picks the first public method with that name, whatever its parameters; get() throws if
        // the bridge has none, and invoke throws if the argument count does not match.
        Method method = Arrays.stream(bridge.getClass().getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        method.setAccessible(true);
        FutureTask<Object> call = new FutureTask<>(() -> method.invoke(bridge, (Object[]) args));
        new Thread(call).start();
        // Blocks the test thread for at most ten seconds, then throws TimeoutException; an
        // exception thrown by the bridge method comes back wrapped in ExecutionException.
        return (String) call.get(10, TimeUnit.SECONDS);
    }

    private static void tap(Activity tabs, int index) {
        BottomNavigationView navigation = tabs.findViewById(R.id.navigationbar);
        // Selecting the item by id switches the content like a tap, and a second of main-looper
        // time lets the fragment change run.
        navigation.setSelectedItemId(navigation.getMenu().getItem(index).getItemId());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Fragment shown(FragmentActivity tabs) {
        return tabs.getSupportFragmentManager().findFragmentById(R.id.contentview);
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Adds each row's title before its children's, and String.valueOf turns a missing title into
     * "null" rather than failing.
     */
    private static void rowTitles(PreferenceGroup group, List<String> titles) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            titles.add(String.valueOf(row.getTitle()));
            if (row instanceof PreferenceGroup) {
                rowTitles((PreferenceGroup) row, titles);
            }
        }
    }
}
