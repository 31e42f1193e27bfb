package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Size;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Dispatches calls to each analytics provider
 */
public class AnalyticsDispatcher implements Analytics, AnalyticsScrollDepthTracking, AudioPlayerAnalytics {
    private ArrayList<Analytics> providers = new ArrayList<Analytics>();
    private String currentScreen = "unknown";
    private static final String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

    public Push pushDispatcher;

    public AnalyticsDispatcher() {
        super();

        //
        // Get current state of tracking choice from the user defaults,
        // store it and pass it to any analytics classes added.
        //
        UserDefaults userDefaults = new UserDefaults();

        // The stored user choice wins over the configured default; providers added later receive
        // this value in addProvider.
        enabled = userDefaults.boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED, App.getConfig().analyticsTrackingDefault);
    }

    /**
     * Add an analytics provider - called from any library-specific Analytics subclass constructor.
     *
     * @param provider The provider to add
     */
    public void addProvider(Analytics provider){

        //
        // inform the analytics classes whether tracking has been enabled or not
        //
        provider.setEnabled(enabled);

        providers.add(provider);
    }

    public boolean isConsentEnabled() {
        // Consent only applies when at least one provider exists and the configuration enables it;
        // with no providers this is always false.
        return providers.size() > 0 && App.getConfig().analyticsConsentEnabled;
    }

    /**
     * Get a provider indexed by its name. If the provider has never been created it wil not be returned
     *
     * @param providerName Name of the provider to find
     * @return The provider if found, null if not
     */
    public Analytics getProviderByName(String providerName) {
        Analytics result = null;
        for (Analytics provider : providers) {
            // Matching uses the provider's canonical class name, so callers must pass a fully
            // qualified class name; anonymous and local classes have no canonical name and are
            // never matched.
            if (providerName.equals(provider.getClass().getCanonicalName())) {
                result = provider;
                break;
            }
        }
        return result;
    }

    static String getAppVersion(Context context) {
       return String.format("%s (Android Bolt %s rev %s)", context.getString(R.string.app_version_name), "3.6.3", "01d5a188");

    }

    /**
     * Reports an event
     *
     * @param action Action of the event
     * @param path Path within the application that the event occured
     * @param customParameters Hash of key value pairs to be included with the event
     */
    public void sendEvent(String action, String path, Map<String, String> customParameters) {
        sendEvent(action, path, new AnalyticsParam(null), customParameters);
    }

    /**
     * Reports an event
     *
     * @param action Action of the event
     * @param path Path within the application that the event occured
     * @param label Extra label - usually the API this event used, or the value of a setting
     * @param customParameters Hash of key value pairs to be included with the event
     */
    public void sendEvent(String action, String path, String label, Map<String, String> customParameters) {
        sendEvent(action, path, new AnalyticsParam(label), customParameters);
    }

    /**
     * Reports an event
     *
     * @param action Action of the event
     * @param path Path within the application that the event occured
     * @param extra Analytics param to send
     * @param customParameters Hash of key value pairs to be included with the event
     */
    @Override
    public void sendEvent(String action, String path, AnalyticsParam extra, Map<String, String> customParameters) {

        // When tracking is disabled, every event is dropped here, so none of the track methods
        // need their own check.
        if (isEnabled()) {
            for (Analytics provider : providers) {
                provider.sendEvent(action, path, extra, customParameters);
            }
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> customParameters) {
        // The screen is only forwarded when the name changes, so repeated calls for the same
        // screen report once; currentScreen is updated even while tracking is disabled.
        if (!TextUtils.equals(currentScreen, screenName)) {
            currentScreen = screenName;

            // Because currentScreen changes before the enabled check, enabling tracking later will
            // not re-send the screen the user is already on.
            if (isEnabled()) {
                for (Analytics provider : providers) {
                    provider.setScreen(activity, screenName, customParameters);
                }
            }
        }
    }

    @Override
    public void didScroll(Activity activity, final Point scrollPosition, final Size scrollSize) {
        if (isEnabled()) {
            for (Analytics provider : providers) {
                // Only providers that implement scroll depth tracking receive scroll updates;
                // others are skipped silently.
                if (provider instanceof AnalyticsScrollDepthTracking) {
                    ((AnalyticsScrollDepthTracking) provider).didScroll(activity, scrollPosition, scrollSize);
                }
            }
        }
    }

    /**
     * Set the title of the current screen
     * @param screen New screen title
     * @param pageId Page ID dimension
     * @param story Story to fill out the required dimensions
     */
    public void setScreen(Activity activity, String screen, String pageId, Story story) {
        // Page id and story are turned into dimensions before the change-of-screen check, so they
        // are built even when nothing is sent.
        setScreen(activity, screen, eventDimensions(pageId, story, null, null));
    }

    /**
     * Trigger BoltTrackingToggled event.
     *
     * @param enabled
     */
    public void trackAnalyticsTrackingToggled(boolean enabled){
        // The toggle is reported through sendEvent, so it only reaches providers while tracking is
        // enabled at the moment of the call.
        sendEvent("BoltTrackingToggled", screenCategory(), new AnalyticsParam(enabled ? "YES" : "NO"), eventDimensions(null, null, null, null));
    }

    /**
     * Tap on a timeline item.
     *
     * @param currentScreen
     * @param sourceJSON
     */
    public void trackSendTimelineAnalyticsEvent(String currentScreen, String sourceJSON) {
        if (!TextUtils.isEmpty(sourceJSON)){
            JSONObject jsonObject = JSONUtils.parse(sourceJSON);
            String name = jsonObject.optString("type");
            JSONObject jsonObjectStory = jsonObject.optJSONObject("story");

            if (jsonObjectStory != null) {
                Story story = new Story(jsonObjectStory);
                // Stories flagged as latest are reported under the fixed /Latest path instead of
                // the screen the caller passed.
                String path = jsonObjectStory.optBoolean("isLatestStory", false) ? "/Latest" : currentScreen;
                // A missing index is read as -1 and turned into null so eventDimensions falls back
                // to the story's own index rather than recording -1.
                Integer index = jsonObject.optInt("index", -1);
                if (index == -1) index = null;
                // The feed id is both the event label and the page id used for the edition lookup.
                sendEvent(name, path, story.getFeedId(), eventDimensions(story.getFeedId(), story, index, dimensionsFromJSONObject(jsonObject.optJSONObject("dimensions"))));
            }
        }
    }

    /**
     * Send event with JSON string parsed.
     *
     * @param sourceJSON
     */
    public void trackSendJSONAnalyticsEvent(String sourceJSON, Story story) {
        if (!TextUtils.isEmpty(sourceJSON)) {
            JSONObject jsonObject = JSONUtils.parse(sourceJSON);

            String name = jsonObject.optString("name");
            // Events without a name are ignored entirely.
            if (!TextUtils.isEmpty(name)) {
                String path = jsonObject.optString("category");
                String label = jsonObject.optString("param");

                Map<String, String> dimensions = eventDimensions(null, story, null, dimensionsFromJSONObject(jsonObject.optJSONObject("dimensions")));

                // An empty category falls back to the current screen category, so JSON events
                // always carry a path.
                sendEvent(name, TextUtils.isEmpty(path) ? screenCategory() : path, label, dimensions);
            }
        }
    }

    /**
     * Tracks user user opening an external link.
     *
     * @param extra The URL string of an external resource that's been opened.
     * @param path
     * @param story
     * @param positionInStory
     */
    public void trackExternalLinkOpened(String extra, String path, Story story, Integer positionInStory) {
        sendEvent("BoltExternalLinkOpened", path, extra, eventDimensions(null, story, positionInStory, null));
    }

    /**
     * Tracks the user opening a share window from an article
     *
     * @param title The title of the article
     * @param story The story being shared
     * @param indexInTimeline (optional) the initial index in the timeline of the story
     */
    public void trackShareOpened(String title, Story story, Integer indexInTimeline) {
        sendEvent("BoltShareOpened", screenCategory(), title, eventDimensions(title, story, indexInTimeline, null));
    }

    /**
     * When the user completes a share operation from an article
     *
     * @param extra provider
     * @param story Story being shared
     * @param indexInTimeline The story's index in the timeline
     */
    public void trackShare(String extra, Story story, Integer indexInTimeline) {
        sendEvent("BoltShare", screenCategory(), extra, eventDimensions(extra, story, indexInTimeline, null));
    }

    /**
     * Tracks the user saving an article from the article
     *
     * @param title Story title
     * @param story
     * @param indexInTimeline (optional) the initial index in the timeline of the story
     */
    public void trackSave(String title, Story story, Integer indexInTimeline) {
        sendEvent("BoltSave", screenCategory(), title, eventDimensions(title, story, indexInTimeline, null));
    }

    /**
     * Tracks the user unsaving an article from the article
     *
     * @param url Story URL
     * @param story
     * @param indexInTimeline (optional) the initial index in the timeline of the story
     */
    public void trackUnsave(String url, Story story, Integer indexInTimeline) {
        sendEvent("BoltUnsave", screenCategory(), eventDimensions(url, story, indexInTimeline, null));
    }

    /**
     * Tracks the user selecting a single article
     *
     * @param value Story URL
     * @param story Story being purchased
     */
    public void trackSinglePurchaseSelected(String value, Story story) {
        sendEvent("BoltSinglePurchaseSelected", screenCategory(), eventDimensions(null, story, null, null));
    }


    /**
     * When the user selects an in-app transaction
     *
     * @param sku
     * @param priceCurrency
     * @param priceAmount
     * @param transactionId
     * @param storeProvider The payment provider, could be NULL
     */
    public void trackSinglePurchase(String sku, String priceCurrency, double priceAmount, String transactionId, String storeProvider) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // Store provider may be null and is still written under its key, overriding nothing but
        // appearing as a null value.
        dimensions.put(Dimension.internalStoreProvider.name(), storeProvider);
        // The price is written with Double.toString, so 4.99 appears as "4.99" and 5 as "5.0".
        dimensions.put(Dimension.internalPriceAmount.name(), Double.toString(priceAmount));
        dimensions.put(Dimension.internalPriceCurrency.name(), priceCurrency);
        dimensions.put(Dimension.internalTransactionId.name(), transactionId);
        sendEvent("BoltSinglePurchase", screenCategory(), sku, dimensions);
    }

    /**
     * Tracks the user clicking on the subscription menu item
     */
    public void trackSubscriptionClicked() {
        sendEvent("BoltSubscriptionClicked", screenCategory(), eventDimensions(null, null, null, null));
    }


    /**
     * Tracks the user selecting a subscription
     *
     * @param value Label sent with the event
     */
    public void trackSubscriptionChosen(String value) {
        sendEvent("BoltSubscriptionChosen", screenCategory(), value, eventDimensions(null, null, null, null));
    }

    /**
     * When the user selects an in-app transaction
     *
     * @param sku
     * @param priceCurrency
     * @param priceAmount
     * @param transactionId
     * @param storeProvider The payment provider, could be NULL
     */
    public void trackSubscriptionPurchase(String sku, String priceCurrency, double priceAmount, String transactionId, String storeProvider) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // Same dimension layout as single purchases so both purchase events can be compared.
        dimensions.put(Dimension.internalStoreProvider.name(), storeProvider);
        dimensions.put(Dimension.internalPriceAmount.name(), Double.toString(priceAmount));
        dimensions.put(Dimension.internalPriceCurrency.name(), priceCurrency);
        dimensions.put(Dimension.internalTransactionId.name(), transactionId);
        sendEvent("BoltSubscriptionPurchase", screenCategory(), sku, dimensions);
    }

    /**
     * When the meter counter is shown to the user
     * @param story Current story
     * @param articlesRemaining Remaining articles
     */
    public void trackMeteredDisplayShown(Story story, int articlesRemaining) {
        // The remaining article count is sent as the label text; a null story leaves both story
        // dimensions and page number out.
        sendEvent("BoltMeterDisplayShown", screenCategory(), String.valueOf(articlesRemaining), eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
    }

    /**
     * When the meter counter is tapped
     * @param story Current story
     */
    public void trackMeterDisplayTapped(Story story) {
        sendEvent("BoltMeterDisplayTapped", screenCategory(), eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
    }

    /**
     * When a paywall is shown
     *
     * @param story
     * the story which is now showing
     */
    public void trackPaywallDisplayed(Story story) {
        sendEvent("BoltPaywallDisplayed", screenCategory(), eventDimensions(null, story, null, null));
    }


    /**
     * When the user navigates away from a paywall
     *
     * @param story
     * The story where the paywall was shown
     */
    public void trackPaywallDismissed(Story story) {
        sendEvent("BoltPaywallDismissed", screenCategory(), eventDimensions(null, story, null, null));
    }

    /**
     * When the user selects Log In from a paywall
     *
     * @param story The story where the paywall was shown
     * @param authProvider Type of authentication - could be NULL
     */
    public void trackLoginSelected(Story story, String authProvider) {
        sendEvent("BoltLoginSelected", screenCategory(), authProvider, eventDimensions(null, story, null, null));
    }

    /**
     * Swipe forward on an article
     *
     * @param story The story which was swiped forward
     */
    public void trackSwipeForward(Story story) {
        if (story != null) {
            // Swipes on a null story are ignored; otherwise the story's feed id and timeline index
            // are used.
            trackSwipeForward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Swipe forward on an article
     *
     * @param path The current path of the View Controller in the application
     * @param extra The URL of the story which was swiped forward
     * @param pageId The ID of the page which was swiped
     * @param story The story which was swiped forward
     * @param positionInStory The position of the example in the story
     */
    public void trackSwipeForward(String path, String extra, String pageId, Story story, Integer positionInStory) {
        sendEvent("BoltSwipeForward", path, extra, eventDimensions(pageId, story, positionInStory, null));
    }

    /**
     * Swipe backward on an article
     *
     * @param story The story which was swiped backward
     */
    public void trackSwipeBackward(Story story) {
        if (story != null) {
            // Same rule as forward swipes: nothing is sent for a null story.
            trackSwipeBackward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Swipe backward on an article
     *
     * @param path The current path of the View Controller in the application
     * @param extra The URL of the story which was swiped backward
     * @param pageId The ID of the page which was swiped
     * @param story The story which was swiped backward
     * @param positionInStory The position of the example in the story
     */
    public void trackSwipeBackward(String path, String extra, String pageId, Story story, Integer positionInStory) {
        sendEvent("BoltSwipeBackward", path, extra, eventDimensions(pageId, story, positionInStory, null));
    }

    /**
     * Successful logins.
     */
    public void trackLogin() {
        sendEvent("BoltLogin", screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Failed Authentication logins.
     * @param authError
     */
    public void trackLoginFailed(AuthError authError) {
        String value = null;
        // AuthError codes
        switch (authError.code()) {
            case -1:
                value = "KGAuthErrorUnknown";
                break;
            case -2:
                value = "KGAuthErrorNetworkFailure";
                break;
            case -4:
                value = "KGAuthErrorSubscriptionExpired";
                break;
            case -7:
                value = "KGAuthErrorSignIn";
                break;
            case -9:
                value = "KGAuthErrorNoInternetConnection";
                break;
        }

        sendEvent("BoltLoginFailed", screenCategory(), value, eventDimensions(null, null, null, null));
    }

    /**
     * Logging out of the application
     */
    public void trackLogout() {
        sendEvent("BoltLogout", screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * When the user opens the navigator
     */
    public void trackNavigatorOpen() {
        sendEvent("BoltNavigatorOpen", "Navigator", eventDimensions(null, null, null, null));
    }

    /**
     * When the user closes the navigator
     */
    public void trackNavigatorClose() {
        sendEvent("BoltNavigatorClose", "Navigator", eventDimensions(null, null, null, null));
    }

    /**
     * When the user selects a page from the navigator
     * @param story The story which returns the current selection in the navigator
     * @param index Index of the selected story in the current timeline
     */
    public void trackNavigatorItemSelected(Story story, int index) {
        // The index is sent both as the label and as the page number dimension, overriding the
        // story's own index.
        sendEvent("BoltNavigatorItemSelected", "Navigator", String.valueOf(index), eventDimensions(null, story, index, null));
    }

    /**
     * When Onboarding screens are shown, this is a response to an action by the user
     * @param value The action which the user has performed, could be a URL
     */
    public void trackOnboardingActionTapped(String value) {
        sendEvent("BoltOnboardingActionTapped", screenCategory(), value, eventDimensions(null, null, null, null));
    }

    /**
     * When the user completes onboarding they can move onto the app
     * @param value Either CompletedByLogin or CompletedBySubscription
     */
    public void trackOnboardingCompleted(String value) {
        sendEvent("BoltOnboardingCompleted", screenCategory(), value, eventDimensions(null, null, null, null));
    }

    /**
     * When the user skips onboarding
     * @param value The onboarding item which was currently shown
     */
    public void trackOnboardingSkipped(String value) {
        sendEvent("BoltOnboardingSkipped", screenCategory(), value, eventDimensions(null, null, null, null));
    }

    /**
     * When the user taps on a filter
     * @param title The filter title
     */
    public void trackStorefrontFilterTapped(String title) {
        sendEvent("BoltStorefrontFilterTapped", screenCategory(), title, eventDimensions(null, null, null, null));
    }

    /**
     * When the user taps on a tab
     * @param title The title of the tab
     */
    public void trackTabBarTapped(String title) {
        sendEvent("BoltTabTapped", screenCategory(), title, eventDimensions(null, null, null, null));
    }

    /**
     * When the user taps on a timeline
     *
     * @param title The title of the timeline
     * @param url Timeline URL
     * @param pageId Timeline page ID
     * @param currentPath Path of the current ViewController
     */
    public void trackTimelinePickerTapped(String title, String url, String pageId, String currentPath) {
        // Here pageId is sent as the event path, and the URL becomes the page id inside the
        // label's dimensions so the edition lookup uses it.
        sendEvent("BoltTimelinePickerTapped", pageId, new AnalyticsParam(title, eventDimensions(url, null, null, null)), eventDimensions(currentPath, null, null, null));
    }

    /**
     * Track button taps in pages
     *
     * @param title Title of the button that was clicked
     * @param pageTitle The specified page title
     */
    public void trackSettingsItemClicked(String title, String pageTitle) {
        Map<String, String> moreDimensions = new HashMap<>();
        // The page name is only added when given, so a null title is never sent as a dimension.
        if (pageTitle != null) {
            moreDimensions.put(Dimension.pugpigPageName.name(), pageTitle);
        }
        sendEvent("BoltTap", screenCategory(), new AnalyticsParam(title, moreDimensions), eventDimensions(null, null, null, null));
    }

    /**
     * Play button tapped / audio play triggered
     * @param item  The audio item
     * @param elapsedTime The time elapsed in the track in millis
     * @param duration Duration in millis
     */
    @Override
    public void trackAudioPlay(AudioItem item, long elapsedTime, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.putAll(audioDimensions(item, elapsedTime, duration));
        sendEvent("BoltAudioPlay", "AudioPlayer", item.getTitle(), dimensions);
    }

    @Override
    public void trackAudioStartedPlaying(AudioItem item, long elapsedTime, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.putAll(audioDimensions(item, elapsedTime, duration));
        sendEvent("BoltAudioStartedPlaying", "AudioPlayer", item.getTitle(), dimensions);
    }

    /**
     * Pause button tapped
     * @param item  The audio item
     * @param elapsedTime The time elapsed in the track in millis
     * @param duration Duration in millis
     */
    @Override
    public void trackAudioPause(AudioItem item, long elapsedTime, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.putAll(audioDimensions(item, elapsedTime, duration));
        sendEvent("BoltAudioPause", "AudioPlayer", item.getTitle(), dimensions);
    }

    /**
     * Skip next track
     * @param item  The audio item
     * @param elapsedTime The time elapsed in the track in millis
     * @param duration Duration in millis
     */
    @Override
    public void trackAudioSkipNext(AudioItem item, long elapsedTime, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.putAll(audioDimensions(item, elapsedTime, duration));
        sendEvent("BoltAudioSkipForward", "AudioPlayer", item.getTitle(), dimensions);
    }

    @Override
    public void trackAudioSkipPrevious(AudioItem item, long elapsedTime, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        dimensions.putAll(audioDimensions(item, elapsedTime, duration));
        sendEvent("BoltAudioSkipBack", "AudioPlayer", item.getTitle(), dimensions);
    }

    /**
     * Clear all tracks in queue
     */
    @Override
    public void trackAudioClear() {
        sendEvent("BoltAudioClear", "AudioPlayer", eventDimensions(null, null, null, null));
    }

    @Override
    public void trackAudioOfflineToggle(boolean enabled) {
        sendEvent("BoltAudioOfflineToggle", "AudioPlayer", enabled ? "YES" : "NO", eventDimensions(null, null, null, null));
    }

    @Override
    public void trackAudioTrackComplete(AudioItem item, long duration) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // A completed track reports the elapsed time equal to the duration.
        dimensions.putAll(audioDimensions(item, duration, duration));
        sendEvent("BoltAudioTrackComplete", "AudioPlayer", item.getTitle(), dimensions);
    }

    /**
     * Audio player was displayed
     * @param activity The current activity
     */
    @Override
    public void trackAudioPlayerAppear(Activity activity) {
        // The audio player screen goes through setScreen, so opening it twice in a row reports
        // only once.
        setScreen(activity, "/AudioPlayer", eventDimensions(null, null, null, null));
    }

    /**
     * Audio track was added to queue
     * @param item The audio item
     */
    @Override
    public void trackAudioAddToQueue(AudioItem item) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // The item's dimensions are added on top of the defaults and replace any matching keys.
        dimensions.putAll(item.getAnalyticDimensions());
        sendEvent("BoltAudioAddToQueue", "AudioPlayer", item.getTitle(), dimensions);

    }

    /**
     * When the user pulls to refresh a timeline
     * @param title The string value which describes what was pulled
     */
    public void trackTimelinePullToRefresh(String title) {
        sendEvent("BoltTimelinePullToRefresh", screenCategory(), title, eventDimensions(title, null, null, null));
    }

    /**
     * When tapping an icon in the application bar
     * @param name The name of the icon
     */
    public void trackToolbarIconTapped(String name) {
        sendEvent("BoltToolbarIconTapped", screenCategory(), name, eventDimensions(null, null, null, null));
    }

    /**
     * When any icon changes state, used to log errors, downloads and similar
     * @param name The name of the state
     */
    public void trackIconChanged(String name) {
        sendEvent("BoltIconChanged", screenCategory(), name, eventDimensions(null, null, null, null));
    }

    /**
     * When a notification is tapped by the user
     * @param sku The SKU of the notification
     */
    public void trackNotificationOpen(String sku) {
        sendEvent("BoltNotificationOpen", "PushNotification", sku, eventDimensions(null, null, null, null));
    }

    /**
     * When the user chooses a timeline set
     * @param newTimelineSet New timeline set chosen by the user
     */
    public void trackTimelineSetChosen(String newTimelineSet) {
        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // The chosen set replaces the default feed value set by eventDimensions.
        dimensions.put(Dimension.pugpigFeed.name(), newTimelineSet);
        sendEvent("BoltTimelineSetChosen", screenCategory(), newTimelineSet, dimensions);
    }

    /**
     * Success when entering voucher codes
     * @param voucherState The current voucher state
     */
    public void trackVoucherRedemptionSuccess(String voucherState) {
          sendEvent("BoltVoucherRedemptionSuccess", screenCategory(), voucherState, eventDimensions(null, null, null, null));
    }

    /**
     * Failure when entering voucher codes
     * @param voucherError The String value of the error, localised
     */
    public void trackVoucherRedemptionFail(String voucherError) {
        sendEvent("BoltVoucherRedemptionFail", screenCategory(), voucherError, eventDimensions(null, null, null, null));
    }

    // --- Utility Functions
    private String screenCategory() {
        // A null screen name reports an empty path rather than null.
        if (currentScreen == null) {
            return "";
        }
        if (currentScreen.contains("/ArticleView")) {
            return "/ArticleView";
        } else if (currentScreen.startsWith("/Onboarding")) {
            return "/Onboarding";
        } else if (currentScreen.startsWith("/Account/AppStorePurchases")) {
            return "/Account/AppStorePurchases";
        } else if (currentScreen.startsWith("/Account/Subscribe")) {
            return "/Account/Subscribe";
        }
        return currentScreen;
    }

    /**
     * Values are read with optString, so numbers and booleans are sent as text, and keys whose
     * value is empty or missing are dropped.
     */
    static Map<String, String> dimensionsFromJSONObject(JSONObject dimensions) {
        Map<String, String> result = new HashMap<>();
        if (dimensions != null) {
            Iterator<String> keyIter = dimensions.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                String value = dimensions.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    result.put(key, value);
                }

            }
        }
        return result;
    }

    private Map<String, String> audioDimensions(AudioItem item, long elapsedTime, long duration) {

        Map<String, String> dimensions = new HashMap<>();

        // The item's own duration is used as it stands, while the fallback duration arrives in
        // milliseconds and is converted to whole seconds; for example 125900 ms becomes 125.
        long durationValue = item.getDuration() != -1 ? item.getDuration() : duration / 1000;
        // Integer division truncates toward zero, so 1999 ms reports 1 second and anything under
        // 1000 ms reports 0.
        long elapsedValue = elapsedTime / 1000;

        // A negative value, such as an unknown duration passed as -1000 ms, is sent as "NaN"
        // instead of a negative number.
        dimensions.put(Dimension.pugpigAudioTotalSeconds.name(), durationValue >= 0 ? Long.toString(durationValue) : "NaN");
        dimensions.put(Dimension.pugpigAudioElapsedSeconds.name(), elapsedValue >= 0 ? Long.toString(elapsedValue) : "NaN");

        // The item's own dimensions are added last and replace the computed second counts if they
        // use the same keys.
        dimensions.putAll(item.getAnalyticDimensions());

        return dimensions;
    }

    /**
     * Convenience fn for making a Map of title and publication ID
     * @param pageId The title to stick into the dimensions
     * @param story The story in play
     * @param indexInTimeline The story's index in the current timeline
     * @param dimensions (optional) any extra dimensions
     * @return A key-value map with Bolt-specific additions.
     */
    private Map<String, String> eventDimensions(String pageId, Story story, Integer indexInTimeline, Map<String, String> dimensions) {

        Map<String, String> newDimensions = new HashMap<String, String>();

        newDimensions.put(Dimension.pugpigFeed.name(), "Default");
        newDimensions.put(Dimension.pugpigOrientation.name(), App.getDevice().getOrientationState().toString());
        newDimensions.put(Dimension.pugpigConnectivity.name(), App.getDevice().getConnectivityState().toString());
        newDimensions.put(Dimension.pugpigSubscriberStatus.name(), App.getAuth().subscriberStatus().name());


        // An explicit pageId wins; only when it is null does the story's feed id stand in, so
        // passing a title or URL as pageId also replaces the story's feed lookup.
        String _pageId = (pageId == null && story != null) ? story.getFeedId() : pageId;

        // The catalogue lookup runs synchronously on the calling thread for every event that
        // carries a page id or story, and the edition dimensions are added only when a feed is
        // found.
        FeedReference feed = _pageId != null ? App.getCatalogFeed().getFeedByFeedIdSynchronously(_pageId) : null;

        if (null != feed) {
            newDimensions.put(Dimension.pugpigEditionName.name(), feed.title);
            newDimensions.put(Dimension.pugpigEditionCost.name(), feed.cost);
            newDimensions.put(Dimension.pugpigEditionID.name(), _pageId);
        }

        if (story != null) {
            newDimensions.put(Dimension.pugpigPageType.name(), story.getType());

            // An explicit index overrides the story's own timeline index; if both are null the
            // page number dimension is left out rather than sent empty.
            Integer pageNumber = indexInTimeline != null ? indexInTimeline : story.indexInTimeline;
            if (pageNumber != null) {
                newDimensions.put(Dimension.pugpigPageNumber.name(), pageNumber.toString());
            }

            newDimensions.put(Dimension.pugpigPageName.name(), safeString(story.getTitle()));
            newDimensions.put(Dimension.pugpigSection.name(), safeString(story.getSection()));
            newDimensions.put(Dimension.pugpigAuthor.name(), safeString(story.getAuthor()));
            newDimensions.put(Dimension.pugpigLayout.name(), safeString(story.getLayout()));
            if (!TextUtils.isEmpty(story.getOriginId())) {
                newDimensions.put(Dimension.pugpigOrigin.name(), story.getOriginId());
            }
            newDimensions.put(Dimension.pugpigID.name(), safeString(story.getId()));
            newDimensions.put(Dimension.pugpigURL.name(), safeString(story.getAbsoluteUrl()));

            // Cost precedence is Paid, then Sample, then Free: a protected story is reported as
            // Paid even inside a sample edition.
            Cost cost = Cost.Free;
            if (story.isProtected()) {
                cost = Cost.Paid;
            } else if (feed != null && feed.cost.equalsIgnoreCase("sample"))  {
                cost = Cost.Sample;
            }
            newDimensions.put(Dimension.pugpigStoryCost.name(), cost.name());

            // Only categories whose scheme starts with the custom analytics prefix are copied,
            // keyed by the full scheme, so each such scheme becomes its own dimension name.
            for (Category category : story.getCategories()) {
                if (category.scheme.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    newDimensions.put(category.scheme, safeString(category.term));
                }
            }
        }

        if (dimensions != null) {
            // Caller-supplied dimensions are merged last, so they override any default or
            // story-derived value with the same key, including pugpigFeed and pugpigPageName.
            newDimensions.putAll(dimensions);
        }

        return newDimensions;
    }

    /**
     * Strings are returned as is and null becomes an empty string, so story fields never put null
     * into the map.
     */
    private static String safeString(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else {
            return value != null ? value.toString() : "";
        }
    }
    // --- Analytics

    private boolean enabled;
    @Override
    public void setEnabled(boolean enabled) {
        // Providers are always told the new state, but the stored preference is only written when
        // the value actually changes.
        boolean hasChanged = this.enabled != enabled;
        this.enabled = enabled;

        for (Analytics provider : providers) {
            provider.setEnabled(enabled);
        }

        if (hasChanged) {
            //
            // Update the user default used on next run to remind us
            // if analytics is enabled or not
            //
            UserDefaults userDefaults = new UserDefaults();
            // The saved value is what the constructor reads on the next launch, overriding the
            // configured default.
            userDefaults.setBool(enabled, ANALYTICS_TRACKING_ENABLED);
            userDefaults.synchronize();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

}
