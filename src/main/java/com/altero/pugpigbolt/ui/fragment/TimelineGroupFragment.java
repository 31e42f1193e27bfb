/*
 * Shows a group of timeline feeds as swipeable pages in a view pager, with a matching tab bar. The
 * feeds come from one of three places: a dynamic URI, a single feed id, or the catalog feed's
 * authorised, ordered feeds for a named group. Catalog state is observed for the life of the view,
 * and each non-empty feed list rebuilds the pager and tabs and then reselects the feed id stored
 * in shared preferences under a per-group key. Page changes select the matching tab without
 * analytics, while tab taps move the pager and log an analytics event. The selected feed is
 * written back to preferences on pause, on saving state and before a non-empty feed list is
 * replaced, and each feed change recolours the tab bar and notifies an optional listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.util.TimelineLoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.ViewPager;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimelineGroupFragment extends Fragment {

    /**
     * Argument keys for the three factory methods; onCreateView looks for GROUP in saved state
     * first and otherwise reads all three from the arguments bundle.
     */
    private static final String GROUP = "TIMELINE_GROUP";
    private static final String DYNAMIC = "TIMELINE_DYNAMIC";
    private static final String DYNAMIC_FEED_ID = "TIMELINE_FEEDID";

    /**
     * STATE_SELECTED_FEED_ID is both the argument key for the initial feed and the prefix of the
     * per-group preferences key, while STATE_INITIAL_FEED_APPLIED is a flag written back into the
     * arguments bundle itself.
     */
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";
    private static final String STATE_SELECTED_STORY_ID = "TGF_SELECTED_STORY_ID";
    private static final String STATE_INITIAL_FEED_APPLIED = "TGF_INITIAL_FEED_APPLIED";

    private String group;
    private TimelineLoadingMaskHelper loadingMaskHelper;
    private FragmentTimelinegroupBinding binding;
    private String dynamic;
    private String dynamicFeedId;
    private RunnableWith<FeedReference> onActiveFeedChanged;
    private Runnable onCreateViewListener;
    /**
     * Starts empty and is replaced only by a non-empty list in setActiveFeeds; tab positions index
     * straight into it, so it must match the tab count.
     */
    private List<FeedReference> activeFeeds = new ArrayList<>();

    /**
     * The group is required; the selected feed and story ids go into the arguments, but both
     * listeners are held only in fields, so a fragment rebuilt from its arguments alone has none
     * until the setters are called again.
     */
    public static TimelineGroupFragment create(@NonNull String group, String selectedFeedId, String selectedStoryId, Runnable onCreateViewListener, RunnableWith<FeedReference> onActiveFeedChanged) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle arguments = new Bundle();
        arguments.putString(GROUP, group);
        arguments.putString(STATE_SELECTED_FEED_ID, selectedFeedId);
        arguments.putString(STATE_SELECTED_STORY_ID, selectedStoryId);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);
        fragment.setOnActiveFeedChanged(onActiveFeedChanged);
        return fragment;
    }

    /**
     * No group is stored, so group becomes the empty string and the feed list is parsed from the
     * URI against the configured timelines URL.
     */
    public static TimelineGroupFragment createDynamic(String dynamicURI, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle arguments = new Bundle();
        arguments.putString(DYNAMIC, dynamicURI);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    /**
     * The catalog is later narrowed to this one id and then to authorised feeds; group is again
     * the empty string.
     */
    public static TimelineGroupFragment createForFeedId(String feedId, Runnable onCreateViewListener) {
        TimelineGroupFragment fragment = new TimelineGroupFragment();
        Bundle arguments = new Bundle();
        arguments.putString(DYNAMIC_FEED_ID, feedId);
        fragment.setArguments(arguments);
        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(App.getTheme());

        // Runs on every view creation, before any feed is loaded.
        if (onCreateViewListener != null)
            onCreateViewListener.run();

        // When the saved state does not hold the group, the creation arguments are read as if they
        // were saved state; the same keys serve both.
        if (savedInstanceState == null || !savedInstanceState.containsKey(GROUP))
            savedInstanceState = getArguments();

        // A missing bundle or missing key both give an empty group, so the preferences key and
        // analytics ids never contain null.
        group = savedInstanceState != null ? savedInstanceState.getString(GROUP) : "";
        if (group == null)
            group = "";

        // Read from the arguments rather than saved state, so the feed chosen at creation is
        // written to preferences on the first view creation only, and restorePersistentState then
        // picks it.
        String selectedFeedId = getArguments() != null ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
        if (selectedFeedId != null && !getArguments().getBoolean(STATE_INITIAL_FEED_APPLIED)) {
            setActiveFeedForGroup(group, selectedFeedId);
            getArguments().putBoolean(STATE_INITIAL_FEED_APPLIED, true);
        }

        // Taken from the same bundle as group, which decides below whether the feeds are parsed or
        // observed.
        dynamic = savedInstanceState != null ? savedInstanceState.getString(DYNAMIC) : null;
        dynamicFeedId = savedInstanceState != null ? savedInstanceState.getString(DYNAMIC_FEED_ID) : null;

        // start loading animation
        loadingMaskHelper = new TimelineLoadingMaskHelper(binding.loadingIndicator, App.getTheme().getTimeline_backgroundColour());
        // Animation starts before either path; it is stopped only by setActiveFeeds with feeds or
        // by showError.
        loadingMaskHelper.startAnimating();

        // The dynamic path is synchronous and never observes the catalog, so none of the loading
        // or error states below apply to it.
        if (dynamic != null) {
            setActiveFeeds(FeedReference.feedFromString(App.getConfig().timeLinesURL, dynamic));
        } else {
            // Observing with the view lifecycle owner detaches the observer when the view is
            // destroyed, and a fresh one is added on each view creation; fold calls the first
            // lambda with feeds and the second with a state name.
            App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), result -> {
                (dynamicFeedId != null ? result.filteredById(dynamicFeedId).filteredByAuthorisedFeeds() : result.filteredByAuthorisedOrderedFeedsForGroup(this.group)).fold(feeds -> {
                    setActiveFeeds(new ArrayList<>(feeds));
                    return null;
                }, state -> {
                    switch (state) {
                        // States arrive as fully qualified strings and are matched exactly; any
                        // other name falls to the default branch.
                        case "com.altero.pugpigbolt.domain.FeedResult.LOADING":
                            loadingMaskHelper.startAnimating();
                            binding.timelinegroupError.setVisibility(View.GONE);
                            break;
                        case "com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES":
                            showFeedError(StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines));
                            break;
                        case "com.altero.pugpigbolt.domain.FeedResult.NO_AUTHORISED_TIMELINES":
                            // The subscription message is used only when third-party auth is
                            // enabled and it is non-empty; otherwise the localised "no authorised
                            // timelines" text is shown.
                            String message = App.getAuth().isThirdPartyEnabled() ? App.getAuth().subscriptionMessage() : "";
                            message = TextUtils.isEmpty(message) ? StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines) : message;
                            showFeedError(message);
                            break;
                        default:
                            // The message is set only when offline; online it is null and
                            // showError hides the message line, leaving title and retry.
                            showFeedError(!App.getDevice().isConnected() ? StringUtils.getLocalisableString(R.string.not_online_message) : null);
                            break;
                    }
                    return null;
                });
            });
        }
        return binding.getRoot();
    }

    /**
     * An empty list never clears the current feeds; it can only show an error.
     */
    private void setActiveFeeds(ArrayList<FeedReference> feeds) {
        if (!feeds.isEmpty()) {
            if (!activeFeeds.isEmpty()) {
                // Saves the old selection before the swap so restorePersistentState can find it
                // again: tabs A, B, C with B selected, then new list B, C, saves B and restores
                // index 0.
                savePersistentState();
            }
            activeFeeds = feeds;
            // hide loading animation
            loadingMaskHelper.stopAnimating();
            binding.timelinegroupError.setVisibility(View.GONE);
            // display stories
            configureTimelinePager(feeds, group);
            configureTabBar();
            restorePersistentState();
        } else {
            // Reads the catalog synchronously; when the group has no authorised feeds either,
            // nothing is shown and the loading mask keeps animating.
            List<FeedReference> authorisedFeeds = App.getCatalogFeed().getSynchronousState().filteredByAuthorisedFeedsForGroup(group).fold(feedList -> feedList, state -> new ArrayList<>());
            if (!authorisedFeeds.isEmpty()) {
                String message = App.getAuth().isThirdPartyEnabled() ? App.getAuth().subscriptionMessage() : null;
                message = TextUtils.isEmpty(message) ? StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines) : message;

                showError(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                        message,
                        StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry),
                        view -> {
                            if (App.getDevice().isConnected())
                                App.getCatalogFeed().update();
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the animation paused in onPause.
        if (loadingMaskHelper != null) loadingMaskHelper.resume();
        else {
            // Scroll the tab bar so the selected tab is in view
            int selectedTabPosition = binding.tabbar.getSelectedTabPosition();
            if (selectedTabPosition != TabLayout.Tab.INVALID_POSITION) {
                TabLayout.Tab selectedTab = binding.tabbar.getTabAt(selectedTabPosition);
                if (selectedTab != null) {
                    binding.tabbar.post(new Runnable() {
                        @Override
                        public void run() {
                            binding.tabbar.setScrollPosition(selectedTab.getPosition(), 0, true);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadingMaskHelper != null) loadingMaskHelper.pause();
        // Each pause records the current tab's feed id, so it is reselected on the next restore.
        savePersistentState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingMaskHelper != null) {
            // Nulled after destroy so the null checks in onResume and onPause skip it.
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Selection is persisted to shared preferences rather than outState, so it also survives
        // process death and is shared by every fragment with the same group.
        savePersistentState();
    }

    public void scrollToTop() {
        TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        // Does nothing until the adapter has an active page fragment.
        if (adapter != null && adapter.activeFragment != null) {
            adapter.activeFragment.scrollToTop();
        }
    }

    public boolean isScrolledToTop() {
        TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        // False, not true, while there is no adapter or active page.
        return adapter != null && adapter.activeFragment != null && adapter.activeFragment.getScrollYPosition() == 0;
    }

    public void goToPage(int index) {
        PagerAdapter adapter = binding.viewpager.getAdapter();
        // Out-of-range indices are ignored; a valid move fires onPageSelected, which brings the
        // tab bar along.
        if (adapter != null && adapter.getCount() > index && index >= 0) {
            binding.viewpager.setCurrentItem(index, true);
        }
    }

    /**
     * Static so callers can preselect a feed before the fragment exists; for group "news" the key
     * is "TGF_SELECTED_FEEDID_news", and apply updates the in-memory preferences at once and
     * writes to disk later.
     */
    public static void setActiveFeedForGroup(String group, String feedId) {
        App.getSharedPreferences()
                .edit()
                .putString(STATE_SELECTED_FEED_ID + "_" + group, feedId)
                .apply();
    }

    // Private methods

    private void savePersistentState() {
        // With no tab selected, an empty id is stored, which matches no feed on restore, so the
        // first tab is chosen.
        String feedId = "";
        int selectedTabPosition = binding.tabbar.getSelectedTabPosition();
        if (selectedTabPosition != TabLayout.Tab.INVALID_POSITION) {
            TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
            feedId = adapter.getFeedId(selectedTabPosition);
        }
        setActiveFeedForGroup(group, feedId);
    }

    private void restorePersistentState() {
        // A null or unknown stored id still works: when the index has no tab, the first tab is
        // used.
        String activeFeedId = App.getSharedPreferences().getString(STATE_SELECTED_FEED_ID + "_" + group, null);
        TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        int activeFeedIndex = adapter.indexOfFeedId(activeFeedId);
        TabLayout.Tab tab;
        TabLayout.Tab tabAt = binding.tabbar.getTabAt(activeFeedIndex);
        if (tabAt != null) tab = binding.tabbar.getTabAt(activeFeedIndex);
        else tab = binding.tabbar.getTabAt(0);
        if (tab != null) {
            // If the tab is already selected, the restyle below may not move the pager, so no
            // onPageSelected would apply the feed theme or notify the listener.
            if (binding.tabbar.getSelectedTabPosition() == tab.getPosition()) {
                // callback not fired so manually selecting
                onActiveFeedChanged(activeFeeds.get(tab.getPosition()));
            }
            selectTabWithoutAnalyticsEvent(tab);
            // Posted so the scroll runs after the tabs are laid out and their widths are known.
            binding.tabbar.post(() -> {
                binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
            });
        }
    }

    private void showFeedError(String message) {
        showError(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
          message,
          StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry),
          view -> {
              // Retry only asks for a catalog update when a connection exists; offline taps do
              // nothing.
              if (App.getDevice().isConnected())
                  App.getCatalogFeed().update();
          });
    }

    private void showError(String errorTitle, String errorMessage, String retryTitle, View.OnClickListener onClickListener) {
        // Every call builds a new helper over the same error view and restyles it from the app
        // theme.
        LoadingErrorViewHelper helper = new LoadingErrorViewHelper(binding.timelinegroupError);

        helper.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        helper.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        helper.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        helper.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));

        // Empty parts are made INVISIBLE rather than GONE, so the error layout keeps its space.
        if (!TextUtils.isEmpty(errorTitle)) {
            helper.title.setText(errorTitle);
        } else {
            helper.title.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            helper.message.setText(errorMessage);
        } else {
            helper.message.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(retryTitle) && onClickListener != null) {
            helper.retryButton.setText(retryTitle);
            helper.retryButton.setOnClickListener(onClickListener);
        } else {
            helper.retryButton.setVisibility(View.INVISIBLE);
        }

        helper.fadeIn();

        // An error replaces the loading mask, so the two are never shown together.
        loadingMaskHelper.stopAnimating();
    }

    private void configureTimelinePager(ArrayList<FeedReference> feeds, String group) {

        // An existing adapter is reused and only given the new feeds, so the initial feed and
        // story pair reaches only the first adapter; it is passed only when both ids are present.
        TimelinePagerAdapter adapter = binding.viewpager.getAdapter() instanceof TimelinePagerAdapter ? (TimelinePagerAdapter) binding.viewpager.getAdapter() : null;
        if (adapter == null) {
            String selectedFeedId = getArguments() != null ? getArguments().getString(STATE_SELECTED_FEED_ID) : null;
            String selectedStoryId = getArguments() != null ? getArguments().getString(STATE_SELECTED_STORY_ID) : null;
            Pair<String, String> initialSelectionIds = selectedFeedId != null && selectedStoryId != null ? new Pair<>(selectedFeedId, selectedStoryId) : null;

            adapter = new TimelinePagerAdapter(getChildFragmentManager(), feeds, group, initialSelectionIds);
            binding.viewpager.setAdapter(adapter);
        } else {
            adapter.setFeeds(feeds);
        }

        // Keeps one page on each side of the current one alive.
        binding.viewpager.setOffscreenPageLimit(1);
        binding.viewpager.setSwipeListener(new ViewPager.SwipeListener() {
            @Override
            public void onPageSwipeLeft(int from, int to) {
                // The swipe listeners index the feeds list captured by this call, which is
                // replaced on the next configure.
                FeedReference sourceFeed = feeds.get(from);
                FeedReference targetFeed = feeds.get(to);

                String source_screen = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, sourceFeed.identifier);
                String target_screen = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, targetFeed.identifier);

                App.getAnalytics().trackSwipeForward(source_screen, target_screen, sourceFeed.identifier, null, null);
            }

            @Override
            public void onPageSwipeRight(int from, int to) {
                FeedReference sourceFeed = feeds.get(from);
                FeedReference targetFeed = feeds.get(to);

                String source_screen = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, sourceFeed.identifier);
                String target_screen = TimelineFragment.getAnalyticsScreenName(TimelineGroupFragment.this.group, targetFeed.identifier);

                App.getAnalytics().trackSwipeBackward(source_screen, target_screen, sourceFeed.identifier, null, null);
            }
        });

        // A single feed cannot be swiped.
        if (feeds.size() == 1)
            binding.viewpager.setScrollingEnabled(false);
        // Cleared first because this method runs on every non-empty feed update, and the listeners
        // would otherwise stack.
        binding.viewpager.clearOnPageChangeListeners();
        binding.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Applies the new feed's theme, then selects the matching tab through the silent
                // path so a swipe logs no tab-tap event.
                onActiveFeedChanged(feeds.get(position));

                int selectedTabPosition = binding.tabbar.getSelectedTabPosition();
                if (selectedTabPosition != position)
                    selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void configureTabBar() {

        // The listener is detached while tabs are rebuilt, because TabLayout selects the first tab
        // added, and that must not move the pager or fire analytics.
        binding.tabbar.removeAllTabs();
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);

        TimelinePagerAdapter adapter = (TimelinePagerAdapter) this.binding.viewpager.getAdapter();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = binding.tabbar.newTab();

            final TextView customView = new TextView(App.getContext()); // Custom view so long titles are ellipsized on one line
            customView.setText(adapter.getPageTitle(i));
            customView.setMaxLines(1);
            customView.setSingleLine(true);
            customView.setEllipsize(TextUtils.TruncateAt.END);
            customView.setGravity(4);
            tab.setCustomView(customView);

            // The tab is not yet added, so isSelected is false and it starts with the unselected
            // style; restorePersistentState styles the chosen tab afterwards.
            updateTab(tab, tab.isSelected(), activeFeeds.get(i).getTheme());
            // Hidden pages keep a tab with a GONE view, so tab, page and activeFeeds indices stay
            // aligned.
            if (adapter.isHidden(i))
                tab.view.setVisibility(View.GONE);

            binding.tabbar.addTab(tab);
        }
        // The tab bar is shown only for two or more feeds; the action bar elevation is zero while
        // tabs show and the toolbar_elevation dimension otherwise.
        if (activeFeeds.size() > 1) {
            binding.tabbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().setElevation(0);
        } else {
            binding.tabbar.setVisibility(View.GONE);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // Read before selectTab moves the pager, so it still names the page being left.
            int oldSelectedTabIndex = binding.viewpager.getCurrentItem();

            selectTab(tab);

            // Analytics

            TimelinePagerAdapter adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();

            String target_feedid = adapter.getFeedId(tab.getPosition());
            // Story ids have the form "/t/group/feed", e.g. group "news" and feed "sport" give
            // "/t/news/sport"; Locale.US keeps the formatting independent of the device locale.
            String target_storyid = String.format(Locale.US, "/t/%s/%s", group, target_feedid);

            String origin_feedid = adapter.getFeedId(oldSelectedTabIndex);
            String origin_storyid = String.format(Locale.US, "/t/%s/%s", group, origin_feedid);

            App.getAnalytics().trackTimelinePickerTapped(target_storyid, target_feedid, origin_storyid, origin_feedid);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Uses the two-argument overload so the colour follows that position's feed theme.
            updateTab(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab scrolls its timeline to the top instead of reselecting it.
            scrollToTop();
        }
    };

    /**
     * Used for every selection that is not a user tap; with the listener detached, neither
     * analytics nor onTabSelected runs.
     */
    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab) {
        //Change tab without triggering the onTabSelected listener
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);

        // Unselect old tab
        int selectedTabPosition = binding.tabbar.getSelectedTabPosition();
        // The old tab is restyled here by hand because the detached listener's onTabUnselected
        // will not do it.
        if (selectedTabPosition != TabLayout.Tab.INVALID_POSITION) {
            TabLayout.Tab oldTab = binding.tabbar.getTabAt(selectedTabPosition);
            if (oldTab != null) {
                updateTab(oldTab, false);
            }
        }

        // Select new tab
        tab.select();
        // tab.select only changes TabLayout state; selectTab applies the selected style and moves
        // the pager to match.
        selectTab(tab);

        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void selectTab(TabLayout.Tab tab) {
        updateTab(tab, true);
        // Moving the pager fires onPageSelected when the page actually changes, which in turn
        // applies the feed theme.
        binding.viewpager.setCurrentItem(tab.getPosition());
    }

    private void updateTab(TabLayout.Tab tab, boolean isSelected) {
        int position = tab.getPosition();
        // Falls back to a null theme, and so to the app theme colours, when the position has no
        // feed, for instance while tabs are being rebuilt.
        FeedReference.FeedTheme theme = activeFeeds.size() > 0 && position < activeFeeds.size() ? activeFeeds.get(position).getTheme() : null;
        updateTab(tab, isSelected, theme);
    }

    private void updateTab(TabLayout.Tab tab, boolean isSelected, FeedReference.FeedTheme theme) {

        // Icons are tinted from the app theme only, never from the feed theme; clearing first
        // stops filters from stacking.
        Drawable drawable = tab.getIcon();
        if (drawable != null) {
            drawable.clearColorFilter();
            if (isSelected) {
                drawable.setColorFilter(App.getTheme().getTimeline_tabbar_selectedTintColour(), PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.setColorFilter(App.getTheme().getTimeline_tabbar_tintColour(), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Only custom text views are styled, which every tab built in configureTabBar has.
        TextView customView = tab.getCustomView() != null ? (TextView) tab.getCustomView() : null;
        if (customView != null) {
            if (isSelected) {
                // Feed colours win over the app theme when present; font, transform and size 14
                // come from the app theme either way.
                customView.setTextColor(theme != null ? theme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour());
                customView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(customView);
                App.getTheme().timelinepicker_selected_fontstyle.apply(customView, 14);
            } else {
                // The unselected branch mirrors the selected one using the non-selected theme
                // entries.
                customView.setTextColor(theme != null ? theme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour());
                customView.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(customView);
                App.getTheme().timelinepicker_fontstyle.apply(customView, 14);
            }

        }
    }

    /**
     * Recolours the indicator, the text and the background of the whole tab bar from the given
     * feed's theme, then passes the feed to the outside listener if one is set.
     */
    private void onActiveFeedChanged(FeedReference feed) {
        FeedReference.FeedTheme theme = feed.getTheme();
        binding.tabbar.setSelectedTabIndicatorColor(theme.getTimelinepicker_tintColour());
        binding.tabbar.setTabTextColors(theme.getTimelinepicker_font_colour(), theme.getTimelinepicker_selected_font_colour());
        binding.tabbar.setBackgroundColor(theme.getTimelinePickerBackgroundColour());
        if (onActiveFeedChanged != null) {
            onActiveFeedChanged.run(feed);
        }
    }

    /**
     * Set by the factories; it must be set before onCreateView to run for that view.
     */
    public void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    /**
     * Only create sets this, so dynamic and single-feed fragments notify no one unless it is set
     * later.
     */
    public void setOnActiveFeedChanged(RunnableWith<FeedReference> onActiveFeedChanged) {
        this.onActiveFeedChanged = onActiveFeedChanged;
    }
}
