/*
 * Builds one onboarding page from its arguments (help screen name, last-screen flag, navigation
 * flag) by looking the screen up in the app config and theme, then filling images, colours, fonts
 * and localised text, and wiring the action, next and skip buttons to the hosting
 * OnboardingActivity. When the screen has a video and a non-empty URL, a muted, looping HLS player
 * is created in onCreateView. onResume and onPause start and pause that player, and onDestroy
 * releases it. The analytics screen name is chosen in onCreateView and reported on each onResume,
 * so onCreateView must have run before the first resume.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Locale;

public class OnboardingFragment extends Fragment {

    /**
     * Argument key for a boolean; when true the skip button is hidden and the next button shows
     * the "finished" label instead of "next".
     */
    public static final String IS_LAST_SCREEN = "IS_LAST_SCREEN";
    // Key for the help screen name in the arguments bundle.
    public static final String NAME = "NAME";
    /**
     * Argument key for a boolean; when true the dots padding is kept as invisible space and the
     * button spacer is removed, and when false the padding is removed and the spacer shown.
     */
    public static final String IS_NAVIGATION_VISIBLE = "IS_NAVIGATION_VISIBLE";

    private FragmentOnboardingBinding binding;
    /**
     * Stays null when no screen name was passed, which is why only the named branch reads it.
     */
    private BoltConfig.HelpScreen helpScreen;
    private boolean isLastScreen;
    /**
     * Set in every path of onCreateView, falling back to "/Onboarding/unknown", so onResume always
     * has a value to report.
     */
    private String analyticsScreenName;
    /**
     * Null unless the screen has a video and its localised URL is non-empty; every later use
     * checks for null.
     */
    private ExoPlayer videoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding, container, false);
        BoltTheme theme = App.getTheme();

        // A missing arguments bundle is treated as no name and both flags false.
        String helpScreenName = getArguments() != null ? getArguments().getString(NAME) : null;
        isLastScreen = getArguments() != null && getArguments().getBoolean(IS_LAST_SCREEN);
        boolean isNavigationVisible = getArguments() != null && getArguments().getBoolean(IS_NAVIGATION_VISIBLE);
        binding.tabDotsPadding.setVisibility(isNavigationVisible ? View.INVISIBLE : View.GONE);
        binding.onboardingButtonspacer.setVisibility(isNavigationVisible ? View.GONE : View.VISIBLE);

        // With no name, only a warning and the fallback analytics name are set; images, theme,
        // text and click handlers keep their layout defaults, and updateButtons is not called
        // because it reads helpScreen.
        if (TextUtils.isEmpty(helpScreenName)) {
            App.getLog().w("Attempted to show missing help screen");
            analyticsScreenName = "/Onboarding/unknown";

        } else {

            helpScreen = App.getConfig().helpScreen(helpScreenName);

            if (helpScreen.hasVideo) {

                // The URL comes from a per-screen localisable key; for the name "intro" the key is
                // "help_screen_intro_video_url", and an empty result skips the video entirely.
                String videoURL = StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_video_url", helpScreenName));
                if (!TextUtils.isEmpty(videoURL)) {
                    // The player view is built in code with the application context, has its
                    // playback controls turned off, and fills the width of the video frame it is
                    // added to.
                    PlayerView playerView = new PlayerView(App.getContext());
                    playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    playerView.setUseController(false);
                    playerView.requestFocus();
                    binding.videoFrame.addView(playerView);

                    // Starts as soon as it is ready, is muted and repeats the single item, so the
                    // video behaves as a silent looping background.
                    videoPlayer = new ExoPlayer.Builder(App.getContext()).build();
                    videoPlayer.setPlayWhenReady(true);
                    videoPlayer.setVolume(0);
                    videoPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ONE);
                    videoPlayer.addListener(new Player.Listener() {
                        @Override
                        public void onPlayerError(PlaybackException error) {
                            App.getLog().d(error.toString());
                            destroyVideo();
                            binding.videoFrame.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                            if (isPlaying) binding.videoFrame.setVisibility(View.VISIBLE);
                        }
                    });

                    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(App.getContext());
                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(videoURL)).build();
                    // The URL is always loaded as an HLS stream; prepare starts loading, and
                    // playWhenReady set above makes it play when buffered.
                    HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    videoPlayer.setMediaSource(hlsMediaSource);
                    videoPlayer.prepare();

                    playerView.setPlayer(videoPlayer);
                }
            }
            // For the name "intro" this gives "/Onboarding/intro".
            analyticsScreenName = String.format(Locale.US, "/Onboarding/%s", helpScreenName);

            // Both image names are looked up in theme maps keyed by the screen name and loaded
            // from the active bundle.
            binding.onboardingBackgroundImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenBackgroundImages.get(helpScreenName)));
            binding.onboardingImage.setImageDrawable(BoltBundle.activeBundle.getImageDrawable(theme.help_screenImages.get(helpScreenName)));

            binding.onboardingImageContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Hide the image when it does not fit its container and the container
                    // is small compared to the fragment's view.
                    int parentHeight = getView() != null ? getView().getHeight() : Integer.MAX_VALUE;
                    // Example: container 100 px tall, image 120 px, fragment view 800 px gives 120
                    // >= 100 and 600 < 800, so the image is hidden; with a 150 px container, 900 <
                    // 800 fails and the image stays visible. Before the fragment has a view the
                    // parent height is Integer.MAX_VALUE, so only the first test decides.
                    boolean invisibleImage = binding.onboardingImage.getHeight() >= (bottom - top) &&
                            6 * (bottom - top) < parentHeight;
                    binding.onboardingImage.setVisibility(invisibleImage ? View.INVISIBLE : View.VISIBLE);
                }
            });

            // The per-screen theme supplies every colour and font used below, and its background
            // colour is applied to both the status bar and the page container.
            BoltTheme.HelpScreenTheme helpScreenTheme = theme.help_screen_theme.get(helpScreenName);
            ThemeUtils.themeStatusBar(getActivity().getWindow(), helpScreenTheme.help_screen_backgroundColour);

            binding.onboardingContainer.setBackgroundColor(helpScreenTheme.help_screen_backgroundColour);

            binding.onboardingTitle.setTextColor(helpScreenTheme.help_screen_title_font_colour);
            binding.onboardingTitle.setTypeface(helpScreenTheme.help_screen_title_font);
            helpScreenTheme.help_screen_title_fontstyle.apply(binding.onboardingTitle, 26);

            binding.onboardingBody.setTextColor(helpScreenTheme.help_screen_body_font_colour);
            binding.onboardingBody.setTypeface(helpScreenTheme.help_screen_body_font);
            helpScreenTheme.help_screen_body_fontstyle.apply(binding.onboardingBody, 21);

            binding.onboardingActionbutton.setTextColor(helpScreenTheme.help_screen_action_button_tint_colour);
            binding.onboardingActionbutton.setTypeface(helpScreenTheme.help_screen_action_button_font);
            binding.onboardingActionbutton.setBackgroundColor(helpScreenTheme.help_screen_action_button_background_colour);

            binding.onboardingNextbutton.setTextColor(helpScreenTheme.help_screen_next_button_tint_colour);
            binding.onboardingNextbutton.setTypeface(helpScreenTheme.help_screen_next_button_font);
            binding.onboardingNextbutton.setBackgroundColor(helpScreenTheme.help_screen_next_button_background_colour);

            binding.onboardingSkipbutton.setTextColor(helpScreenTheme.help_screen_skip_button_tint_colour);
            binding.onboardingSkipbutton.setTypeface(helpScreenTheme.help_screen_skip_button_font);
            binding.onboardingSkipbutton.setBackgroundColor(helpScreenTheme.help_screen_skip_button_background_colour);

            // Pricing substitutions from the auth layer fill placeholders in the title, body and
            // action text; title and body are then passed through their font style's transform
            // before display.
            ICallableWith<String, String> substitutions = App.getAuth().productPricingSubstitutions();
            binding.onboardingTitle.setText(helpScreenTheme.help_screen_title_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_title", helpScreenName), substitutions)));
            binding.onboardingBody.setText(helpScreenTheme.help_screen_body_fontstyle.transform(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_body", helpScreenName), substitutions)));

            // Text and handler are set only for screens with an action; the button's visibility is
            // decided separately in updateButtons.
            if (helpScreen.hasAction) {
                binding.onboardingActionbutton.setText(StringUtils.getNamedLocalisableStringWithSubstitutions(String.format(Locale.US, "help_screen_%s_action", helpScreenName), substitutions));
                binding.onboardingActionbutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Order on tap: analytics first, then the host moves past this page, then
                        // the deep link from the key "help_screen_<name>_action_url" is opened.
                        App.getAnalytics().trackOnboardingActionTapped(helpScreenName);
                        ((OnboardingActivity) getActivity()).onPageNext(helpScreenName);
                        App.handleDeepLink(getContext(), Uri.parse(StringUtils.getNamedLocalisableString(String.format(Locale.US, "help_screen_%s_action_url", helpScreenName))), false);
                    }
                });
            }

            // Next and skip cast the host to OnboardingActivity, so this fragment must be hosted
            // by that activity.
            binding.onboardingNextbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnboardingActivity) getActivity()).onPageNext(helpScreenName);
                }
            });
            binding.onboardingSkipbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((OnboardingActivity) getActivity()).onPageSkip(helpScreenName);
                }
            });

            updateButtons();
        }

        return binding.getRoot();
    }

    /**
     * Action is shown only when the screen has one; skip is hidden on the last screen or when the
     * screen disallows it. Skip text is set only when it can be visible, and next reads "finished"
     * on the last screen and "next" elsewhere.
     */
    private void updateButtons() {
        binding.onboardingActionbutton.setVisibility(helpScreen.hasAction ? View.VISIBLE : View.GONE);
        binding.onboardingSkipbutton.setVisibility(isLastScreen || !helpScreen.hasSkip ? View.GONE : View.VISIBLE);
        if (isLastScreen) {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_finished));
        } else {
            binding.onboardingNextbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_next));
            binding.onboardingSkipbutton.setText(StringUtils.getLocalisableString(R.string.help_screens_skip));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is reported on every resume, so returning to the page records it again.
        App.getAnalytics().setScreen(getActivity(), analyticsScreenName, null, null);
        // Resume and pause only toggle playWhenReady, keeping the prepared player and its buffer
        // between the two.
        if (videoPlayer != null) videoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) videoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyVideo();
    }

    /**
     * Called from the error listener and from onDestroy; the player is stopped only if it is
     * playing and is released in either case.
     */
    private void destroyVideo() {
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) videoPlayer.stop();
            videoPlayer.release();
        }
    }
}
