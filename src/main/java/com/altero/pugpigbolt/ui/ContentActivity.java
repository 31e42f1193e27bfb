/*
 * Opens either from start(), which passes the source screen, the story's feed id and its JSON, or
 * with a DEEP_LINK extra. In onCreate the deep link gets a single-URL pager; otherwise an article
 * pager is built over the story's timeline. Each page reports its story back through setStory,
 * which recolours the toolbar and rebuilds the menu through invalidateOptionsMenu and
 * onCreateOptionsMenu, so save and share always act on the page in view. The time between onResume
 * and onPause is added to the in-app review counter.
 */
package com.altero.pugpigbolt.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.databinding.ActivityContentBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.adapter.ContentPagerAdapter;
import com.altero.pugpigbolt.ui.fragment.NavigatorFragment;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.ViewPager;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Collections;
import java.util.List;

/**
 * The story reader: pages through the articles of one timeline (or shows a single deep-linked
 * URL), with a toolbar that follows the current story's header style and offers navigator, save
 * and share.
 */
public class ContentActivity extends GooglePlayServicesUpdateBaseActivity {
    /**
     * Intent extra keys: start() fills SOURCE_SCREEN, FEED_ID and JSON, while DEEP_LINK is read
     * instead of them when it is non-empty.
     */
    public static final String SOURCE_SCREEN = "SOURCE_SCREEN";
    public static final String FEED_ID = "FEED_ID";
    public static final String JSON = "JSON";
    public static final String DEEP_LINK = "DEEP_LINK";

    /**
     * Source screen of stories opened from the saved timeline (as TimelineFragment names it);
     * they page through the saved stories, not their original feed.
     */
    private static final String SAVED_TIMELINE_SOURCE = "/" + ScreenType.SavedTimeline.name();

    /**
     * Ids of the toolbar items built in onCreateOptionsMenu and handled in onOptionsItemSelected,
     * next to android.R.id.home for the up arrow.
     */
    private static final int MENU_NAVIGATOR = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SHARE = 3;

    private ActivityContentBinding binding;
    /**
     * Stays null for a deep link, or when no timeline is found for the feed id.
     */
    private Timeline timeline;
    /**
     * Stays null for a deep link, which has a single page and no navigator.
     */
    private List<Story> articles;
    /**
     * Null until a page reports its story; the save and share items and the header style all
     * depend on it.
     */
    private Story story;
    /**
     * Non-null only while the navigator is open; onClose clears it so setStory stops updating a
     * dismissed dialog.
     */
    private NavigatorFragment navigatorFragment;
    /**
     * When the reader last came back to the screen; the time until it is left counts towards the
     * in-app review.
     */
    private long resumedAt;

    /**
     * Opens the reader on a story of a timeline; the story's feed gives the timeline to page
     * through.
     */
    public static void start(Activity from, String sourceScreen, String storyJson) {
        Intent intent = new Intent(from, ContentActivity.class);
        intent.putExtra(SOURCE_SCREEN, sourceScreen);
        // The feed id is taken from the story JSON so that onCreate can look up the timeline to
        // page through.
        intent.putExtra(FEED_ID, new Story(storyJson).getFeedId());
        intent.putExtra(JSON, storyJson);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_content);
        binding.setTheme(theme);
        setSupportActionBar(binding.toolbar);
        // The up arrow arrives as android.R.id.home and is handled as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        String sourceScreen = intent.getStringExtra(SOURCE_SCREEN);
        String deepLink = intent.getStringExtra(DEEP_LINK);

        // A non-empty deep link takes precedence, and then the JSON and FEED_ID extras are
        // ignored.
        if (!TextUtils.isEmpty(deepLink)) {
            binding.viewpager.setAdapter(new ContentPagerAdapter(getSupportFragmentManager(), sourceScreen, deepLink));
        } else {
            String json = intent.getStringExtra(JSON);
            Story openedStory = json != null ? new Story(json) : null;
            String feedId = intent.getStringExtra(FEED_ID);

            // Stories opened from the saved list page through the saved timeline; all others look
            // their timeline up by feed id, which may give null.
            timeline = SAVED_TIMELINE_SOURCE.equals(sourceScreen) ? App.getSavedTimeline() : App.getTimelineByFeedIdSynchronously(feedId);
            if (timeline != null) {
                // The timeline's own feed id replaces the extra, so the adapter receives the one
                // that belongs to the articles.
                feedId = timeline.getFeedId();
                articles = timeline.getArticles();
            }
            // A story missing from its timeline (not yet loaded, or since dropped) is shown alone.
            if (openedStory != null && (timeline == null || !timeline.containsStory(openedStory))) {
                articles = Collections.singletonList(openedStory);
            } else if (articles == null) {
                // With no timeline and no story the pager gets an empty list, not null, so later
                // calls to articles.size() still work.
                articles = Collections.emptyList();
            }

            ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(getSupportFragmentManager(), sourceScreen, feedId, articles);
            binding.viewpager.setAdapter(adapter);
            if (openedStory != null) {
                // Passing false jumps straight to the opened story without a smooth scroll through
                // the pages before it.
                binding.viewpager.setCurrentItem(adapter.getArticleIndexOf(openedStory), false);
            }

            binding.viewpager.setSwipeListener(new ViewPager.SwipeListener() {
                @Override
                public void onPageSwipeLeft(int from, int to) {
                    // Analytics record the story being left (from), not the one arrived at;
                    // articleAt gives null when that index is past the list.
                    App.getAnalytics().trackSwipeForward(articleAt(from));
                }

                @Override
                public void onPageSwipeRight(int from, int to) {
                    App.getAnalytics().trackSwipeBackward(articleAt(from));
                }
            });
        }

        PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());

        // No page has reported a story yet, so the toolbar starts in the theme's content colours
        // with its logo.
        applyHeaderStyle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the measured
        // time.
        resumedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        // For example, resumed at 10 000 ms and paused at 70 000 ms adds 60 000 ms of reading
        // time.
        ReviewManager.addTimeInteracted(SystemClock.elapsedRealtime() - resumedAt);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BoltTheme theme = App.getTheme();
        // The icons take the same tint as the toolbar title, so they stay readable on the story's
        // header colour.
        int tintColour = story != null ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();

        // The navigator is offered only when the timeline allows it and there is more than one
        // page; a story shown alone because it was missing from its timeline gives a single-item
        // list, so the item is hidden.
        if (timeline != null && timeline.allowNavigator() && articles.size() > 1) {
            MenuUtils.addMenuItem(menu, MENU_NAVIGATOR, "", theme.getTintedDrawable(theme.getContent_navigate_iconImage(), tintColour));
        }
        if (story != null) {
            // The icon shows the action a tap will take: a saved story gets the unsave icon.
            boolean isSaved = App.getSavedTimeline().isSaved(story.getXId());
            MenuUtils.addMenuItem(menu, MENU_SAVE, "", theme.getTintedDrawable(isSaved ? theme.getContent_unsave_iconImage() : theme.getContent_save_iconImage(), tintColour));
            if (story.isShareable()) {
                MenuUtils.addMenuItem(menu, MENU_SHARE, "", theme.getTintedDrawable(theme.getContent_share_iconImage(), tintColour));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_NAVIGATOR:
                showNavigator();
                return true;
            case MENU_SAVE:
                // MENU_SAVE is only added when story is non-null, so story is set here; the tap
                // toggles saved state, and invalidateOptionsMenu rebuilds the menu to swap the
                // icon.
                if (App.getSavedTimeline().isSaved(story.getXId())) {
                    App.getSavedTimeline().remove(story);
                } else {
                    App.getSavedTimeline().add(story);
                }
                invalidateOptionsMenu();
                return true;
            case MENU_SHARE:
                new ShareStory().shareItem(story);
                return true;
        }
        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the app bar, which scrolls with the page.
     */
    public void showToolbar(boolean show, boolean animated) {
        // Expanding or collapsing the AppBarLayout is how the toolbar is shown or hidden.
        binding.appbar.setExpanded(show, animated);
    }

    public AppBarLayout getAppbar() {
        return binding.appbar;
    }

    /**
     * Called by the page on screen with its story (null while a deep-linked page has none yet).
     */
    public void setStory(Story story) {
        this.story = story;
        // Keeps the open navigator's highlighted row in step with the page now in view.
        if (navigatorFragment != null) {
            navigatorFragment.setCurrentPosition(story);
        }
        applyHeaderStyle();
        // Rebuilds the menu so that save state, share and navigator match the new story.
        invalidateOptionsMenu();
    }

    /**
     * Moves to a link's story when it is one of the pages; returns false when the caller should
     * open the link some other way.
     */
    public boolean navigateToUrl(String url) {
        if (articles != null && timeline != null) {
            // The timeline's URL rewriter turns the link back into the form that is compared with
            // each article's absolute URL.
            String sourceUrl = timeline.getUrlRewriter().sourceURL(url);
            for (int i = 0; i < articles.size(); i++) {
                // The first matching article wins; a deep link (null timeline and articles) always
                // gives false.
                if (articles.get(i).getAbsoluteUrl().equals(sourceUrl)) {
                    binding.viewpager.setCurrentItem(i);
                    return true;
                }
            }
        }
        return false;
    }

    private Story articleAt(int position) {
        // Guards an index at or past the end, e.g. position 3 with three articles gives null.
        return position < articles.size() ? articles.get(position) : null;
    }

    /**
     * Colours the toolbar from the story's header style (the theme's content toolbar colours when
     * it has none) and shows its display text, or else the toolbar logo, and the alternate link
     * button when the story has an alternate URL.
     */
    private void applyHeaderStyle() {
        BoltTheme theme = App.getTheme();
        Story.HeaderStyle headerStyle = story != null ? story.getHeaderStyle() : null;
        // Without a header style (or without a story) the theme's content toolbar colours are
        // used.
        int backgroundColour = headerStyle != null ? headerStyle.getBackgroundColour() : theme.getContent_toolbar_backgroundColour();
        int tintColour = headerStyle != null ? headerStyle.getTintColour() : theme.getContent_toolbar_tintColour();
        String display = headerStyle != null ? headerStyle.getDisplay() : null;

        binding.toolbar.setBackground(new ColorDrawable(backgroundColour));
        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);
        // The current navigation icon is re-tinted each time so that it follows the new tint
        // colour.
        binding.toolbar.setNavigationIcon(theme.getTintedDrawable(binding.toolbar.getNavigationIcon(), tintColour));
        if (!TextUtils.isEmpty(display)) {
            // Title and logo are exclusive: a display text hides the logo, and without one the
            // logo replaces the title.
            binding.toolbar.setLogo(null);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            binding.toolbar.setTitleTextColor(tintColour);
            getSupportActionBar().setTitle(BoltTheme.styledStringWithFont(display, theme.getContent_toolbar_titleFont()));
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            binding.toolbar.setLogo(theme.getContent_toolbarImage());
        }

        // Without a story the empty string hides the alternate button.
        String alternateUrl = story != null ? story.getAlternateUrl() : "";
        if (TextUtils.isEmpty(alternateUrl)) {
            binding.alternateButton.setVisibility(View.GONE);
        } else {
            binding.alternateButton.setVisibility(View.VISIBLE);
            // Clears the previous story's thumbnail so it does not linger while the new one loads.
            binding.alternateButton.setImageDrawable(null);
            String thumbnailUrl = story.getAlternateThumbnailUrl();
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                // The thumbnail loads asynchronously; the callback compares the alternateUrl
                // captured here against the current story's.
                BoltBundle.activeBundle.getBitmapDrawable(thumbnailUrl, drawable -> {
                    // Dropped when the reader has moved to another story meanwhile.
                    if (story != null && alternateUrl.equals(story.getAlternateUrl())) {
                        binding.alternateButton.setImageDrawable(drawable);
                    }
                });
            }
            // The alternate URL is handed to the app's deep-link handling rather than opened in
            // this reader.
            binding.alternateButton.setOnClickListener(v -> App.handleDeepLink(this, Uri.parse(alternateUrl), false));
        }
    }

    private void showNavigator() {
        // A fresh navigator is built on each open and starts at the pager's current page.
        navigatorFragment = new NavigatorFragment();
        navigatorFragment.setItems(articles, binding.viewpager.getCurrentItem());
        navigatorFragment.setEventListener(new NavigatorFragment.EventListener() {
            @Override
            public void onSelected(Story selected, int position) {
                App.getAnalytics().trackNavigatorItemSelected(selected, position);
                // Choosing an item moves the pager, and the navigator follows the new story
                // through setStory.
                binding.viewpager.setCurrentItem(position);
            }

            @Override
            public void onOpen() {
                App.getAnalytics().trackNavigatorOpen();
            }

            @Override
            public void onClose() {
                App.getAnalytics().trackNavigatorClose();
                navigatorFragment = null;
            }
        });
        // Shown as a dialog fragment under the tag "navigator".
        navigatorFragment.show(getSupportFragmentManager(), "navigator");
    }
}
