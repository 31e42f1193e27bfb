package com.altero.pugpigbolt.net.paywall;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.MeteredPaywallBannerFragment;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Metered paywall: a reader who is not entitled to a protected story may still open up to
 * "total" such stories per reset period. A story is counted once, when it is read with room left
 * on the meter, and stays open until the period ends; the period starts with the first story
 * counted. The meter is kept in the app's shared preferences, so it survives restarts.
 */
public class MeteredPaywallManager extends StandardPaywallManager {

    private static final String METER_START = "com.altero.pugpigbolt.paywall.meter.start";
    private static final String METER_STORIES = "com.altero.pugpigbolt.paywall.meter.stories";

    private final int total;
    /**
     * Null when the config gives no readable period; the meter then never resets.
     */
    private final TemporalAmount resetPeriod;

    public MeteredPaywallManager(BoltConfig.Paywall paywall) {
        super(paywall);
        BoltConfig.Paywall.MeteredPaywallParameters parameters = (BoltConfig.Paywall.MeteredPaywallParameters) paywall.parameters;
        // With total 0, read counts nothing, so every protected story stays locked.
        total = parameters.totalMeter;
        // ISO-8601: a calendar period such as "P30D" or "P1M", or a time span such as "PT24H"
        Period period = TimeUtils.periodFromString(parameters.resetPeriod, null);
        resetPeriod = (period != null) ? period : TimeUtils.durationFromString(parameters.resetPeriod, null);
    }

    @Override
    public synchronized boolean isLocked(Story story) {
        // Reading the meter may clear an expired period, so a story opened in the last period
        // locks again.
        return story.isLocked() && !meteredStories().contains(key(story));
    }

    @Override
    public synchronized void read(Story story) {
        if (story.isLocked()) {
            Set<String> stories = meteredStories();
            // A story already counted isn't counted twice. Once the meter is full, a new story
            // isn't added and stays locked.
            if (!stories.contains(key(story)) && stories.size() < total) {
                SharedPreferences.Editor editor = App.getSharedPreferences().edit();
                // The period starts with the first story counted, so the start and the set go in
                // one edit.
                if (stories.isEmpty()) {
                    editor.putLong(METER_START, System.currentTimeMillis());
                }
                stories.add(key(story));
                // apply writes to disk later, but the in-memory preferences change at once, so the
                // next isLocked sees the new set.
                editor.putStringSet(METER_STORIES, stories).apply();
            }
        }
    }

    /**
     * Only a protected story open on the meter gets the banner, telling the reader how many free
     * stories are left.
     */
    @Override
    public Fragment getBannerFragment(Story story) {
        return story.isLocked() ? new MeteredPaywallBannerFragment(story, remaining()) : null;
    }

    private synchronized int remaining() {
        // Never below 0: total 3 with 3 stories counted gives 0.
        return Math.max(0, total - meteredStories().size());
    }

    /**
     * The stories counted in the current period (a copy); an expired period is cleared first.
     */
    private Set<String> meteredStories() {
        SharedPreferences preferences = App.getSharedPreferences();
        // 0 means no period has started.
        long start = preferences.getLong(METER_START, 0);

        if (start != 0 && resetPeriod != null) {
            // In local time, a calendar period follows the calendar: a start on 31 January plus
            // P1M ends on 28 or 29 February. PT24H adds exactly 24 hours.
            ZonedDateTime end = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).plus(resetPeriod);
            // The meter resets at or after the end, not only after it.
            if (!ZonedDateTime.now().isBefore(end)) {
                preferences.edit().remove(METER_START).remove(METER_STORIES).apply();
                return new HashSet<>();
            }
        }

        // A copy, because the set getStringSet returns must not be modified.
        return new HashSet<>(preferences.getStringSet(METER_STORIES, Collections.emptySet()));
    }

    private static String key(Story story) {
        // Feed id and story id together, so equal story ids in different feeds are counted
        // separately.
        return story.getFeedId() + "/" + story.getId();
    }
}
