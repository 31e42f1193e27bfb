/*
 * Shows a swipeable, tabbed set of storefront pages, one for each configured filter group that
 * matches at least one authorised timeline in the catalog feed. onCreateView reads the timeline
 * group and JSON params from the arguments, looks up the storefront theme by the params key, and
 * observes the catalog feed state. Each successful emission recomputes visibleFilterGroups and
 * then rebuilds the pager adapter, the tab bar and the saved selection in that order. Page changes
 * and tab selections keep each other in sync, and programmatic selection detaches the tab listener
 * so no analytics event fires. The selected group is saved to shared preferences per timeline
 * group on pause and on saving state, and group theme colours tint the tabs, the tab bar and the
 * host toolbar.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Fragment which provides a view of StorefrontFragments for each filter_group.
 */
public class StorefrontGroupFragment extends Fragment {

    /**
     * Argument key for the timeline group; PARAMS below is the argument key for the serialised
     * JSON params.
     */
    private static final String TIMELINE_GROUP = "TIMELINE_GROUP";
    /**
     * Prefix of the shared-preferences key for the saved selection, joined with "_" and the
     * timeline group, e.g. "SELECTED_FILTER_news" for group "news".
     */
    private static final String STATE_SELECTED_FILTER = "SELECTED_FILTER";

    private String timelineGroup;
    private String key;


    private static final String PARAMS = "PARAMS";

    private JSONObject params;

    private FragmentStorefrontgroupBinding binding;

    private BoltTheme.Storefront theme;

    private String filterGroupKey;

    /**
     * filterGroups holds every group from the params "groups" array, while visibleFilterGroups
     * keeps only those that passed the feed match, in the same order. visibleFilterGroups is the
     * list the pager adapter receives, and its indices match pager pages and tabs; it is cleared
     * and refilled on every feed update.
     */
    private ArrayList<String>filterGroups;
    private final ArrayList<String>visibleFilterGroups = new ArrayList<>();

    /**
     * Start values for the next tab bar colour animations, updated after each animation; both
     * begin at 0, so the first animation starts from fully transparent.
     */
    private int previousTabTintColour = 0;
    private int previousTabBackground = 0;

    /**
     * Held only in this field, not in the arguments, so a fragment the system recreates through
     * the empty constructor has no listener.
     */
    private Runnable onCreateViewListener;

    /**
     * The params are stored as a string because a Bundle cannot hold a JSONObject, so params must
     * be non-null here.
     */
    public static StorefrontGroupFragment create(String timelineGroup, JSONObject params, Runnable onCreateViewListener)
    {
        StorefrontGroupFragment fragment = new StorefrontGroupFragment();

        Bundle args = new Bundle();
        args.putString(TIMELINE_GROUP, timelineGroup);
        args.putString(PARAMS, params.toString());

        fragment.setArguments(args);

        fragment.setOnCreateViewListener(onCreateViewListener);
        return fragment;
    }

    /**
     * Empty public constructor that the system uses to recreate the fragment; state then comes
     * only from the arguments.
     */
    public StorefrontGroupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding exists before the listener runs, so the listener may touch this fragment's
        // views.
        this.binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);

        if (this.onCreateViewListener != null)
            this.onCreateViewListener.run();

        // The arguments survive a restore, so TIMELINE_GROUP and PARAMS are always read from them.
        Bundle loadingArgs = getArguments();

        // With no arguments the timeline group is the empty string rather than null, so
        // filterForGroup still adds a timeline_groups entry.
        timelineGroup = loadingArgs != null ? loadingArgs.getString(TIMELINE_GROUP) : "";
        String paramsString = loadingArgs != null ? loadingArgs.getString(PARAMS) : null;
        params = JSONUtils.parse(paramsString);
        key = params.optString("key");
        // When "group_by" is absent filterGroupKey stays null and filters then constrain only the
        // timeline group.
        filterGroupKey = JSONUtils.string(params, "group_by", null);
        filterGroups = JSONUtils.getStringArrayList(params.optJSONArray("groups"));
        // The theme may be null; applyStorefrontTheme and updateTab then return early and no
        // colours are applied.
        theme = App.getTheme().storefront.get(key);

        if (theme != null) {
            binding.container.setBackgroundColor(theme.background_colour);
        }

        // Bound to the view lifecycle, so updates stop when the view is destroyed; the first fold
        // branch receives the authorised timelines, the second a state code.
        App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), result ->
                result.filteredByAuthorisedFeeds().fold(timelines -> {

                    visibleFilterGroups.clear();

                    // A group is visible when its filter matches any timeline, e.g. groups [a, b,
                    // c] with only b matching gives [b]; with no match, the single "ALL" group is
                    // used.
                    for (String key : filterGroups) {
                        Map<String, String> filter = filterForGroup(key);
                        // If the filter matches any of the loaded timelines, add it to the list of visible filter groups
                        for(FeedReference reference : timelines) {
                            if (reference.matchesFilter(filter)) {
                                visibleFilterGroups.add(key);
                                break;
                            }
                        }
                    }

                    // if no filter group matches, add a single group so the user doesn't get stuck on an empty screen
                    if (visibleFilterGroups.isEmpty())
                        visibleFilterGroups.add("ALL");

                    // Runs on every successful emission, replacing the adapter and the tabs with
                    // ones built from the new list.
                    configureStorefrontGroup();

                    return null;
                }, state -> {
                    switch (state) {
                        case FeedResult.LOADING:
                            binding.loadingMask.setVisibility(View.VISIBLE);
                            binding.storefrontgroupError.setVisibility(View.GONE);
                            break;
                        case FeedResult.NO_TIMELINES:
                            showFeedError(StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines));
                            break;
                        case FeedResult.NO_AUTHORISED_TIMELINES:
                            // Uses the third-party subscription message when that mode is on, and
                            // falls back to the localised string when it is off or the message is
                            // empty.
                            String message = App.getAuth().isThirdPartyEnabled() ?
                                    App.getAuth().subscriptionMessage() : "";

                            message = TextUtils.isEmpty(message) ?
                                    StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines) : message;
                            showFeedError(message);
                            break;
                        default:
                            // Show the not-online message when offline, otherwise the error without a message.
                            String error = App.getDevice().isConnected() ? null : StringUtils.getLocalisableString(R.string.not_online_message);
                            showFeedError(error);
                            break;
                    }

                    return null;
                })
        );

        return binding.getRoot();
    }

    /**
     * The pager must be configured first, because configureTabBar and restorePersistentState both
     * read the adapter back from the view pager.
     */
    private void configureStorefrontGroup() {
        binding.storefrontgroupError.setVisibility(View.GONE);
        binding.loadingMask.setVisibility(View.GONE);
        configureStorefrontPager();
        configureTabBar();
        restorePersistentState();
    }

    /**
     * Scrolls the selected tab back into view in onResume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The scroll is posted so it runs after layout, when tab positions are known.
        int selectedPos = binding.tabbar.getSelectedTabPosition();
        if ( selectedPos != TabLayout.Tab.INVALID_POSITION) {
            TabLayout.Tab tab = binding.tabbar.getTabAt(selectedPos);
            if (tab != null) {
                binding.tabbar.post(() -> binding.tabbar.setScrollPosition(tab.getPosition(), 0, true));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on both pause and state save keeps the stored selection current whichever
        // callback runs.
        savePersistentState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePersistentState();
    }

    /**
     * Delegates to the adapter's active page and does nothing before the adapter exists or while
     * no page is active.
     */
    public void scrollToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();

        if (adapter == null || adapter.activeFragment == null) {
            return;
        }

        adapter.activeFragment.scrollToTop();
    }

    /**
     * False before an adapter or active page exists, so callers treat an unbuilt pager as not at
     * the top.
     */
    public boolean isScrolledToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();

        return adapter != null &&
                adapter.activeFragment != null &&
                adapter.activeFragment.getScrollYPosition() == 0;
    }

    /**
     * Out-of-range indices are ignored, e.g. with 3 pages index 3 or -1 does nothing; valid moves
     * scroll smoothly.
     */
    public void goToPage(int pageIndex) {
        PagerAdapter adapter = binding.viewpager.getAdapter();
        if (adapter == null || adapter.getCount() <= pageIndex || pageIndex < 0) {
            return;
        }

        binding.viewpager.setCurrentItem(pageIndex, true);
    }

    /**
     * A method to store the user selected filter group in the SharedPreferences
     *
     * @param timelineGroup timeline group the filter belongs to
     * @param filterGroup filter group
     */
    public static void setActiveFilterForGroup(String timelineGroup, String filterGroup) {
        // apply writes asynchronously, so the value may not yet be on disk when this returns.
        App.getSharedPreferences().edit()
                .putString(STATE_SELECTED_FILTER + "_" + timelineGroup, filterGroup)
                .apply();
    }

    /**
     * A method to store the user selected filter in the SharedPreferences
     */
    private void savePersistentState() {
        // An empty string is saved when no tab is selected.
        int activeTab = binding.tabbar.getSelectedTabPosition();
        String filterGroupSave = "";

        if (activeTab != TabLayout.Tab.INVALID_POSITION) {
            StorefrontPagerAdapter adapter =  (StorefrontPagerAdapter) binding.viewpager.getAdapter();
            filterGroupSave = adapter.getFilterGroup(activeTab);
        }
        setActiveFilterForGroup(timelineGroup, filterGroupSave);
    }

    /**
     * A method to restore the user selected filter from the SharedPreferences
     *
     */
    private void restorePersistentState() {
        SharedPreferences prefs = App.getSharedPreferences();
        // Null when nothing was saved for this timeline group.
        String restoredPrefs = prefs.getString(STATE_SELECTED_FILTER + "_" + timelineGroup, null);

        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();

        int restoredIndex = adapter.indexOfFilterGroup(restoredPrefs);

        // getTabAt gives null for an index outside the tab range, and then the selection is left
        // unchanged.
        final TabLayout.Tab tab = binding.tabbar.getTabAt(restoredIndex);

        if (tab != null) {
            // we need to do the restoration without analytics event firing.
            selectTabWithoutAnalyticsEvent(tab);
            final TabLayout tabLayout = binding.tabbar;

            // Posted so the tab strip scrolls to the restored tab after layout.
            binding.tabbar.post(() -> tabLayout.setScrollPosition(tab.getPosition(), 0, true));
        }
    }


    /* *************** Feed display logic ************************* */

    private void showFeedError(String message) {
        // The retry tap starts a catalog update only when the device is connected; offline, the
        // tap does nothing and the error stays.
        showError(StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                message,
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry),
                v -> {
                    if (App.getDevice().isConnected())
                        App.getCatalogFeed().update();
                });
    }

    /**
     * Empty title or description are hidden with INVISIBLE rather than GONE, so the error layout
     * keeps its spacing; the retry button shows only with both text and a listener.
     */
    private void showError(String title, String description, String buttonText, View.OnClickListener clickListener) {
        LoadingErrorViewHelper viewHolder = new LoadingErrorViewHelper(binding.storefrontgroupError);

        viewHolder.title.setTextColor(App.getTheme().getTimeline_error_intro_text_colour());
        viewHolder.message.setTextColor(App.getTheme().getTimeline_error_description_text_colour());
        viewHolder.retryButton.setTextColor(App.getTheme().getTimeline_error_retry_button_tint_colour());
        viewHolder.retryButton.setBackgroundTintList(ColorStateList.valueOf(App.getTheme().getTimeline_error_retry_button_background_colour()));

        viewHolder.title.setText(title);
        viewHolder.title.setVisibility(TextUtils.isEmpty(title) ? View.INVISIBLE : View.VISIBLE);
        viewHolder.message.setText(description);
        viewHolder.message.setVisibility(TextUtils.isEmpty(description) ? View.INVISIBLE : View.VISIBLE);
        if (TextUtils.isEmpty(buttonText) || clickListener == null) {
            viewHolder.retryButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.retryButton.setText(buttonText);
            viewHolder.retryButton.setOnClickListener(clickListener);
            viewHolder.retryButton.setVisibility(View.VISIBLE);
        }

        viewHolder.fadeIn();

        // The loading mask is hidden once the error starts fading in, so both are never shown at
        // once.
        binding.loadingMask.setVisibility(View.GONE);
    }


    /* *************** filter pager logic ************************* */

    /**
     * Configures the pager and adapters
     */
    private void configureStorefrontPager() {
        // The adapter shares the visibleFilterGroups list, so page positions line up with the tab
        // positions built in configureTabBar.
        StorefrontPagerAdapter adapter = new StorefrontPagerAdapter(getChildFragmentManager(), this, visibleFilterGroups);

        // Keeps one page on each side of the current one alive.
        binding.viewpager.setOffscreenPageLimit(1);
        binding.viewpager.setAdapter(adapter);

        // With a single page, swiping is turned off.
        if(visibleFilterGroups.size() == 1) {
            binding.viewpager.setScrollingEnabled(false);
        }

        // events issued when current page updates, to keep the tab and pager in sync.
        binding.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe changes the page first, so the matching tab is selected here without
                // analytics; the position check stops a loop when a tab tap already moved the
                // pager.
                applyStorefrontTheme(visibleFilterGroups.get(position));
                if (binding.tabbar.getSelectedTabPosition() != position) {
                    selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void configureTabBar() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        int tabCount = adapter.getCount();

        // update the tabs with the new text.
        binding.tabbar.removeAllTabs();

        for (int i = 0; i < tabCount; i++)
        {
            // Each tab gets a single-line, end-ellipsised TextView as its custom view, which
            // updateTab and the analytics title read back.
            TabLayout.Tab tab = binding.tabbar.newTab();
            TextView view = new TextView(App.getContext());
            view.setText(adapter.getPageTitle(i));
            view.setMaxLines(1);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setGravity(4);


            tab.setCustomView(view);
            binding.tabbar.addTab(tab);
            // New tabs start with the unselected colours and font.
            updateTab(tab, false);
        }

        // With several tabs the tab bar shows and the action bar loses its elevation so both read
        // as one surface; with one tab the bar hides and the standard toolbar elevation returns.
        if (tabCount > 1) {
            applyStorefrontTheme(visibleFilterGroups.get(0));
            binding.tabbar.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0.0f);
        } else {
            applyStorefrontTheme(null);
            binding.tabbar.setVisibility(View.GONE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        // Removing before adding stops repeated configuration from registering the listener twice.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void applyStorefrontTheme(String filterGroupName) {
        if (this.theme == null) {
            return;
        }

        int tintColour;
        int backgroundColour;
        String toolbarLogo;

        // Storefront-level toolbar values are the defaults, replaced by the filter group's own
        // values when the group has a theme entry.
        tintColour = this.theme.toolbar_tint_colour;
        backgroundColour = this.theme.toolbar_background_colour;
        toolbarLogo = this.theme.toolbar_logo_image;

        final BoltTheme.Storefront.FilterGroup filterGroup = this.theme.filtergroups.get(filterGroupName);
        if (filterGroup != null) {
            final AnimatorSet animationSet = new AnimatorSet();

            // Animates tab indicator and background from the previous group's colours to this
            // group's, then stores the new colours as the next start values.
            Animator tintColourAnim = ObjectAnimator.ofArgb(binding.tabbar, "selectedTabIndicatorColor", previousTabTintColour, filterGroup.tint_colour);
            Animator backgroundColourAnim = ObjectAnimator.ofArgb(binding.tabbar, "backgroundColor", previousTabBackground, filterGroup.background_colour);
            animationSet.play(tintColourAnim).with(backgroundColourAnim);
            animationSet.start();

            previousTabTintColour = filterGroup.tint_colour;
            previousTabBackground = filterGroup.background_colour;

            tintColour = filterGroup.toolbar_tint_colour;
            backgroundColour = filterGroup.toolbar_background_colour;
            toolbarLogo = filterGroup.toolbar_logo_image;
        }

        // If we're shown inside a TabContainerActivity, update its toolbar appearance too.
        FragmentActivity host = getActivity();
        // Only a TabContainerActivity host gets its toolbar colours and logo updated; the logo URL
        // is taken from the source set, or null when no logo is configured.
        if (host instanceof TabContainerActivity) {
            TabContainerActivity tabHost = (TabContainerActivity) host;
            tabHost.updateToolbarAppearance(null, null,
                    tintColour, backgroundColour);

            tabHost.applyDynamicActionBar("",
                    !TextUtils.isEmpty(toolbarLogo) ? BitmapUtils.sourceImageFromSourceSet(toolbarLogo).url : null);
        }
    }

    /*  ******************* Tab logic ************************** */

    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // selectTab styles the tab and moves the pager before the tapped title is sent to
            // analytics.
            selectTab(tab);

            TextView customView = (TextView) tab.getCustomView();

            String filterGroupTitle = customView != null ? (String) customView.getText() : null;

            App.getAnalytics().trackStorefrontFilterTapped(filterGroupTitle);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Restyles the tab that lost selection with the unselected colours and font.
            updateTab(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab again scrolls its page back to the top.
            scrollToTop();
        }
    };

    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab) {
        // Detach the listener while selecting so no analytics event fires.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);

        // With the listener detached onTabUnselected will not run, so the current tab is restyled
        // as unselected here.
        int currentTabIndex = binding.tabbar.getSelectedTabPosition();
        if (currentTabIndex != TabLayout.Tab.INVALID_POSITION) {
            final TabLayout.Tab current = binding.tabbar.getTabAt(currentTabIndex);
            updateTab(current, false);
        }

        TabLayout.Tab selectedTab = tab;
        selectedTab.select();
        // select only changes the tab strip; selectTab also styles the tab and moves the pager.
        selectTab(selectedTab);

        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    private void selectTab(final TabLayout.Tab tab) {
        updateTab(tab, true);
        // Moving the pager fires onPageSelected, which applies the group theme; the tab is already
        // selected, so no tab is reselected there.
        binding.viewpager.setCurrentItem(tab.getPosition());
    }

    private void updateTab(TabLayout.Tab tab, boolean selected) {
        // The tab position indexes visibleFilterGroups, so styling needs a theme and a tab that
        // belongs to the bar.
        if (this.theme == null || tab.getPosition() == TabLayout.Tab.INVALID_POSITION)
            return;

        String filterGroupName = visibleFilterGroups.get(tab.getPosition());
        final BoltTheme.Storefront.FilterGroup filterGroup = this.theme.filtergroups.get(filterGroupName);
        if (filterGroup == null)
            return;

        Drawable drawable = tab.getIcon();

        if (drawable != null) {
            // The old filter is cleared before the selected or unselected font colour is applied
            // to the icon.
            drawable.clearColorFilter();
            drawable.setColorFilter(selected ? filterGroup.selected_font_colour : filterGroup.font_colour,
                    PorterDuff.Mode.SRC_ATOP);
        }

        TextView textView = tab.getCustomView() != null ? (TextView) tab.getCustomView() : null;

        if (textView != null) {
            textView.setTypeface(selected ? this.theme.filterpicker_selected_font : this.theme.filterpicker_font);
            textView.setTextColor(selected ? filterGroup.selected_font_colour: filterGroup.font_colour);
        }
    }


    /* *************** api ********************** */

    public void setOnCreateViewListener(Runnable listener) {
        this.onCreateViewListener = listener;
    }

    /**
     * For timeline group "news", group_by "section" and group "sport" this gives {timeline_groups:
     * news, section: sport}; the same map decides visibility and is passed to each page.
     */
    private Map<String,String> filterForGroup(String group)
    {
        Map<String,String> filter = new HashMap<>();

        if (this.timelineGroup != null)
            filter.put("timeline_groups", this.timelineGroup);
        if (this.filterGroupKey != null)
            filter.put(this.filterGroupKey, group);

        return filter;
    }

    /**
     * Creates the storefront fragment for the given filter group.
     */
    public StorefrontFragment fragmentForGroup(String group) {
        // The page receives the same filter used to decide the group's visibility, plus the full
        // params.
        return StorefrontFragment.create(this.timelineGroup, group, filterForGroup(group), this.params);
    }

    public String titleForGroup(String group) {
        // Looks up a named string such as "storefront_main_filter_sport" for key "main" and group
        // "sport"; the fallback group gives "..._filter_ALL".
        return StringUtils.getNamedLocalisableString("storefront_" + key + "_filter_" + group);
    }
}
