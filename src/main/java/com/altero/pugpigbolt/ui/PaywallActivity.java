/*
 * Shows a paywall for one story in a full-screen activity. start turns the story into a string
 * extra and launches with a scene-transition animation, and onCreate rebuilds the Story from that
 * extra. The paywall fragment is created only once the enter animation completes, and it slides in
 * from the bottom. closeActivity slides the fragment out and finishes when that exit transition
 * ends or is cancelled; if no fragment is shown, it finishes at once.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;

public class PaywallActivity extends AppCompatActivity {
	public final static String STORY_JSON = "STORY_JSON";

	private Fragment paywallFragment = null; // paywall fragment already initialised
	private boolean hasTrackedDisplay; // analytics: paywall displayed tracked
	private Story story = null;

	/**
	 * The story travels as its toString form, which onCreate hands back to the Story constructor;
	 * the options bundle asks for a scene-transition animation on launch.
	 */
	public static void start(Activity activity, Story story) {
		Intent intent = new Intent(activity, PaywallActivity.class);
		intent.putExtra(STORY_JSON, story.toString());
		Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(activity).toBundle();
		activity.startActivity(intent, bundle);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_paywall);
		// Load properties: story (from JSON)
		Bundle extras = getIntent().getExtras();
		// With no extras at all, story stays null and that null is what getPaywallManager and
		// analytics receive; with extras but no STORY_JSON key, getString yields null and that
		// null reaches the Story constructor.
		if (extras != null) {
			String storyJson = extras.getString(STORY_JSON);
			story = new Story(storyJson);
		}
	}

	@Override
	public void onEnterAnimationComplete() {
		super.onEnterAnimationComplete();
		// The null check stops a repeated enter-animation callback from replacing the paywall with
		// a second fragment.
		if (paywallFragment == null) {
			initPaywallFragment();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 as the enter animation and a fade as the exit replaces the default close
		// animation with a plain fade-out.
		overridePendingTransition(0, R.anim.abc_fade_out);
	}

	protected void initPaywallFragment() {
		paywallFragment = App.getPaywallManager().getFragment(story);
		paywallFragment.setEnterTransition(new Slide(Gravity.BOTTOM));
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.paywall_container, paywallFragment)
			.commit();

		// The flag records the display event at most once per activity instance, even if
		// initPaywallFragment runs again.
		if (!hasTrackedDisplay) {
			App.getAnalytics().trackPaywallDisplayed(story);
			hasTrackedDisplay = true;
		}
	}

	public void closeActivity() {
		// finish is deferred to the exit transition's listener so the slide-down can play; both
		// end and cancel call finish, so an interrupted animation still closes the activity.
		if (paywallFragment != null) {
			Slide exitTransition = new Slide(Gravity.BOTTOM);
			exitTransition.addListener(new Transition.TransitionListener() {
				@Override
				public void onTransitionStart(Transition transition) {
				}

				@Override
				public void onTransitionEnd(Transition transition) {
					finish();
				}

				@Override
				public void onTransitionCancel(Transition transition) {
					finish();
				}

				@Override
				public void onTransitionPause(Transition transition) {
				}

				@Override
				public void onTransitionResume(Transition transition) {
				}
			});
			paywallFragment.setExitTransition(exitTransition);
			getSupportFragmentManager()
				.beginTransaction()
				.remove(paywallFragment)
				.commit();
			// Clearing the field makes a second closeActivity call take the else branch and finish
			// immediately instead of removing the fragment twice.
			paywallFragment = null;
		}
		else {
			finish();
		}
	}
}
