/*
 * Inflates the data-bound audio player layout and themes it from the app theme. The status bar
 * takes the toolbar's background colour so the two read as one band. The back arrow is AppCompat's
 * own drawable tinted with the player's toolbar tint colour. Only on a fresh start does it place a
 * new AudioPlayerFragment into the container view.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;
import com.altero.pugpigbolt.util.ThemeUtils;

/**
 * Hosts the full-screen audio player under a themed toolbar whose back arrow closes it.
 */
public class AudioPlayerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityAudioPlayerBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
		binding.setTheme(App.getTheme());

		ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getAudioplayer_toolbar_backgroundColour());

		// AppCompat's stock back arrow is tinted here because the layout does not set a navigation
		// icon for this toolbar.
		binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(
				AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material),
				App.getTheme().getAudioplayer_toolbar_tintColour()));
		binding.toolbar.setNavigationOnClickListener(v -> finish());

		// On a restore the fragment manager has already put the player back.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.containerView, new AudioPlayerFragment())
				.commit();
		}
	}
}
