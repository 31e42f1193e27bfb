/*
 * Exposes the paywall banner's two labels and its theme variable. Static factories inflate
 * fragment_metered_paywall_banner or attach to a view already inflated from it. Each factory
 * returns the layout's concrete subclass, whose setTheme writes mTheme and restyles the banner on
 * a later binding pass.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Base binding for the metered paywall banner: a description of the remaining free stories
 * and a call-to-action label; the whole banner takes the tap.
 */
public abstract class FragmentMeteredPaywallBannerBinding extends ViewDataBinding {
  @NonNull
  public final TextView paywallBannerCta;

  @NonNull
  public final TextView paywallBannerDescription;

  /**
   * Null until setTheme is first called; getTheme returns whatever was last stored.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are stored as given, in the same order as their fields.
   */
  protected FragmentMeteredPaywallBannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView paywallBannerCta, TextView paywallBannerDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.paywallBannerCta = paywallBannerCta;
    this.paywallBannerDescription = paywallBannerDescription;
  }

  /**
   * Abstract so callers can set the theme through this base type;
   * FragmentMeteredPaywallBannerBindingImpl supplies the body.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With a non-null root and attachToRoot false, root only provides layout parameters; with true,
   * the banner is added to it.
   */
  @NonNull
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentMeteredPaywallBannerBinding>inflateInternal(inflater, R.layout.fragment_metered_paywall_banner, root, attachToRoot, component);
  }

  /**
   * No parent and no attaching; the default binding component is used.
   */
  @NonNull
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeteredPaywallBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentMeteredPaywallBannerBinding>inflateInternal(inflater, R.layout.fragment_metered_paywall_banner, null, false, component);
  }

  /**
   * Binds a view inflated from fragment_metered_paywall_banner, using the default binding
   * component.
   */
  @NonNull
  public static FragmentMeteredPaywallBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMeteredPaywallBannerBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from fragment_metered_paywall_banner.
    return (FragmentMeteredPaywallBannerBinding)bind(component, view, R.layout.fragment_metered_paywall_banner);
  }
}
