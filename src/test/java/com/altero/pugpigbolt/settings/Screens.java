package com.altero.pugpigbolt.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What these tests do on the screens as a reader would: open the activity the app started, find a
 * shown text and tap what holds it, hand a finished screen's result back.
 */
final class Screens {

    /**
     * Controllers are kept so close can finish each activity's lifecycle. An entry stays until
     * close removes it, and the map is static.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    private Screens() {
    }

    /** Opens the activity the intent names, as Android does for a started activity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name an explicit component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume, and makes it visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the given one started, waiting for it. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        ShadowActivity shadow = shadowOf(from);
        // Starts can be posted to the looper, so this waits. It fails with a message if nothing
        // starts.
        assertTrue("nothing started from " + from.getClass().getSimpleName(), AppHost.idleUntil(() -> shadow.peekNextStartedActivity() != null));
        // This consumes the intent, so a second call waits for a later start.
        return shadow.getNextStartedActivity();
    }

    static <T extends Activity> T openNext(Activity from) throws InterruptedException {
        return open(nextStarted(from));
    }

    /** Takes an activity that finished (or is left) through the rest of its life, as Android does. */
    static void close(Activity activity) {
        // Only activities opened through open can be closed. Any other activity has no controller
        // and throws here.
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    /** Closes a finished activity and hands its result to the one that started it for a result. */
    static void returnResult(Activity to, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " is still open", finished.isFinishing());
        // The screen is closed first, and its result is then read from its shadow.
        close(finished);
        ShadowActivity shadow = shadowOf(finished);
        // The result is matched by the intent the finished screen was started with.
        shadowOf(to).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    static View find(View root, String text) {
        return find(root, text, false);
    }

    /** The first shown text that is (or, with prefix, starts with) the given one. */
    static View find(View root, String text, boolean prefix) {
        // Only shown texts count, so hidden views with the same text are never matched.
        if (root instanceof TextView && root.isShown()) {
            String shown = ((TextView) root).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text, or the nearest view holding it that takes taps. */
    static void tap(View root, String text) {
        tappable(root, text).performClick();
        // This runs the work the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** The shown text, or the nearest view holding it that takes taps. */
    static View tappable(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" shown", view);
        // The search climbs to the nearest ancestor with a click listener. If none has one, the
        // climb stops at the window's root view.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the bottom navigation item of the named tab. */
    static void selectTab(Activity tabs, String title) {
        BottomNavigationView nav = tabs.findViewById(R.id.navigationbar);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares them with the String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                // The click relies on the item's view having the menu item's id.
                nav.findViewById(menu.getItem(i).getItemId()).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Empty texts are left out of the list.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The feed tabs of the timeline tab on show, once it has them. */
    static List<String> feedTabs(Activity tabs) throws InterruptedException {
        // The wait's result is not checked. If no tabs come, the lookup below fails.
        AppHost.idleUntil(() -> {
            TabLayout bar = tabs.findViewById(R.id.tabbar);
            return bar != null && bar.getTabCount() > 0;
        });
        TabLayout bar = tabs.findViewById(R.id.tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Each tab's title is read from its custom TextView, not from the tab's own text.
            titles.add(((TextView) bar.getTabAt(i).getCustomView()).getText().toString());
        }
        return titles;
    }
}
