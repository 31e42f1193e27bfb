/*
 * Shows one onboarding screen of selectable feed buttons for a named timeline set from the app
 * config; create passes the set name as an argument. onCreateView looks the set up, finishing the
 * activity if it is missing, and sets localised title, summary and confirm texts from keys built
 * from the set name. It then adds one outlined button per option, preselected from the set's
 * current selection. Each click rebuilds selectedSet from the buttons' selected states under
 * single or multiple selection. onPause writes the selection back and syncs the user with feeds
 * only when it changed.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashSet;
import java.util.Locale;

/**
 * Select a feed from a subset of all possible feeds.
 */

public class FeedSelectFragment extends Fragment {
    /**
     * Argument key holding the timeline set name that create stores and onCreateView reads.
     */
    private static final String PARAM_SET = "FeedSelectFragment.PARAM_SET";
    private BoltConfig.TimelineSet timelineSet = null;
    /**
     * Working copy of the chosen feed ids: empty at first, replaced in onCreateView by a copy of
     * the set's selection, and compared with the set in onPause.
     */
    private HashSet<String> selectedSet = new HashSet<>();

    public static Fragment create(String set) {
        FeedSelectFragment fragment = new FeedSelectFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SET, set);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle arguments = getArguments();
        String setName = arguments != null ? arguments.getString(PARAM_SET) : null;
        timelineSet = App.getConfig().timelineSets.get(setName);
        // The view is still built after finish; the option branch below checks timelineSet, so no
        // buttons are added.
        if (timelineSet == null && activity != null) {
            activity.finish();
        }

        FragmentFeedSelectBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_feed_select, container, false);
        BoltTheme theme = App.getTheme();
        binding.setTheme(theme);
        binding.getRoot().setBackgroundColor(theme.getTimeline_set_backgroundColour());
        // Keys embed the set name, so set "topics" reads "timeline_set_topics_title"; Locale.US
        // keeps the formatting independent of the device locale.
        binding.title.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_title", setName)));
        binding.summary.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_subtitle", setName)));
        binding.confirmButton.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_confirm", setName)));

        if (activity != null) {
            // Confirm advances the onboarding flow with this set name, or finishes any other host
            // activity.
            binding.confirmButton.setOnClickListener(v -> {
                if (activity instanceof OnboardingActivity) {
                    ((OnboardingActivity)activity).onPageNext(setName);
                } else {
                    activity.finish();
                }
            });
        }

        Context context = getContext();
        if (context != null) {
            if (timelineSet != null) {
                int verticalPadding = Display.pixelToDp(10);
                int horizontalPadding = Display.pixelToDp(15);
                // Index 0 matches the not-selected state and index 1 the selected state; every
                // colour array below follows that order.
                int[][] states = new int[][] {
                        new int[] { -android.R.attr.state_selected },
                        new int[] { android.R.attr.state_selected}
                };
                int[] backgroundColours = new int[] {
                    theme.getTimeline_set_option_button_backgroundColour(),
                    theme.getTimeline_set_option_button_selected_backgroundColour()
                };
                int[] fontColours = new int[] {
                        theme.getTimeline_set_option_button_font_colour(),
                        theme.getTimeline_set_option_button_selected_font_colour()
                };
                int[] buttonBorders = new int[] {
                        theme.getTimeline_set_option_button_border_colour(),
                        theme.getTimeline_set_option_button_selected_border_colour()
                };

                // A copy, so clicks leave the set unchanged until onPause compares and writes it
                // back.
                selectedSet = new HashSet<>(timelineSet.getSelected());

                // Make the option container at least as tall as the scroll view
                binding.optionScroll.post(() -> {
                    binding.optionContainer.setMinimumHeight(binding.optionScroll.getHeight());
                });

                for (String feedId : timelineSet.options) {
                    MaterialButton button = new MaterialButton(new ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light), null, R.attr.materialButtonOutlinedStyle);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, verticalPadding, 0, verticalPadding);

                    button.setLayoutParams(params);
                    button.setAllCaps(false);
                    button.setPadding(0, horizontalPadding, 0, horizontalPadding);
                    // The tag carries the feed id that the click handler reads back into
                    // selectedSet.
                    button.setTag(feedId);
                    button.setText(StringUtils.getNamedLocalisableString(String.format(Locale.US, "timeline_set_%s_option_%s", setName, feedId)));
                    button.setTypeface(theme.getTimeline_set_option_button_font());
                    button.setTextColor(new ColorStateList(states, fontColours));
                    button.setBackgroundTintList(new ColorStateList(states, backgroundColours));
                    button.setStrokeColor(new ColorStateList(states, buttonBorders));
                    button.setStrokeColor(ColorStateList.valueOf(theme.getTimeline_set_option_button_border_colour()));

                    // Every sibling's state is recomputed and selectedSet is rebuilt from the
                    // results. In single mode only the clicked button ends up selected. Otherwise
                    // the expression evaluates as (clicked) != wasSelected: the clicked button
                    // toggles and every other button keeps its state.
                    button.setOnClickListener(buttonView -> {
                        onOptionSelected((String)buttonView.getTag());
                        selectedSet.clear();

                        LinearLayout parentLayout = (LinearLayout)buttonView.getParent();
                        // Treats every child of the option container as an option button with a
                        // string tag.
                        for (int index = 0 ; index < parentLayout.getChildCount() ; index++) {
                            View child = parentLayout.getChildAt(index);
                            boolean isSelected = timelineSet.selectionType == BoltConfig.TimelineSet.SelectionType.single ? buttonView == child : buttonView == child != child.isSelected();
                            child.setSelected(isSelected);
                            if (isSelected) {
                                selectedSet.add((String)child.getTag());
                            }
                        }
                    });

                    // The initial selected state comes from the copied selection, so reopening the
                    // screen shows earlier choices.
                    button.setSelected(selectedSet.contains(feedId));
                    binding.optionContainer.addView(button);
                }
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(getActivity(), "OnboardingTimelineSets", null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes back and triggers a feed sync only when the selection differs from the set's
        // stored selection.
        if (timelineSet != null && !selectedSet.equals(timelineSet.getSelected())) {
            timelineSet.setSelected(selectedSet);
            App.getCatalogFeed().syncUserWithFeeds();
        }
    }

    /**
     * Sends the clicked option's feed id to analytics on every click, whether it was selected or
     * deselected.
     */
    private void onOptionSelected(String option) {
        App.getAnalytics().trackTimelineSetChosen(option);
    }
}
