package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * Asks the reader whether analytics tracking may be on. Started by the launcher on first run
 * (which then requires an answer) and by the analytics tracking deep link.
 */
public class AnalyticsConsentActivity extends AppCompatActivity {
    /**
     * Intent extra: when true, back does not close the screen; only confirming does.
     */
    public static final String REQUIRE_RESPONSE = "REQUIRE_RESPONSE";

    /**
     * Preference key written only when a choice is confirmed; hasShown reads it.
     */
    private static final String HAS_SHOWN = "com.altero.pugpigbolt.analyticsConsentShown";

    private ActivityAnalyticsConsentBinding binding;

    /**
     * True once the reader has confirmed a choice on this screen.
     */
    public static boolean hasShown() {
        return new UserDefaults().boolForKey(HAS_SHOWN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_analytics_consent);
        binding.setTheme(theme);
        ThemeUtils.themeStatusBar(getWindow(), theme.getAnalytics_consent_background_colour());

        binding.analyticsConsentTitle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_title));
        binding.analyticsConsentBody.setText(StringUtils.getLocalisableString(R.string.analytics_consent_body));
        binding.trackingToggle.setText(StringUtils.getLocalisableString(R.string.analytics_consent_toggle));
        binding.trackingConfirm.setText(StringUtils.getLocalisableString(R.string.analytics_consent_confirm));

        // Starts from the current tracking state, so reopening through the deep link shows the
        // last choice.
        binding.trackingToggle.setChecked(App.getAnalytics().isEnabled());
        ThemeUtils.themeSwitch(binding.trackingToggle, theme.getAnalytics_consent_toggle_onTint(), null);

        binding.trackingConfirm.setOnClickListener(v -> {
            AnalyticsDispatcher analytics = App.getAnalytics();
            boolean enabled = binding.trackingToggle.isChecked();
            // The event only reaches providers while tracking is on, so an opt-in is enabled
            // before it is reported and an opt-out after.
            if (enabled) {
                analytics.setEnabled(true);
            }
            analytics.trackAnalyticsTrackingToggled(enabled);
            analytics.setEnabled(enabled);

            UserDefaults userDefaults = new UserDefaults();
            // Only confirming marks the screen as answered; leaving by back, where allowed, does
            // not.
            userDefaults.setBool(true, HAS_SHOWN);
            userDefaults.synchronize();

            // RESULT_OK tells the starter a choice was made; leaving by back keeps the default
            // RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // With REQUIRE_RESPONSE set, back is swallowed, so the first-run flow cannot go on without
        // a choice.
        if (!getIntent().getBooleanExtra(REQUIRE_RESPONSE, false)) {
            super.onBackPressed();
        }
    }
}
