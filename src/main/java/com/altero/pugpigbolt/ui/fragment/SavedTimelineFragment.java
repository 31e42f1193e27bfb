/*
 * Timeline screen for the saved timeline. The factory methods store the timeline group and an
 * optional settings name in the arguments; onCreate reads them back, points the inherited timeline
 * at the app's saved timeline and registers a broadcast receiver that refreshes it on
 * SavedTimelineUpdated, all before calling super.onCreate. onDestroy unregisters that receiver,
 * and an optional callback runs each time the view is created.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.util.ScreenType;

import java.util.Locale;

public class SavedTimelineFragment extends TimelineFragment {

    private String settingsName;
    /**
     * Held only in this field, not in the arguments, so a fragment recreated from its arguments
     * alone has no callback.
     */
    private Runnable onCreateViewListener;
    private AppBroadcastReceiver savedTimelineReceiver;

    public static SavedTimelineFragment create(String timelineGroup, String settingsName) {

        return create(timelineGroup, settingsName, null);
    }

    public static SavedTimelineFragment create(String timelineGroup, Runnable onCreateViewListener) {
        return create(timelineGroup, null, onCreateViewListener);
    }

    /**
     * A null settings name is stored as null, and a null callback leaves the field unset.
     */
    public static SavedTimelineFragment create(String timelineGroup, String settingsName,
                                               Runnable onCreateViewLister) {

        SavedTimelineFragment fragment = new SavedTimelineFragment();

        Bundle args = new Bundle();
        args.putString("TIMELINE_GROUP", timelineGroup);
        args.putString("SETTINGS_KEY", settingsName);
        fragment.setArguments(args);

        if(onCreateViewLister != null) {
            fragment.setOnCreateViewListener(onCreateViewLister);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The saved timeline and the group are assigned before super.onCreate is called.
        timeline = App.getSavedTimeline();

        Bundle args = getArguments();
        if (args != null) {
            timelineGroup = args.getString("TIMELINE_GROUP");
            settingsName = args.getString("SETTINGS_KEY");
        }

        // Registered against the application context; onDestroy unregisters it.
        savedTimelineReceiver = AppBroadcastReceiver.register(App.getContext(),
                AppBroadcastReceiver.Action.SavedTimelineUpdated,
                intent -> updateTimeline(null));

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        savedTimelineReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(onCreateViewListener != null) {
            // Runs on every view creation, before the base class builds the view.
            onCreateViewListener.run();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getType() {
        return ScreenType.SavedTimeline.name();
    }

    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    /*
     * Screen name built from the timeline group and, when set, the settings name.
     */
    @Override
    protected String getAnalyticsScreenName() {

        // Example: group "news" with settings "fonts" gives "/t/news/fonts"; an empty group with
        // no settings gives "/t/UNKNOWN".
        String tg = (timelineGroup != null && !timelineGroup.isEmpty()) ? timelineGroup : "UNKNOWN";
        String sn = (settingsName != null && !settingsName.isEmpty()) ? settingsName : null;

        if(sn != null) {
            return String.format(Locale.US, "/t/%s/%s", tg, sn);
        } else {
            return String.format(Locale.US, "/t/%s", tg);
        }
    }
}
