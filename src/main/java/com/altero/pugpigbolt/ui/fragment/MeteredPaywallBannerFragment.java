package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Banner above a protected story that the metered paywall has let the reader open: it says how
 * many free stories are left, and a tap opens the paywall's sign-in and subscription options.
 */
public class MeteredPaywallBannerFragment extends Fragment {

    private Story story;
    private int remaining;

    /**
     * The empty constructor lets the system recreate the fragment; a recreated banner has no story
     * and does nothing when tapped.
     */
    public MeteredPaywallBannerFragment() {
    }

    /**
     * remaining is the number of free stories left; it sets the banner's wording and is sent with
     * the shown event.
     */
    public MeteredPaywallBannerFragment(Story story, int remaining) {
        this.story = story;
        this.remaining = remaining;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        FragmentMeteredPaywallBannerBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_metered_paywall_banner, parent, false);
        binding.setTheme(App.getTheme());

        // Named bundle strings paywall_banner_description_one / _other, with the count as %d
        binding.paywallBannerDescription.setText(StringUtils.getNamedLocalisableQuantityString("paywall_banner_description", remaining));
        binding.paywallBannerCta.setText(StringUtils.getNamedLocalisableString("paywall_banner_cta"));

        binding.getRoot().setOnClickListener(view -> {
            // A recreated banner has no story, and a detached fragment has no activity to start
            // the paywall from; either way the tap is ignored.
            if (story != null && getActivity() != null) {
                App.getAnalytics().trackMeterDisplayTapped(story);
                PaywallActivity.start(getActivity(), story);
            }
        });

        // Tracked once per banner, not again when the view is recreated from saved state.
        if (savedInstanceState == null) {
            // A banner built with the empty constructor reports a null story and a remaining count
            // of 0.
            App.getAnalytics().trackMeteredDisplayShown(story, remaining);
        }

        return binding.getRoot();
    }
}
