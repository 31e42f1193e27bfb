/*
 * Shows one settings page in a web view inside a themed activity with an empty toolbar title. The
 * page URL comes from the intent data, and the settings key and tab name come from extras. The key
 * names the web view configuration and, together with the tab, the analytics screen path. Links
 * the page follows after its first load are offered to WebViewHelperClient.launchUrl and are
 * tracked as external opens when that handles them.
 */
package com.altero.pugpigbolt.ui;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBinding;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class SettingsContentActivity extends GooglePlayServicesUpdateBaseActivity {
	private ActivitySettingsContentBinding binding = null;
	private String tabName;
	private String settingsKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup and theme main UI
		binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_content);
		binding.setTheme(App.getTheme());
		setSupportActionBar(binding.toolbar);

		ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));

		// Webview
		String urlString = null;
		Uri uri = getIntent().getData();
		settingsKey = getIntent().getStringExtra("SETTINGS_KEY");
		tabName = getIntent().getStringExtra("TAB_NAME");
		// A missing or empty key becomes "unknown", giving the web view configuration name
		// "settings_unknown".
		if (TextUtils.isEmpty(settingsKey)) {
			settingsKey = "unknown";
		}
		// Without intent data no URL is loaded and the web view is left unconfigured.
		if (uri != null) {
			urlString = uri.toString();
			// JavaScript is enabled only for URLs that WebViewHelper.isBridgeSafeUrl accepts.
			boolean needsJavascript = WebViewHelper.isBridgeSafeUrl(urlString);
			WebViewHelper.configureWebView(this, binding.webview, "settings_" + settingsKey, needsJavascript);
			binding.webview.setWebViewClient(new WebViewHelperClient() {
				@Override
				public boolean onWebViewUrlLoading(WebView webView, String url) {
					boolean isHandled = super.onWebViewUrlLoading(webView, url);

					// Only handle non-initial loading events
					if (!isHandled && (webView.getOriginalUrl()!= null)) {
						isHandled = WebViewHelperClient.launchUrl(SettingsContentActivity.this, webView, url);

						if (isHandled) {
							App.getAnalytics().trackExternalLinkOpened(url, "Settings", null, null);
							App.getLog().i("Settings external open %s", url);
						}
					}
					return isHandled;
				}
			});
			// Config query parameters are added only to this initial URL; links followed later are
			// not rewritten here.
			binding.webview.loadUrl(WebViewHelper.injectConfigQueryParamsForUrl(urlString));
		}

		// Audio player
		PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		String sanitizedTabName = TextUtils.isEmpty(tabName) ? "UNKNOWN" : tabName;
		String sanitizedSettingsKey = TextUtils.isEmpty(settingsKey) ? "UNKNOWN" : settingsKey;

		// For example, tab "News" with key "about" reports "/t/News/about", and an empty tab gives
		// "/t/UNKNOWN/about"; Locale.US keeps the formatting independent of the device locale.
		App.getAnalytics().setScreen(this, String.format(Locale.US, "/t/%s/%s", sanitizedTabName, sanitizedSettingsKey), null, null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up navigation behaves exactly like Back.
		onBackPressed();
		return true;
	}
}
