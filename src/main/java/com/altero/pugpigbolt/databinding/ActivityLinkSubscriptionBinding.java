/*
 * Declares the view-binding type for the link-subscription layout. It exposes the toolbar, the
 * video background frame, the web view and the LinearLayout around the web view as final fields,
 * plus a bindable theme. Subclasses supply setTheme and apply the theme's colours. The static
 * inflate and bind overloads all resolve to the activity_link_subscription layout id, using the
 * default binding component unless one is passed.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityLinkSubscriptionBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final WebView webview;

  @NonNull
  public final LinearLayout webviewParent;

  /**
   * Bindable so that theme changes announced with BR.theme reach registered observers; null until
   * setTheme is called.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument must already be cast to its declared type; the parent constructor records
   * the root and the count of watched observable fields.
   */
  protected ActivityLinkSubscriptionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Toolbar toolbar, FrameLayout videoBackground, WebView webview,
      LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webview = webview;
    this.webviewParent = webviewParent;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the parent only supplies layout parameters and the root is returned
    // unattached.
    return ViewDataBinding.<ActivityLinkSubscriptionBinding>inflateInternal(inflater, R.layout.activity_link_subscription, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLinkSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent, so the root gets no layout parameters from one and must be added to a hierarchy
    // by the caller.
    return ViewDataBinding.<ActivityLinkSubscriptionBinding>inflateInternal(inflater, R.layout.activity_link_subscription, null, false, component);
  }

  public static ActivityLinkSubscriptionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityLinkSubscriptionBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityLinkSubscriptionBinding)bind(component, view, R.layout.activity_link_subscription);
  }
}
