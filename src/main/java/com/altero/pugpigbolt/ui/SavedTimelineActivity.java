/*
 * Hosts the saved-items timeline for one tab. It reads the tab name and settings key from the
 * intent and themes the toolbar, status bar and up icon. It adds a SavedTimelineFragment to the
 * container either immediately, if the app is already ready, or when the AppIsReady broadcast
 * arrives. A mini audio player is also placed in the layout.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBinding;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;

public class SavedTimelineActivity extends GooglePlayServicesUpdateBaseActivity {
	private String tabName;
	private String settingsName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivitySavedTimelineBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_saved_timeline);
		binding.setTheme(App.getTheme());
		setSupportActionBar(binding.toolbar);

		ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSaved_toolbar_backgroundColour());

		tabName = getIntent().getStringExtra("TAB_NAME");
		settingsName = getIntent().getStringExtra("SETTINGS_KEY");

		if (App.isReady()) {
			setupWhenAppIsReady();
		}
		else {
			// Defer the timeline setup until the app signals it is ready
			HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> handlers = new HashMap<>();
			// The Bundle that arrives with the broadcast is ignored; only the signal matters.
			handlers.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
				@Override
				public void run(Bundle arg) {
					setupWhenAppIsReady();
				}
			});

			AppBroadcastReceiver.register(this, handlers);
		}

		getSupportActionBar().setTitle(StringUtils.getLocalisableString(R.string.screen_title_saved));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSaved_toolbar_tintColour()));

		PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());
	}

	private void setupWhenAppIsReady() {
		// Returns early if a fragment already sits in the container, for example one the fragment
		// manager restored after recreation, so the setup never stacks a second timeline.
		if (getSupportFragmentManager().findFragmentById(R.id.timeline_container) != null) {
			return;
		}
		// commitNow adds the fragment synchronously, so the container check above already sees it
		// on any later call.
		getSupportFragmentManager().beginTransaction()
			.add(R.id.timeline_container, SavedTimelineFragment.create(tabName, settingsName))
			.commitNow();
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation behaves exactly like Back.
		onBackPressed();
		return true;
	}
}
