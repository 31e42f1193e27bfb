/*
 * Pages through the help screens from the config, keeping only those whose conditions include the
 * current subscriber status. After each auth change the list is filtered again and the pager
 * returns to the first page. If no screen matches, the activity records onboarding as shown and
 * finishes. Skipping, or pressing next on the last page, also writes that flag to UserDefaults,
 * where hasShownOnboarding reads it.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.ui.fragment.FeedSelectFragment;
import com.altero.pugpigbolt.ui.fragment.OnboardingFragment;

import java.util.ArrayList;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Request code used when this activity is started for a result; the value is as shown.
     */
    public static final int RESULTCODE = 4352;

    private ActivityOnboardingBinding binding = null;

    /**
     * Reads the flag that markShown writes.
     */
    static boolean hasShownOnboarding() {
        UserDefaults defaults = new UserDefaults();
        return defaults.boolForKey(SHOWN_KEY);
    }

    /**
     * Keeps the config order and includes a screen only when its conditions list contains the
     * given state. If nothing matches, the list is empty.
     */
    static ArrayList<BoltConfig.HelpScreen> filteredHelpScreens(Auth.VagueAuthState authState) {
        ArrayList<BoltConfig.HelpScreen> screens = new ArrayList<>();
        for (BoltConfig.HelpScreen screen : App.getConfig().helpScreens) {
            if (screen.conditions.contains(authState)) {
                screens.add(screen);
            }
        }
        return screens;
    }
    
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_onboarding);

        // Connect up the pager to the fragments for each page
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        binding.onboardingpager.setAdapter(pagerAdapter);
        // The tab layout builds one tab per adapter page and moves with the pager, which gives the
        // page dots.
        binding.tabDots.setupWithViewPager(binding.onboardingpager);
        // Order matters in the colour state list: the selected state is listed first, and the
        // empty state set after it matches every other tab.
        binding.tabDots.setTabIconTint(new ColorStateList(new int[][]{new int[]{ android.R.attr.state_selected }, new int[0]}, new int[]{App.getTheme().getHelp_screen_page_indicator_selected_colour(), App.getTheme().getHelp_screen_page_indicator_tint_colour()}));

        // The first bind can finish the activity at once if no screen applies.
        bindMatchingScreens();
        // The listener is keyed by this activity's hashCode and removed in onDestroy.
        App.getAuth().addOnAuthChanged(this.hashCode(), authState -> {
            bindMatchingScreens();

            // Return to the first page immediately
            binding.onboardingpager.setCurrentItem(0);
        });
    }

    private void bindMatchingScreens() {
        ArrayList<BoltConfig.HelpScreen> helpScreens = filteredHelpScreens(App.getAuth().subscriberStatus());
        if (!helpScreens.isEmpty()) {
            PagerAdapter pagerAdapter = (PagerAdapter)binding.onboardingpager.getAdapter();
            pagerAdapter.setHelpScreens(helpScreens);

            // If more than a page is present, display the page dots
            binding.tabDots.setVisibility(pagerAdapter.getCount() <= 1 ? View.GONE : View.VISIBLE);
            // Tabs are rebuilt after the adapter changes, so their icons are set again on every
            // bind, with a drawable fetched for each tab.
            for (int i = 0; i < binding.tabDots.getTabCount(); i++) {
                final Drawable dots = ResourcesCompat.getDrawable(getResources(), R.drawable.pagedots, getTheme());
                binding.tabDots.getTabAt(i).setIcon(dots);
            }
        } else {
            // No screens apply to the current auth state, so mark onboarding as shown and close it
            markShown();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        App.getAuth().removeOnAuthChanged(this.hashCode());

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the first page back leaves the activity; on any later page it moves back one page.
        if (binding.onboardingpager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            binding.onboardingpager.setCurrentItem(binding.onboardingpager.getCurrentItem() - 1);
        }
    }

    // Page navigation

    public void onPageSkip(final String name) {
        // Skipping from any page ends onboarding and marks it shown.
        App.getAnalytics().trackOnboardingSkipped(name);

        markShown();
        finish();
    }

    public void onPageNext(final String name) {
        int current = binding.onboardingpager.getCurrentItem();
        // With three pages the last index is 2, so next on page 2 completes onboarding and any
        // earlier page advances by one.
        if (current == binding.onboardingpager.getAdapter().getCount() - 1) {

            App.getAnalytics().trackOnboardingCompleted(name);

            markShown();
            finish();
        } else {
            binding.onboardingpager.setCurrentItem(current + 1);
        }
    }

    private void markShown() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, SHOWN_KEY);
        // synchronize writes the flag to storage, so it survives restarts.
        defaults.synchronize();
    }

    // Pager adapter showing the individual onboarding screens

    public static class PagerAdapter extends FragmentStatePagerAdapter {

        PagerAdapter(FragmentManager fm) {
            // Only the visible page's fragment is moved to the resumed state.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public ArrayList<BoltConfig.HelpScreen> getHelpScreens() {
            return helpScreens;
        }

        public void setHelpScreens(ArrayList<BoltConfig.HelpScreen> helpScreens) {
            this.helpScreens = helpScreens;

            // Reset element count in one call, so things like page dots are then dynamically populated
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int i) {
            BoltConfig.HelpScreen helpScreen = helpScreens.get(i);
            Fragment fragment = null;
            switch (helpScreen.type) {
                case help_screen:
                {
                    fragment = new OnboardingFragment();
                    Bundle args = new Bundle();
                    args.putString("NAME", helpScreen.name);
                    // For example, with three screens the page at i = 2 is told it is the last
                    // one.
                    args.putBoolean("IS_LAST_SCREEN", i == getCount() - 1);
                    // Navigation controls are shown only when there is more than one page.
                    args.putBoolean("IS_NAVIGATION_VISIBLE", getCount() <= 1 ? false : true);
                    fragment.setArguments(args);
                    break;
                }
                case timeline_select:
                    fragment = FeedSelectFragment.create(helpScreen.name);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return getHelpScreens().size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Resets in page content when the underlying help screens are refreshed
            return POSITION_NONE;
        }

        /**
         * Starts empty, so getCount is 0 until setHelpScreens is called.
         */
        private ArrayList<BoltConfig.HelpScreen> helpScreens = new ArrayList<>();
    }

    // Constants

    private static final String SHOWN_KEY = "BoltShownOnboarding";
}
