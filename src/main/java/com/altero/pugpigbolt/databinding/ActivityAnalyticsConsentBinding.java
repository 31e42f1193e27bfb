package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * View binding for activity_analytics_consent, with a theme variable driving the colours and
 * fonts.
 */
public abstract class ActivityAnalyticsConsentBinding extends ViewDataBinding {
  @NonNull
  public final TextView analyticsConsentBody;

  @NonNull
  public final LinearLayout analyticsConsentButtons;

  @NonNull
  public final ImageView analyticsConsentImage;

  @NonNull
  public final TextView analyticsConsentTitle;

  @NonNull
  public final Button trackingConfirm;

  @NonNull
  public final SwitchCompat trackingToggle;

  /**
   * Its value is applied to the views only on the next rebind after setTheme.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected ActivityAnalyticsConsentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView analyticsConsentBody, LinearLayout analyticsConsentButtons,
      ImageView analyticsConsentImage, TextView analyticsConsentTitle, Button trackingConfirm,
      SwitchCompat trackingToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.analyticsConsentBody = analyticsConsentBody;
    this.analyticsConsentButtons = analyticsConsentButtons;
    this.analyticsConsentImage = analyticsConsentImage;
    this.analyticsConsentTitle = analyticsConsentTitle;
    this.trackingConfirm = trackingConfirm;
    this.trackingToggle = trackingToggle;
  }

  /**
   * Implementations must mark the binding dirty and request a rebind so the new theme is applied.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Inflates without a parent, so layout params from the root element are not applied.
   */
  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding does not support certain architectures, such as x86. Normal use does
   * not require passing it a DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    return ViewDataBinding.<ActivityAnalyticsConsentBinding>inflateInternal(inflater, R.layout.activity_analytics_consent, null, false, bindingComponent);
  }

  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding does not support certain architectures, such as x86. Normal use does
   * not require passing it a DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivityAnalyticsConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<ActivityAnalyticsConsentBinding>inflateInternal(inflater, R.layout.activity_analytics_consent, root, attachToRoot, bindingComponent);
  }

  /**
   * The view must be the root of an inflated activity_analytics_consent layout.
   */
  @NonNull
  public static ActivityAnalyticsConsentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent to avoid causing too many compilation errors in case
   * DataBinding does not support certain architectures, such as x86. Normal use does
   * not require passing it a DataBindingComponent.
   */
  @Deprecated
  @NonNull
  public static ActivityAnalyticsConsentBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    return (ActivityAnalyticsConsentBinding)bind(bindingComponent, view, R.layout.activity_analytics_consent);
  }
}
