/*
 * Base for settings sub-screens. It inflates a shared layout with a toolbar and a mini audio
 * player, and themes the status bar, toolbar title and up icon. The title comes from
 * getToolbarTitle, which subclasses override and which defaults to empty. The toolbar's home
 * button is handled as Back.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ThemeUtils;

public class SubSettingActivity extends AppCompatActivity {
	protected ActivitySubSettingBinding binding = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
		binding.setTheme(App.getTheme());
		setSupportActionBar(binding.toolbar);

		ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

		ActionBar supportActionBar = getSupportActionBar();
		// The title and up button are set only when an action bar exists; the navigation icon tint
		// below is applied either way.
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);

			// Default behaviour is to display title using property
			String title = getToolbarTitle();
			// getToolbarTitle is called from onCreate, so an override must not rely on state its
			// subclass sets after super.onCreate returns.
			supportActionBar.setTitle(BoltTheme.styledStringWithFont(title, App.getTheme().getSettings_toolbar_titleFont()));
		}
		binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));

		PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home (up arrow) item acts as Back; any other item goes to the default handling.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected String getToolbarTitle() {
		return "";
	}
}
