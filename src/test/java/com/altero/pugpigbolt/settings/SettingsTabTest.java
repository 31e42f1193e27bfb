package com.altero.pugpigbolt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The settings tab of the stock config and the screens its rows open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SettingsTabTest {

    @Test
    public void settingsRowsChangeTheirSettings() throws Exception {
        AppHost.startProcess();
        Activity tabs = Screens.open(new Intent(RuntimeEnvironment.getApplication(), TabContainerActivity.class));
        // This is the config's feed order before any edits.
        assertEquals(Arrays.asList("News", "Sport"), Screens.feedTabs(tabs));
        Screens.selectTab(tabs, "Settings");
        AppHost.idleUntil(() -> Screens.find(tabs.getWindow().getDecorView(), "Edit timelines") != null);
        RecyclerView rows = list(tabs);
        // the config's rows by group; the text size row is its slider, the version row its summary
        List<String> shown = Screens.texts(rows);
        // The last text is the version summary. Its end varies, so only its start is checked
        // below.
        assertEquals(Arrays.asList("Account", "Sign in", "Redeem a voucher", "Subscribe",
                "Reading", "Text size", "Edit timelines", "Choose and order your feeds", "Delete downloaded editions",
                "Display", "Use system setting", "Light", "Dark", "App icon", "Privacy", "Usage tracking",
                "About", "About this app"), shown.subList(0, shown.size() - 1));
        assertTrue(shown.get(shown.size() - 1).startsWith("Version 3.2 "));

        // text size: the slider over the config's font sizes stores the size the reader injects
        SeekBar slider = rows.findViewById(R.id.settings_textresize_selector);
        // This shows that the slider sits in the Text size row.
        assertEquals(row(slider).findViewById(android.R.id.title), Screens.find(rows, "Text size"));
        // The slider's progress is an index into the config's font sizes, and index 1 is the
        // default.
        assertEquals(1, slider.getProgress());
        slider.setProgress(2);
        // Index 2 stores 1.25 as the active size.
        assertEquals(1.25, App.activeFontSize(), 1e-6);

        // edit timelines: drag Sport above News, and the timeline tab follows
        Screens.tap(rows, "Edit timelines");
        Activity edit = Screens.openNext(tabs);
        assertTrue(edit instanceof EditTimelinesActivity);
        RecyclerView feeds = list(edit);
        // This drags the first row past the second, so Sport ends up first.
        drag(feeds, 0, 1);
        // The order is kept without a save button. Closing the screen and showing the timeline tab
        // is enough.
        Screens.close(edit);
        Screens.selectTab(tabs, "News");
        assertEquals(Arrays.asList("Sport", "News"), Screens.feedTabs(tabs));

        // ... and hiding News leaves Sport alone
        Screens.selectTab(tabs, "Settings");
        Screens.tap(list(tabs), "Edit timelines");
        edit = Screens.openNext(tabs);
        feeds = list(edit);
        assertEquals(Arrays.asList("Sport", "News"), Screens.texts(feeds));
        Screens.tap(feeds, "News");
        // The tap unchecks News, which hides it from the timeline.
        assertFalse(((CheckedTextView) Screens.find(feeds, "News")).isChecked());
        Screens.close(edit);
        Screens.selectTab(tabs, "News");
        assertEquals(Arrays.asList("Sport"), Screens.feedTabs(tabs));
        Screens.selectTab(tabs, "Settings");
        // The rows are looked up again after the tab switches.
        rows = list(tabs);

        // app icon: choosing Red enables its launcher alias instead of the default one
        Screens.tap(rows, "App icon");
        Activity icons = Screens.openNext(tabs);
        assertTrue(icons instanceof CustomIconsActivity);
        assertTrue(((CheckedTextView) Screens.find(icons.getWindow().getDecorView(), "Blue")).isChecked());
        Screens.tap(icons, "Red");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Only one launcher alias is enabled at a time. Red's alias is on and the default one is
        // off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(new ComponentName(app, "com.altero.pugpigbolt.app.alt")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(new ComponentName(app, "com.altero.pugpigbolt.app.appicon")));
        Screens.close(icons);

        // usage tracking: the row opens the consent screen, where switching tracking off is stored
        Screens.tap(rows, "Usage tracking");
        Activity consent = Screens.openNext(tabs);
        assertTrue(consent instanceof AnalyticsConsentActivity);
        CompoundButton tracking = consent.findViewById(R.id.tracking_toggle);
        assertTrue(tracking.isChecked());
        tracking.performClick();
        Screens.tap(consent, "Continue");
        assertFalse(App.getAnalytics().isEnabled());
        Screens.close(consent);

        // version row: a long press shows the version dialog, whose log sharing attaches the log
        // file through the app's content provider (the device has an app that views text files)
        ComponentName viewer = new ComponentName("org.example.notes", "org.example.notes.ViewText");
        shadowOf(packageManager).addActivityIfNotPresent(viewer);
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
        texts.addDataScheme("content");
        texts.addDataType("text/plain");
        // The filter matches what the share sends: a content URI of type text/plain.
        shadowOf(packageManager).addIntentFilterForActivity(viewer, texts);
        View version = row(Screens.find(rows, "Version ", true));
        version.performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Screens.tap(dialog.getWindow().getDecorView(), "Share logs");
        Intent chooser = Screens.nextStarted(tabs);
        // The chooser wraps the share intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        // The log is served by the app's own provider, under package name plus ".appprovider".
        assertEquals(app + ".appprovider", log.getAuthority());
        // left open: closing a file descriptor under Robolectric needs java.io opened to it (JDK 17)
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(log);
        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("User log level"));

        // five taps on the version row open the internal settings, where the log level changes
        for (int i = 0; i < 5; i++) {
            // The five clicks run with no idling between them. The row counts them to open the
            // internal settings.
            version.performClick();
        }
        Activity internal = Screens.openNext(tabs);
        assertTrue(internal instanceof CustomSettingsActivity);
        Spinner levels = internal.findViewById(R.id.log_level_selection);
        // Spinner positions follow the order of the LogLevel constants.
        levels.setSelection(Log.LogLevel.WARN.ordinal());
        // This lets the selection listener store the level.
        ShadowLooper.idleMainLooper();
        assertEquals(Log.LogLevel.WARN, App.getLog().getUserLogLevel());
        Screens.close(internal);

        // dark mode: the Dark row stores the choice and sets the night mode
        Screens.tap(list(tabs), "Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, App.userDarkmodeSetting());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Dark mode switches the settings background to #121212.
        assertEquals(Color.parseColor("#121212"), App.getTheme().getSettings_backgroundColour());
    }

    /** The settings row that holds the view. */
    private static View row(View view) {
        // The view must sit inside a RecyclerView row. Otherwise the climb ends in a
        // ClassCastException.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list shown on the screen: the settings rows, or the feeds to edit. */
    private static RecyclerView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    private static RecyclerView list(View view) {
        // This returns the first shown RecyclerView in depth-first order.
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A long press on one row, then a move past the other, as a finger drags it. The finger
     * lifts at once, before the list's edge scrolling goes on.
     */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The move is 1.2 times the gap between the rows' tops. For example, with tops at 0 and
        // 100, dy is 120: the first row's center moves from 50 to 170, past the second row's
        // center at 150.
        float dy = (list.getChildAt(to).getTop() - row.getTop()) * 1.2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held past the long-press and tap timeouts, with 50 ms of slack, so it
        // becomes a long press and starts the drag.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy, 0));
        // The up follows the move with no idling between them, so no edge scrolling runs.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // This lets the list settle the moved row after the finger lifts.
        ShadowLooper.idleMainLooper();
    }
}
