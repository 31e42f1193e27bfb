/*
 * Shows one article in a web or PDF content view. The article comes either from an external URL
 * argument or from a story JSON argument plus a feed id. onCreateView resolves the URL through the
 * app-wide or timeline URL rewriter and inflates the matching stub layout. It also installs a
 * delegate whose onContentReady fades the content in, and may add a banner ad and paywall child
 * fragments. An auth-change callback keyed by the fragment's hashCode updates paywall visibility
 * until onDestroy removes it, along with the ad and the app bar listener. onResume sets the
 * analytics screen and starts a three-second timer that marks an unlocked, unread story as read;
 * onPause cancels that timer.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * The Content Fragment loads the article content for display.
 */
public class ContentFragment extends Fragment {
    /**
     * Argument keys read in onCreateView; a non-empty URL argument takes precedence over
     * STORY_JSON and FEED_ID.
     */
    public static final String STORY_JSON = "STORY_JSON";
    public static final String FEED_ID = "FEED_ID";
    public static final String URL = "URL";
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    private FragmentContentBinding binding;
    /**
     * Guards showContents so the fade-in and the story lookup run once per view creation;
     * onCreateView resets it.
     */
    private boolean hasShownContents = false;
    private Story story = null;
    /**
     * Holds the URL argument, or for a story the source URL from the timeline rewriter;
     * showContents uses it to fetch a story when none was parsed.
     */
    private String externalUrl = null;
    private String sourceScreen = null;
    private ContentView contentView;
    private Timeline timeline = null;
    /**
     * Created in onResume only for an unlocked, unread story and nulled in onPause, so leaving
     * within three seconds does not mark the story read.
     */
    private CountDownTimer setReadTimer;
    private AdView advertView;
    /**
     * Makes trackPaywallDisplayed fire at most once per fragment instance, although
     * setScreenFromStory runs on every resume.
     */
    private boolean hasTrackedPaywallDisplay;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fields are reset because onCreateView can run again on the same fragment instance.
        hasShownContents = false;
        String url = null;
        story = null;
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        binding.setTheme(App.getTheme());
        // Check for external url
        externalUrl = getArguments() != null ? getArguments().getString(URL) : null;
        sourceScreen = getArguments() != null ? getArguments().getString(SOURCE_SCREEN) : "";
        String advertUnitId = null;
        if (!TextUtils.isEmpty(externalUrl)) { //External URL
            // An external link has no story yet, so the ad and paywall branches below are skipped
            // and showContents looks the story up later.
            url = App.getURLWriter().noxyURL(externalUrl);
            // Overrides any SOURCE_SCREEN argument; this prefix starts the analytics screen name
            // built in setScreenFromStory.
            sourceScreen = "/Deeplink";
        } else { // Not external - should be a story
            String feedId = getArguments() != null ? getArguments().getString(FEED_ID) : null;
            String json = getArguments() != null ? getArguments().getString(STORY_JSON) : null;
            story = json != null ? new Story(json): null;
            if (story != null) {
                timeline = App.getTimelineByFeedIdSynchronously(feedId);
                // Falls back to the saved timeline only when its feed id equals the requested one.
                if (timeline == null && App.getSavedTimeline().getFeedId().equals(feedId)) {
                    // Fall back to the saved timeline
                    timeline = App.getSavedTimeline();
                }
                advertUnitId = story.getAdUnitId();
                // Without a timeline, url and externalUrl both stay null, so nothing loads and the
                // no-URL warning is logged.
                url = timeline != null ? timeline.getUrlRewriter().noxyURL(story != null ? story.getAbsoluteUrl() : null) : null;
                externalUrl = timeline != null ? timeline.getUrlRewriter().sourceURL(story.getAbsoluteUrl()) : null;
            } else {
                App.getLog().w("No story for content JSON");
            }
        }
        int layoutId;

        // A story's PDF URL replaces the rewritten web URL and selects the PDF layout.
        if (story != null && !TextUtils.isEmpty(story.getPdfUrl())) {
            layoutId = R.layout.fragment_content_pdf;
            url = story.getPdfUrl();
        } else {
            layoutId = R.layout.fragment_content_web;
        }

        // Inflate the web or pdf content view
        binding.contentContainer.getViewStub().setLayoutResource(layoutId);
        ViewStub viewStub = binding.contentContainer.getViewStub();
        viewStub.inflate();
        com.altero.pugpigbolt.ui.views.ContentView contentView = (com.altero.pugpigbolt.ui.views.ContentView)binding.contentContainer.getRoot();
        ((View) contentView).setAlpha(0.0f);

        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public ContentActivity contentActivity() {
                return (ContentActivity) getActivity();
            }

            @Override
            public void showAppbar(boolean show) {
                ContentActivity activity = contentActivity();
                if (activity != null) {
                    activity.showToolbar(show, true);
                }
            }
        });


        // The local variable shadows the field; storing it lets the lifecycle methods and
        // showContents reach the same view.
        this.contentView = contentView;

        // Load the content
        if (!TextUtils.isEmpty(url)) {
            contentView.setContentUrl(url);
            contentView.setStory(story);

            // The listener pads the ad container as the host's app bar moves; onDestroy removes
            // it.
            if (getActivity() instanceof ContentActivity) {
                ((ContentActivity)getActivity()).getAppbar().addOnOffsetChangedListener(appbarOffsetChangedListener);
            }

            // Initialise advert
            if (!TextUtils.isEmpty(advertUnitId)) {
                // Created only when the story supplies an ad unit id, so external links never show
                // an ad.
                advertView = new AdView(getActivity());
                advertView.setAdSize(AdSize.BANNER);
                advertView.setAdUnitId(advertUnitId);

                Bundle bundle = new Bundle();
                bundle.putString("platform", "app");
                bundle.putString("site", "mobile");
                bundle.putString("position", "bottom_leaderboard");

                // The custom key-value bundle reaches AdMob through the network extras of the
                // request.
                AdRequest request = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();

                // On a load failure the container is hidden so its space is released.
                advertView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        binding.advertContainer.setVisibility(View.GONE);
                    }
                });

                binding.advertContainer.addView(advertView);
                // The container is shown before the ad finishes loading and hidden again only by
                // the failure callback.
                binding.advertContainer.setVisibility(View.VISIBLE);

                advertView.loadAd(request);
            }

            // Paywall
            if (story != null) {
                PaywallManager paywallManager = App.getPaywallManager();
                // The paywall fragment is always attached; only container visibility changes, so
                // the auth callback can reveal or hide it without a new transaction.
                getChildFragmentManager().beginTransaction().replace(R.id.paywall_container, paywallManager.getFragment(story)).commit();
                boolean locked = paywallManager.isLocked(story);
                binding.paywallContainer.setVisibility(locked ? View.VISIBLE : View.GONE);

                // The banner is considered only when the story is unlocked at creation time.
                if (!locked) {
                    // If not locked, show the paywall banner fragment if there is one
                    Fragment bannerFragment = App.getPaywallManager().getBannerFragment(story);
                    if (bannerFragment != null) {
                        binding.paywallBannerContainer.setVisibility(View.VISIBLE);
                        getChildFragmentManager().beginTransaction().replace(R.id.paywall_banner_container, bannerFragment).commit();
                    }
                }

                // Registered under hashCode so onDestroy can remove it with the same key; view
                // changes are posted with runOnUiThread.
                App.getAuth().addOnAuthChanged(hashCode(), new IRunnableWith<String>() {
                    @Override
                    public void run(String s) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean locked = paywallManager.isLocked(story);
                                    if (locked != (binding.paywallContainer.getVisibility() == View.VISIBLE)) {
                                        binding.paywallContainer.setVisibility(locked ? View.VISIBLE : View.GONE);
                                    }

                                    // The banner shows when the paywall manager no longer locks
                                    // the story but the story itself is flagged locked, for
                                    // example right after a sign-in grants access.
                                    locked = !locked && story.isLocked();
                                    if (locked != (binding.paywallBannerContainer.getVisibility() == View.VISIBLE)) {
                                        binding.paywallBannerContainer.setVisibility(locked ? View.VISIBLE : View.GONE);
                                    }
                                }
                            });

                        }
                    }
                });
            }

        } else {
            // No content URL to load
            App.getLog().w("No URL for content link");
        }

        return  binding.getRoot();
    }

    /**
     * verticalOffset runs from 0 when the app bar is expanded to minus its height when it is
     * collapsed. The ad's bottom padding is height plus offset: with a height of 150 and an offset
     * of -50 it is 100.
     */
    private final AppBarLayout.OnOffsetChangedListener appbarOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        private  int previousVerticalOffset = 0;
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Skips repeated callbacks with an unchanged offset.
            if (previousVerticalOffset != verticalOffset) {
                if (binding.advertContainer.getVisibility() == View.VISIBLE) {
                    binding.advertContainer.setPadding(0,0,0, appBarLayout.getHeight() + verticalOffset);
                }

                previousVerticalOffset = verticalOffset;
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }
        if (contentView != null) {
            contentView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The read timer needs a story that is unlocked, has a resolved timeline and is not yet
        // read.
        if (story != null && !App.getPaywallManager().isLocked(story) && timeline != null && !Timeline.hasReadStory(story)) {
            // Fires onFinish after 3000 ms; the one-second ticks are unused.
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Marks the story read, then broadcasts StoryMarkedRead locally only while the
                    // fragment is still attached.
                    Timeline.setStoryRead(story);
                    Activity activity = getActivity();
                    if (activity != null) {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
                        AppBroadcastReceiver.sendBroadcast(broadcastManager, AppBroadcastReceiver.Action.StoryMarkedRead, null);
                    }
                }
            };
            setReadTimer.start();
        }

        // Runs on every resume, so the analytics screen and the activity's story are re-sent each
        // time the fragment returns.
        setScreenFromStory(story);

        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same hashCode key the callback was registered with in onCreateView.
        App.getAuth().removeOnAuthChanged(hashCode());
        if (contentView != null) {
            contentView.onDestroy();
        }
        if (advertView != null) {
            // The listener is cleared before destroy so a late failure callback does not touch the
            // container.
            advertView.setAdListener(null);
            advertView.destroy();
            binding.advertContainer.removeAllViews();
            advertView = null;
        }
        if (getActivity() instanceof ContentActivity) {
            ((ContentActivity)getActivity()).getAppbar().removeOnOffsetChangedListener(appbarOffsetChangedListener);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the screen name as prefix/ArticleView/feed/id; for example, "/Deeplink", feed "news"
     * and id "42" give "/Deeplink/ArticleView/news/42". A null story still reaches
     * ContentActivity.setStory.
     */
    private void setScreenFromStory(Story story) {
        FragmentActivity activity = getActivity();
        if (story != null) {
            String screenName = String.format("%s/ArticleView/%s/%s", sourceScreen, story.getFeedId(), story.getId());
            App.getAnalytics().setScreen(activity, screenName, null, story);
            if (!hasTrackedPaywallDisplay && App.getPaywallManager().isLocked(story)) {
                App.getAnalytics().trackPaywallDisplayed(story);
                hasTrackedPaywallDisplay = true;
            }
        }

        if (activity instanceof ContentActivity) {
            ((ContentActivity)activity).setStory(story);
        }
    }

    private void showContents() {
        if (!hasShownContents) {
            hasShownContents = true;
            // Figure out if we need to retrieve the current story
            if (externalUrl != null && story == null) {
                Story.retrieveStoryByUrl(externalUrl, new IRunnableWith<Story>() {
                    @Override
                    public void run(Story story) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                ContentFragment.this.story = story;
                                if (contentView != null) {
                                    contentView.setStory(ContentFragment.this.story);
                                }
                                setScreenFromStory(ContentFragment.this.story);
                            });
                        }
                    }
                });
            }

            ((View) contentView).animate().alpha(1.0f).start();
            // The loading indicator fades out in parallel, then is made determinate and removed
            // from layout when its animation finishes.
            binding.loadingIndicator.animate().alpha(0.0f).setListener(new AnimatorListener() {
                @Override
                public void onAnimationFinish() {
                    binding.loadingIndicator.setIndeterminate(false);
                    binding.loadingIndicator.setVisibility(View.GONE);
                }
            }).start();
        }
    }
}
