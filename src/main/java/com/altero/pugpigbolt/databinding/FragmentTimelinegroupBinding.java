/*
 * Declares the binding for the fragment_timelinegroup layout: five views as final non-null fields,
 * plus a bindable theme variable. A subclass supplies the theme's setter, and getTheme returns its
 * current value. The views are a background ImageView, a loading indicator and an error view both
 * typed as plain View, a TabLayout and the app's ViewPager. The inflate overloads end in
 * ViewDataBinding.inflateInternal and the bind overloads in ViewDataBinding.bind, both with
 * R.layout.fragment_timelinegroup. The forms without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.ViewPager;

public abstract class FragmentTimelinegroupBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final View loadingIndicator;

  @NonNull
  public final TabLayout tabbar;

  @NonNull
  public final View timelinegroupError;

  @NonNull
  public final ViewPager viewpager;

  /**
   * The last theme handed to setTheme; null until one is set.
   */
  @Bindable
  protected BoltTheme mTheme;

  protected FragmentTimelinegroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backgroundImage, View loadingIndicator, TabLayout tabbar, View timelinegroupError,
      ViewPager viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backgroundImage = backgroundImage;
    this.loadingIndicator = loadingIndicator;
    this.tabbar = tabbar;
    this.timelinegroupError = timelinegroupError;
    this.viewpager = viewpager;
  }

  /**
   * Implementations store the theme and schedule a rebind that restyles the background image and
   * the root colour.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentTimelinegroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached, with no parent, so the caller must place the returned root view.
    return ViewDataBinding.<FragmentTimelinegroupBinding>inflateInternal(inflater, R.layout.fragment_timelinegroup, null, false, component);
  }

  public static FragmentTimelinegroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTimelinegroupBinding bind(@NonNull View view, @Nullable Object component) {
    // Valid only for a view inflated from fragment_timelinegroup; otherwise the cast fails.
    return (FragmentTimelinegroupBinding)bind(component, view, R.layout.fragment_timelinegroup);
  }
}
