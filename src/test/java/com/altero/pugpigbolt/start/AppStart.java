package com.altero.pugpigbolt.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test): runs the app under Robolectric as a device would. The launcher intent
 * goes to the activity the manifest resolves it to, the process start goes through the manifest's
 * providers, and every activity the code starts is opened in turn (results go back to the activity
 * that asked for them). A first-run reader's taps are made on the screens that wait for one (Skip on
 * the help screens, Confirm on analytics consent). On the main tabs it prints the visible texts and
 * draws the screen to target/start/screen.png. Run with:  mvn -B test -Dtest=AppStart -Dstart=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Dstart=true the assumption fails, so an ordinary test run skips the start
        // instead of failing it.
        Assume.assumeTrue("the start runs only with -Dstart=true", Boolean.getBoolean("start"));
        AppHost.startProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher entry may be an activity-alias, whose name is not a class; its
        // targetActivity then names the class that open() loads with Class.forName.
        ActivityInfo launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(context, launcher.targetActivity != null ? launcher.targetActivity : launcher.name);

        // The back stack of the opened activities
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(open(intent));
        // The loop ends only once a TabContainerActivity is on top. Every other screen must start
        // an activity or finish on each pass, or the start throws.
        while (!(stack.peek() instanceof TabContainerActivity)) {
            Activity top = stack.peek();
            ShadowActivity shadow = shadowOf(top);
            if (top instanceof OnboardingActivity) {
                View skip = top.findViewById(R.id.onboarding_skipbutton);
                AppHost.idleUntil(() -> skip != null && skip.isShown());
                System.out.println("start: " + top.getClass().getSimpleName() + ": tap Skip");
                skip.performClick();
            } else if (top instanceof AnalyticsConsentActivity) {
                System.out.println("start: " + top.getClass().getSimpleName() + ": tap Confirm");
                top.findViewById(R.id.tracking_confirm).performClick();
            }
            // Each pass waits for the top screen to react to the tap. peek leaves the intent in
            // the queue for getNextStartedActivity below.
            AppHost.idleUntil(() -> shadow.peekNextStartedActivity() != null || top.isFinishing());
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                // A screen that starts another activity and also finishes stays on the stack. The
                // loop then continues on the new screen.
                stack.push(open(next));
            } else if (top.isFinishing()) {
                stack.pop();
                if (stack.isEmpty()) {
                    throw new IllegalStateException(top.getClass().getSimpleName() + " closed the app");
                }
                // The result goes to the screen below, keyed by the intent that opened the
                // finished one, as a device delivers it.
                shadowOf(stack.peek()).receiveResult(top.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            } else {
                // The screen neither started an activity nor finished, so it waits for an input
                // this loop doesn't make.
                throw new IllegalStateException("start stopped on " + top.getClass().getSimpleName());
            }
        }

        // The main tabs: wait for the timeline tab's bar to show the catalog's timelines
        Activity main = stack.peek();
        AppHost.idleUntil(() -> {
            TabLayout bar = main.findViewById(R.id.tabbar);
            return bar != null && bar.getTabCount() > 0;
        });
        // A second of the main looper's time lets the pending layout and animations run
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View root = main.getWindow().getDecorView();
        System.out.println("start: reached " + main.getClass().getSimpleName() + "; visible texts:");
        printTexts(root);

        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png");
        // Creates target/start on the first run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen drawn to " + png.getPath());
    }

    private static Activity open(Intent intent) {
        System.out.println("start: open " + intent.getComponent().getClassName());
        try {
            // A component that is not an Activity fails here with a ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, as a launch on
            // a device does.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so texts inside hidden containers are left out, and
        // so are empty ones.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
