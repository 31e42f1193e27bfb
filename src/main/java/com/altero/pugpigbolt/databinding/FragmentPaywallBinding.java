/*
 * Declares the binding class for the fragment_paywall layout. It exposes the eight views that
 * layout binds as final non-null fields and holds one bindable theme variable, whose setter a
 * subclass supplies. Every static inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.fragment_paywall, and both bind overloads end in ViewDataBinding.bind with the same
 * layout id. The overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent(). The constructor is protected, so callers get an instance
 * only through these factories.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentPaywallBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout paywallBackground;

  @NonNull
  public final Button paywallCancelButton;

  @NonNull
  public final ImageView paywallImage;

  @NonNull
  public final TextView paywallIntroduction;

  @NonNull
  public final TextView paywallMessage;

  @NonNull
  public final Button paywallPurchaseButton;

  @NonNull
  public final Button paywallSignInButton;

  @NonNull
  public final Button paywallSubscribeButton;

  /**
   * Current theme, written by the subclass's setTheme and returned by getTheme; it stays null
   * until a theme is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentPaywallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout paywallBackground, Button paywallCancelButton, ImageView paywallImage,
      TextView paywallIntroduction, TextView paywallMessage, Button paywallPurchaseButton,
      Button paywallSignInButton, Button paywallSubscribeButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.paywallBackground = paywallBackground;
    this.paywallCancelButton = paywallCancelButton;
    this.paywallImage = paywallImage;
    this.paywallIntroduction = paywallIntroduction;
    this.paywallMessage = paywallMessage;
    this.paywallPurchaseButton = paywallPurchaseButton;
    this.paywallSignInButton = paywallSignInButton;
    this.paywallSubscribeButton = paywallSubscribeButton;
  }

  /**
   * Implementations store the theme in mTheme and schedule a rebind that restyles the paywall
   * views.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component argument goes straight to inflateInternal; parent and attachToRoot keep their
    // usual LayoutInflater meaning.
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy.
    return ViewDataBinding.<FragmentPaywallBinding>inflateInternal(inflater, R.layout.fragment_paywall, null, false, component);
  }

  public static FragmentPaywallBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPaywallBinding bind(@NonNull View view, @Nullable Object component) {
    // Attaches a binding to an already-inflated view; the cast holds only if the view came from
    // fragment_paywall.
    return (FragmentPaywallBinding)bind(component, view, R.layout.fragment_paywall);
  }
}
