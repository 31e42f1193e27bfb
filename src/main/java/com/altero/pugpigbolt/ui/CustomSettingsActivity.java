/*
 * Every control writes straight through to App or the log when it changes, with no save step. The
 * log level spinner lists Log.LogLevel.values() in declared order, so a level's ordinal is its
 * spinner position in both directions. Clearing the cache deletes the bolt_cache directory when
 * App returns one. Forcing a crash throws from a click handler on the main thread.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.io.File;

/**
 * Internal settings for testing, reached by tapping the version row five times: configuration
 * mode, the log level, clearing the download cache and forcing a crash.
 */
public class CustomSettingsActivity extends AppCompatActivity {
    private ActivityCustomSettingsBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_custom_settings);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);
        ThemeUtils.themeStatusBar(getWindow(), theme.getSettings_toolbar_backgroundColour());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(BoltTheme.styledStringWithFont(getString(R.string.custom_settings_title), theme.getSettings_toolbar_titleFont()));
        // Re-tints the up arrow that setDisplayHomeAsUpEnabled put in place, so it matches the
        // settings toolbar.
        binding.toolbar.setNavigationIcon(theme.getTintedDrawable(binding.toolbar.getNavigationIcon(), theme.getSettings_toolbar_tintColour()));

        // The checked state is set before the listener is attached, so setting the initial value
        // does not call setConfigurationModeActive.
        binding.configurationMode.setChecked(App.isConfigurationModeActive());
        binding.configurationMode.setOnCheckedChangeListener((button, isChecked) -> App.setConfigurationModeActive(isChecked));

        Log.LogLevel[] levels = Log.LogLevel.values();
        binding.logLevelSelection.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, levels));
        // The spinner may report this initial selection to the listener, which only writes the
        // same level back.
        binding.logLevelSelection.setSelection(App.getLog().getUserLogLevel().ordinal());
        binding.logLevelSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                App.getLog().setUserLogLevel(levels[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        binding.clearCache.setOnClickListener(v -> {
            // App.getCacheFile may give null; then nothing is deleted, but the message is still
            // logged.
            File cacheDirectory = App.getCacheFile("/bolt_cache/");
            if (cacheDirectory != null) {
                FileUtils.removeItemAtPath(cacheDirectory);
            }
            App.getLog().w("Download cache cleared");
        });

        binding.forceCrash.setOnClickListener(v -> {
            // The exception is not caught, so it ends the app's process.
            throw new RuntimeException("Crash forced from the internal settings");
        });

        PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like back.
        onBackPressed();
        return true;
    }
}
