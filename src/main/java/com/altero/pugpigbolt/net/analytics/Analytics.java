/*
 * Defines the contract an analytics backend implements, plus the shared names callers pass into
 * it: event name constants, Dimension keys, Cost values and the AnalyticsParam value holder.
 * Callers report actions through sendEvent and screen views through setScreen, each with a map of
 * extra dimension strings. setEnabled switches reporting on or off.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public interface Analytics {
	/**
	 * Interface fields are implicitly public static final, so these prefix strings are constants
	 * shared by every implementation.
	 */
	public final String CustomSchemeName = "http://schema.pugpig.com/custom_analytics/";
	public final String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";

	/**
	 * Being an interface field, this is a compile-time constant fixed at null and can never be
	 * assigned another value.
	 */
	static final String userIdentifier = null;

	/**
	 * Nested types in an interface are implicitly public and static, so these can be used as
	 * Analytics.Cost without an instance.
	 */
	enum Cost {
		Paid,
		Free,
		Sample
	}

	/**
	 * Constant names are written exactly as their string form, so name() on pugpigFeed yields
	 * "pugpigFeed". Renaming a constant therefore changes the text it produces.
	 */
	enum Dimension {
		pugpigAudioElapsedSeconds,
		pugpigAudioTotalSeconds,
		pugpigFeed,
		pugpigOrientation,
		pugpigConnectivity,
		pugpigSubscriberStatus,
		pugpigEditionID,
		pugpigEditionName,
		pugpigEditionCost,
		pugpigPageType,
		pugpigPageNumber,
		pugpigPageName,
		pugpigSection,
		pugpigAuthor,
		pugpigURL,
		pugpigError,
		pugpigLayout,
		pugpigOrigin,
		pugpigWidgetData,
		pugpigID,
		pugpigStoryCost,

		/**
		 * These four constants use an internal prefix instead of pugpig and cover price amount,
		 * currency, transaction id and store provider.
		 */
		internalPriceAmount,
		internalPriceCurrency,
		internalTransactionId,
		internalStoreProvider
	}

	/**
	 * Holds one value plus a map of extra key/value strings.
	 */
	static final class AnalyticsParam {
		public String value;
		public Map<String, String> supplimentalData = new HashMap<String, String>();

		/**
		 * This constructor replaces the default empty map with the caller's map, which may be
		 * null.
		 */
		public AnalyticsParam(String val, Map<String, String> data) {
			value = val;
			supplimentalData = data;
		}

		/**
		 * This constructor keeps the field's default empty HashMap, so supplimentalData is
		 * non-null here.
		 */
		public AnalyticsParam(String val) {
			value = val;

		}
	}

	/**
	 * Each constant's value equals its own field name, so a name can be passed, logged or compared
	 * as the same text.
	 */
	static class EventName {

		public static final String BoltNavigatorOpen ="BoltNavigatorOpen";
		public static final String BoltNavigatorClose ="BoltNavigatorClose";
		public static final String BoltNavigatorItemSelected ="BoltNavigatorItemSelected";
		public static final String BoltLoginSelected ="BoltLoginSelected";
		public static final String BoltLogin ="BoltLogin";
		public static final String BoltLoginFailed ="BoltLoginFailed";
		public static final String BoltLogout ="BoltLogout";
		public static final String BoltToolbarIconTapped ="BoltToolbarIconTapped";
		public static final String BoltIconChanged ="BoltIconChanged";
		public static final String BoltSinglePurchaseSelected ="BoltSinglePurchaseSelected";
		public static final String BoltSinglePurchase ="BoltSinglePurchase";
		public static final String BoltSwipeForward ="BoltSwipeForward";
		public static final String BoltSwipeBackward ="BoltSwipeBackward";
		public static final String BoltTimelineSetChosen ="BoltTimelineSetChosen";
		public static final String BoltTimelinePickerTapped ="BoltTimelinePickerTapped";
		public static final String BoltTimelinePullToRefresh ="BoltTimelinePullToRefresh";
		public static final String BoltShare ="BoltShare";
		public static final String BoltShareOpened ="BoltShareOpened";
		public static final String BoltSave ="BoltSave";
		public static final String BoltUnsave ="BoltUnsave";
		public static final String BoltTap ="BoltTap";
		public static final String BoltAudioPlay ="BoltAudioPlay";
		public static final String BoltExternalLinkOpened ="BoltExternalLinkOpened";
		public static final String BoltOnboardingActionTapped ="BoltOnboardingActionTapped";
		public static final String BoltOnboardingCompleted ="BoltOnboardingCompleted";
		public static final String BoltOnboardingSkipped ="BoltOnboardingSkipped";
		public static final String BoltMeterDisplayShown ="BoltMeterDisplayShown";
		public static final String BoltMeterDisplayTapped ="BoltMeterDisplayTapped";
		public static final String BoltPaywallDisplayed ="BoltPaywallDisplayed";
		public static final String BoltPaywallDismissed ="BoltPaywallDismissed";
		public static final String BoltSubscriptionClicked ="BoltSubscriptionClicked";
		public static final String BoltSubscriptionChosen ="BoltSubscriptionChosen";
		public static final String BoltSubscriptionPurchase ="BoltSubscriptionPurchase";
		public static final String BoltNotificationOpen ="BoltNotificationOpen";
		public static final String BoltStorefrontFilterTapped ="BoltStorefrontFilterTapped";
		public static final String BoltTrackingToggled ="BoltTrackingToggled";
		public static final String BoltAudioPause ="BoltAudioPause";
		public static final String BoltAudioTrackComplete ="BoltAudioTrackComplete";
		public static final String BoltAudioStartedPlaying ="BoltAudioStartedPlaying";
		public static final String BoltAudioOfflineToggle ="BoltAudioOfflineToggle";
		public static final String BoltAudioSkipBack ="BoltAudioSkipBack";
		public static final String BoltAudioSkipForward ="BoltAudioSkipForward";
		public static final String BoltAudioAddToQueue ="BoltAudioAddToQueue";
		public static final String BoltAudioClear ="BoltAudioClear";
		public static final String BoltVoucherRedemptionSuccess ="BoltVoucherRedemptionSuccess";
		public static final String BoltVoucherRedemptionFail ="BoltVoucherRedemptionFail";
		public static final String BoltTabTapped ="BoltTabTapped";
		public static final String BoltRestorePurchases ="BoltRestorePurchases";
	}

	/**
	 * Reports one event using an EventName string, a data string, an optional AnalyticsParam and
	 * extra dimension values.
	 */
	void sendEvent(String event, String data, AnalyticsParam value, Map<String, String> data_dim);
	/**
	 * Records a screen view for the given activity and title, with extra dimension values.
	 */
	void setScreen(Activity activity, String title, Map<String, String> data_dim);
	/**
	 * Turns event and screen reporting on or off for this implementation.
	 */
	void setEnabled(boolean enabled);
}
