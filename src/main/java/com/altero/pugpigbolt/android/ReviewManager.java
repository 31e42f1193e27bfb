/*
 * Decides when to show the Play in-app review prompt, at most once per app version code once a
 * flow has completed. trackLaunch records the first launch time of each version code and clears
 * the stored usage time. addTimeInteracted adds to that time in preferences. Once the time and age
 * thresholds are passed and no flow has completed for this version, it asks Play for a ReviewInfo
 * and launches the flow on the current foreground activity. The per-version flag is written only
 * when the launched flow completes.
 */
package com.altero.pugpigbolt.android;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;

import java.util.Date;

public class ReviewManager {
    private static final String versionInstallDateKey = "com.altero.bolt.versioninstalldate.";
    private static final String reviewInteractionTimeKey = "com.altero.bolt.reviewinteractiontime";
    private static final String hasRequestedReviewOnVersionKey = "com.altero.bolt.reviewrequestedonversion.";

    private static com.google.android.play.core.review.ReviewManager reviewManager;

    /**
     * In-memory copy of the stored total. 0 means it is reloaded from preferences on the next add.
     */
    private static long reviewInteractionTime = 0;

    public static void trackLaunch() {
        String versionInstallDatePath = versionInstallDateKey + App.getVersionCode();
        long installDate = UserDefaults.settings.getLong(versionInstallDatePath, 0);

        // Only the first launch of a version code writes its date. Later launches keep it, and
        // usage time starts again from zero for each new version.
        if (installDate == 0) {
            long timeNow = new Date().getTime();
            UserDefaults.settings.edit().putLong(versionInstallDatePath, timeNow).apply();
            resetTimeInteracted();
        }
    }

    public static void resetTimeInteracted() {
        UserDefaults.settings.edit().remove(reviewInteractionTimeKey).apply();
        reviewInteractionTime = 0;
    }

    public static void addTimeInteracted(long wallClockMilliseconds) {
        // After a reset the key is gone, so the reload gives 0 and counting starts again.
        if (reviewInteractionTime == 0) {
            reviewInteractionTime = UserDefaults.settings.getLong(reviewInteractionTimeKey, 0);
        }

        reviewInteractionTime = reviewInteractionTime + wallClockMilliseconds;
        UserDefaults.settings.edit().putLong(reviewInteractionTimeKey, reviewInteractionTime).apply();
        // Release needs more than 600000 ms (10 minutes) of use and more than 259200000 ms (3
        // days) since this version first launched. Debug needs 30 s and 60 s. For example, 9
        // minutes stored plus a 2-minute session gives 11 minutes, which passes if the version
        // first ran 4 days ago.
        boolean isAmpleInteraction = AppUtils.isDebugMode() ? reviewInteractionTime > 30000L && timeSinceLastInstall() > 60000L : reviewInteractionTime > 600000L && timeSinceLastInstall() > 259200000L;

        // The flag is set only after a flow completes, so every qualifying call before that
        // requests a review again.
        if (isAmpleInteraction && canPromptForReview()) {
            requestReview();
        }
    }

    private static long timeSinceLastInstall() {
        String versionInstallDatePath = versionInstallDateKey + App.getVersionCode();
        // -1 marks a version that was never tracked. The result is then -1, which fails both age
        // checks.
        long installDate = UserDefaults.settings.getLong(versionInstallDatePath, -1);
        if (installDate >= 0) {
            long timeNow = new Date().getTime();
            return timeNow - installDate;
        }
        return -1;
    }

    private static boolean canPromptForReview() {
        String hasRequestedReviewThisVersionKey = hasRequestedReviewOnVersionKey + App.getVersionCode();
        return !UserDefaults.settings.getBoolean(hasRequestedReviewThisVersionKey, false);
    }

    private static void requestReview() {
        Log.log("Review requested");

        if (reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(App.getContext());
        }

        Task<ReviewInfo> task = reviewManager.requestReviewFlow();
        // If the request fails or no activity is in the foreground, nothing is recorded, so a
        // later addTimeInteracted can try again.
        task.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();
                if (App.foregroundActivity() != null) {
                    Log.log("Launching review flow");
                    Task<Void> flow = reviewManager.launchReviewFlow(App.foregroundActivity(), reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        Log.log("Review flow completed");
                        String hasRequestedReviewThisVersionKey = hasRequestedReviewOnVersionKey + App.getVersionCode();
                        // Recorded when the flow finishes, whatever its result, which stops
                        // further prompts for this version code.
                        UserDefaults.settings.edit().putBoolean(hasRequestedReviewThisVersionKey, true).apply();
                    });
                }
            }
        });
    }
}
