/*
 * Turns Android layout resource ids and root-view tags into data-binding objects for the app's 25
 * bound layouts. getDataBinder first maps an R.layout id to a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, then checks that the root view carries the matching "layout/<name>_0"
 * tag before building that layout's BindingImpl. getLayoutId goes the other way, from a tag string
 * back to the R.layout id, through InnerLayoutIdLookup, while convertBrIdToString turns a binding
 * variable id into its name through InnerBrLookup. collectDependencies hands back one more mapper,
 * from the base adapters library, alongside this one.
 */
package com.altero.pugpigbolt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.databinding.ActivityAnalyticsConsentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityAuthBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityCustomSettingsBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityExternalTabBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityImageGalleryBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityLinkSubscriptionBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBindingImpl;
import com.altero.pugpigbolt.databinding.ActivitySubscribeBindingImpl;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentContentBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentFeedSelectBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentGalleryImageBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentMeteredPaywallBannerBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentOnboardingBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentPaywallBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBindingImpl;
import com.altero.pugpigbolt.databinding.FragmentWebviewBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSettingsBannerBindingImpl;
import com.altero.pugpigbolt.databinding.ViewSubscribeOptionBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The layout constants, the static lookup block, the switch in getDataBinder and
 * InnerLayoutIdLookup must all list the same layouts with the same tag strings. A layout added to
 * the lookup but not to the switch falls through and gets null. A tag string that differs between
 * the switch and InnerLayoutIdLookup makes getLayoutId and getDataBinder disagree about that
 * layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run from 1 to 25 and never use 0, because SparseIntArray.get returns 0 for a missing
   * key. The "localizedLayoutId > 0" tests in both getDataBinder overloads rely on 0 meaning "not
   * one of this mapper's layouts", so no constant here may be 0 or negative.
   */
  private static final int LAYOUT_ACTIVITYANALYTICSCONSENT = 1;
  private static final int LAYOUT_ACTIVITYAUDIOPLAYER = 2;
  private static final int LAYOUT_ACTIVITYAUTH = 3;
  private static final int LAYOUT_ACTIVITYCONTENT = 4;
  private static final int LAYOUT_ACTIVITYCUSTOMSETTINGS = 5;
  private static final int LAYOUT_ACTIVITYEXTERNALTAB = 6;
  private static final int LAYOUT_ACTIVITYIMAGEGALLERY = 7;
  private static final int LAYOUT_ACTIVITYLINKSUBSCRIPTION = 8;
  private static final int LAYOUT_ACTIVITYONBOARDING = 9;
  private static final int LAYOUT_ACTIVITYSAVEDTIMELINE = 10;
  private static final int LAYOUT_ACTIVITYSETTINGSCONTENT = 11;
  private static final int LAYOUT_ACTIVITYSUBSETTING = 12;
  private static final int LAYOUT_ACTIVITYSUBSCRIBE = 13;
  private static final int LAYOUT_ACTIVITYTABCONTAINER = 14;
  private static final int LAYOUT_FRAGMENTCONTENT = 15;
  private static final int LAYOUT_FRAGMENTFEEDSELECT = 16;
  private static final int LAYOUT_FRAGMENTGALLERYIMAGE = 17;
  private static final int LAYOUT_FRAGMENTMETEREDPAYWALLBANNER = 18;
  private static final int LAYOUT_FRAGMENTONBOARDING = 19;
  private static final int LAYOUT_FRAGMENTPAYWALL = 20;
  private static final int LAYOUT_FRAGMENTSTOREFRONTGROUP = 21;
  private static final int LAYOUT_FRAGMENTTIMELINEGROUP = 22;
  private static final int LAYOUT_FRAGMENTWEBVIEW = 23;
  private static final int LAYOUT_VIEWSETTINGSBANNER = 24;
  private static final int LAYOUT_VIEWSUBSCRIBEOPTION = 25;
  /**
   * Keys are R.layout resource ids and values are the local constants above, so a switch over
   * small, dense ints can be used instead of resource ids. The initial capacity of 25 equals the
   * number of put calls in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(25);
  static {
    // Runs once, when the class is initialised, so the table is full before any override can read
    // it. Each R.layout id appears once here, so no entry overwrites another.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_analytics_consent, LAYOUT_ACTIVITYANALYTICSCONSENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_player, LAYOUT_ACTIVITYAUDIOPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_auth, LAYOUT_ACTIVITYAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_content, LAYOUT_ACTIVITYCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_custom_settings, LAYOUT_ACTIVITYCUSTOMSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_external_tab, LAYOUT_ACTIVITYEXTERNALTAB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_image_gallery, LAYOUT_ACTIVITYIMAGEGALLERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_link_subscription, LAYOUT_ACTIVITYLINKSUBSCRIPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_onboarding, LAYOUT_ACTIVITYONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_saved_timeline, LAYOUT_ACTIVITYSAVEDTIMELINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings_content, LAYOUT_ACTIVITYSETTINGSCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_sub_setting, LAYOUT_ACTIVITYSUBSETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_subscribe, LAYOUT_ACTIVITYSUBSCRIBE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_tabcontainer, LAYOUT_ACTIVITYTABCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content, LAYOUT_FRAGMENTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_feed_select, LAYOUT_FRAGMENTFEEDSELECT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gallery_image, LAYOUT_FRAGMENTGALLERYIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_metered_paywall_banner, LAYOUT_FRAGMENTMETEREDPAYWALLBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_onboarding, LAYOUT_FRAGMENTONBOARDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_paywall, LAYOUT_FRAGMENTPAYWALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_storefrontgroup, LAYOUT_FRAGMENTSTOREFRONTGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_timelinegroup, LAYOUT_FRAGMENTTIMELINEGROUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_settings_banner, LAYOUT_VIEWSETTINGSBANNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_subscribe_option, LAYOUT_VIEWSUBSCRIBEOPTION);
  }
  /**
   * Example: for R.layout.fragment_webview the lookup gives 23, so the tag must equal
   * "layout/fragment_webview_0" and a FragmentWebviewBindingImpl is returned for component and
   * view. A layout id not in the table gives 0, skips all checks and returns null without reading
   * the tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the tag of the given view is read. For a layout this mapper knows, a null tag throws
      // a RuntimeException before any case runs, so a view of a known layout without a tag never
      // reaches the switch.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every local id from 1 to 25 has its own case, and each case either returns a binding or
      // throws. So the switch needs no default, and for a known layout the final return is never
      // reached.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYANALYTICSCONSENT: {
          // The tag is compared with equals against one exact string, so only a String with
          // exactly that text is accepted. A tag of another type or with any other suffix falls
          // through to the IllegalArgumentException, whose message includes the tag received, to
          // help trace the mismatch.
          if ("layout/activity_analytics_consent_0".equals(tag)) {
            return new ActivityAnalyticsConsentBindingImpl(component, view);
          }
          // A non-null tag that does not match means the view was not inflated from this layout's
          // bound form. The code throws here instead of returning null.
          throw new IllegalArgumentException("The tag for activity_analytics_consent is invalid. Received: " + tag);
        }
        // The remaining cases follow the same shape as the one above: one accepted tag string per
        // layout, then a constructor call with component and view. If a layout's name changes, the
        // tag string, the message text and the matching entry in InnerLayoutIdLookup must all
        // change together.
        case  LAYOUT_ACTIVITYAUDIOPLAYER: {
          if ("layout/activity_audio_player_0".equals(tag)) {
            return new ActivityAudioPlayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_audio_player is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYAUTH: {
          if ("layout/activity_auth_0".equals(tag)) {
            return new ActivityAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_auth is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCONTENT: {
          if ("layout/activity_content_0".equals(tag)) {
            return new ActivityContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYCUSTOMSETTINGS: {
          if ("layout/activity_custom_settings_0".equals(tag)) {
            return new ActivityCustomSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_custom_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYEXTERNALTAB: {
          if ("layout/activity_external_tab_0".equals(tag)) {
            return new ActivityExternalTabBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_external_tab is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYIMAGEGALLERY: {
          if ("layout/activity_image_gallery_0".equals(tag)) {
            return new ActivityImageGalleryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_gallery is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLINKSUBSCRIPTION: {
          if ("layout/activity_link_subscription_0".equals(tag)) {
            return new ActivityLinkSubscriptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_link_subscription is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYONBOARDING: {
          if ("layout/activity_onboarding_0".equals(tag)) {
            return new ActivityOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSAVEDTIMELINE: {
          if ("layout/activity_saved_timeline_0".equals(tag)) {
            return new ActivitySavedTimelineBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_saved_timeline is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSETTINGSCONTENT: {
          if ("layout/activity_settings_content_0".equals(tag)) {
            return new ActivitySettingsContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings_content is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSETTING: {
          if ("layout/activity_sub_setting_0".equals(tag)) {
            return new ActivitySubSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_sub_setting is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSUBSCRIBE: {
          if ("layout/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTABCONTAINER: {
          if ("layout/activity_tabcontainer_0".equals(tag)) {
            return new ActivityTabcontainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_tabcontainer is invalid. Received: " + tag);
        }
        // Fragment layouts are checked the same way as activity layouts. The fragment_ prefix
        // inside the tag string is part of the exact text compared.
        case  LAYOUT_FRAGMENTCONTENT: {
          if ("layout/fragment_content_0".equals(tag)) {
            return new FragmentContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFEEDSELECT: {
          if ("layout/fragment_feed_select_0".equals(tag)) {
            return new FragmentFeedSelectBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed_select is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTGALLERYIMAGE: {
          if ("layout/fragment_gallery_image_0".equals(tag)) {
            return new FragmentGalleryImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_gallery_image is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMETEREDPAYWALLBANNER: {
          if ("layout/fragment_metered_paywall_banner_0".equals(tag)) {
            return new FragmentMeteredPaywallBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_metered_paywall_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTONBOARDING: {
          if ("layout/fragment_onboarding_0".equals(tag)) {
            return new FragmentOnboardingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_onboarding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPAYWALL: {
          if ("layout/fragment_paywall_0".equals(tag)) {
            return new FragmentPaywallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_paywall is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSTOREFRONTGROUP: {
          if ("layout/fragment_storefrontgroup_0".equals(tag)) {
            return new FragmentStorefrontgroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_storefrontgroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTTIMELINEGROUP: {
          if ("layout/fragment_timelinegroup_0".equals(tag)) {
            return new FragmentTimelinegroupBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_timelinegroup is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTWEBVIEW: {
          if ("layout/fragment_webview_0".equals(tag)) {
            return new FragmentWebviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
        }
        // The view_ layouts at the end of the table are handled like the rest, with ids 24 and 25.
        case  LAYOUT_VIEWSETTINGSBANNER: {
          if ("layout/view_settings_banner_0".equals(tag)) {
            return new ViewSettingsBannerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_settings_banner is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWSUBSCRIBEOPTION: {
          if ("layout/view_subscribe_option_0".equals(tag)) {
            return new ViewSubscribeOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_subscribe_option is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id was missing from INTERNAL_LAYOUT_ID_LOOKUP, because every
    // known id returns or throws inside the switch.
    return null;
  }

  /**
   * For a layout bound from several root views. A null or empty array returns null at once, before
   * the lookup, so views[0] is never read out of bounds. For a known layout, only the first view's
   * tag is checked, and a null tag throws. For every layout in this table, the method returns null
   * and builds no binding.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same lookup and the same 0-means-unknown rule as the single-view overload.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a root-view tag back into its R.layout id. Example: "layout/activity_auth_0" gives
   * R.layout.activity_auth, while null, or a string not in the table such as one with a different
   * suffix, gives 0. Because the table sits in a nested static class, Java builds it only when
   * this method first reads InnerLayoutIdLookup.sKeys.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // HashMap.get returns null for a missing key, and the null check stops the Integer being
    // unboxed into a NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Gives the name of a binding variable id: 0 gives "_all" and 1 gives "theme". SparseArray.get
   * returns null for any other id, and that null is passed straight back to the caller.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new one-element list on each call, holding a fresh instance of the base adapters
   * mapper. The capacity of 1 matches that single add.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder for the binding variable names read by convertBrIdToString. Java fills it on first
   * access, not when the outer class loads.
   */
  private static class InnerBrLookup {
    /**
     * Capacity 2 matches the two entries put in the static block below.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "theme");
    }
  }

  /**
   * Holder for the tag-to-layout table read by getLayoutId. Each key must equal, character for
   * character, the string that getDataBinder's switch accepts for the same layout, or the two
   * directions stop matching.
   */
  private static class InnerLayoutIdLookup {
    /**
     * Capacity 25 matches the entry count below and the size of INTERNAL_LAYOUT_ID_LOOKUP.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(25);

    static {
      // Each value is the R.layout id, not the local constant, so getLayoutId returns real
      // resource ids that can be fed back into getDataBinder.
      sKeys.put("layout/activity_analytics_consent_0", R.layout.activity_analytics_consent);
      sKeys.put("layout/activity_audio_player_0", R.layout.activity_audio_player);
      sKeys.put("layout/activity_auth_0", R.layout.activity_auth);
      sKeys.put("layout/activity_content_0", R.layout.activity_content);
      sKeys.put("layout/activity_custom_settings_0", R.layout.activity_custom_settings);
      sKeys.put("layout/activity_external_tab_0", R.layout.activity_external_tab);
      sKeys.put("layout/activity_image_gallery_0", R.layout.activity_image_gallery);
      sKeys.put("layout/activity_link_subscription_0", R.layout.activity_link_subscription);
      sKeys.put("layout/activity_onboarding_0", R.layout.activity_onboarding);
      sKeys.put("layout/activity_saved_timeline_0", R.layout.activity_saved_timeline);
      sKeys.put("layout/activity_settings_content_0", R.layout.activity_settings_content);
      sKeys.put("layout/activity_sub_setting_0", R.layout.activity_sub_setting);
      sKeys.put("layout/activity_subscribe_0", R.layout.activity_subscribe);
      sKeys.put("layout/activity_tabcontainer_0", R.layout.activity_tabcontainer);
      sKeys.put("layout/fragment_content_0", R.layout.fragment_content);
      sKeys.put("layout/fragment_feed_select_0", R.layout.fragment_feed_select);
      sKeys.put("layout/fragment_gallery_image_0", R.layout.fragment_gallery_image);
      sKeys.put("layout/fragment_metered_paywall_banner_0", R.layout.fragment_metered_paywall_banner);
      sKeys.put("layout/fragment_onboarding_0", R.layout.fragment_onboarding);
      sKeys.put("layout/fragment_paywall_0", R.layout.fragment_paywall);
      sKeys.put("layout/fragment_storefrontgroup_0", R.layout.fragment_storefrontgroup);
      sKeys.put("layout/fragment_timelinegroup_0", R.layout.fragment_timelinegroup);
      sKeys.put("layout/fragment_webview_0", R.layout.fragment_webview);
      sKeys.put("layout/view_settings_banner_0", R.layout.view_settings_banner);
      sKeys.put("layout/view_subscribe_option_0", R.layout.view_subscribe_option);
    }
  }
}
