package com.altero.pugpigbolt.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;
import com.altero.pugpigbolt.ui.webview.LegacyTimelineBridge;

import org.robolectric.Robolectric;

/**
 * What the reader tests share: finding the screens' fragments and web views, and calling the
 * timeline page's bridge as the page's script would (Robolectric runs no JavaScript).
 */
final class ReaderHost {

    private ReaderHost() {
    }

    /**
     * Starts the process and waits for App, with the manifest's audio service bound as the system
     * would bind it (the screens' mini player binds it).
     */
    static void startApp() throws Exception {
        // The process must be started before the wait for App.
        AppHost.startProcess();
        AppHost.awaitReady();
    }

    /** The first fragment of the given class anywhere under the activity, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type, java.util.function.Predicate<T> test) {
        return find(activity.getSupportFragmentManager(), type, test);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type, java.util.function.Predicate<T> test) {
        // The search is depth-first. Each fragment is tested before its children, so the first
        // match in manager order wins.
        for (Fragment fragment : manager.getFragments()) {
            // Fragments without a view are skipped, so callers can always use getView() on the
            // result.
            if (type.isInstance(fragment) && fragment.getView() != null && test.test(type.cast(fragment))) {
                return type.cast(fragment);
            }
            T child = find(fragment.getChildFragmentManager(), type, test);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The web view of the feed's timeline page once it has its bridge, or null. */
    static WebView timelineWebView(FragmentActivity tabs, String feedId) {
        FeedTimelineFragment fragment = find(tabs, FeedTimelineFragment.class,
                f -> feedId.equals(f.getArguments().getString(FeedTimelineFragment.TIMELINE_FEED_ID)));
        WebView webView = fragment != null ? fragment.getView().findViewById(R.id.timeline_webview) : null;
        // This stays null until the bridge is added, so callers can poll it with idleUntil.
        return webView != null && shadowOf(webView).getJavascriptInterface("bridge") != null ? webView : null;
    }

    static LegacyTimelineBridge bridge(WebView timelineWebView) {
        return (LegacyTimelineBridge) shadowOf(timelineWebView).getJavascriptInterface("bridge");
    }

    /**
     * Calls a method of a page's bridge (the timeline's bridge class is not public), as the page's
     * script does.
     */
    static String call(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        // getMethod finds the public method, but the declaring class is not public. Without this,
        // invoke would throw IllegalAccessException.
        m.setAccessible(true);
        // The cast spreads the strings as separate arguments. For example, call(b, "m", "x", "y")
        // invokes m("x", "y"), not m with one array.
        return (String) m.invoke(bridge, (Object[]) args);
    }

    /** The reader page on screen (the pager resumes only the current one). */
    static ContentFragment currentPage(FragmentActivity content) {
        // Only the resumed page counts, because the pager's other pages also have views.
        return find(content, ContentFragment.class, Fragment::isResumed);
    }

    static <T extends View> T viewOf(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The activity the last call asked to start, checked to be of the given class. */
    static Intent nextStarted(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent. It is null when nothing was started.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    /** Starts the activity the last call asked for, as Android would. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Robolectric never starts activities by itself. This builds the requested one through
        // onResume.
        return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
    }

    static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return AppHost.idleUntil(condition);
    }
}
