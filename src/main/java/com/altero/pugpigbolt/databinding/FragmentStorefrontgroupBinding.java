/*
 * Declares the binding for the fragment_storefrontgroup layout, which has no bound variables and
 * only exposes five views. Those views are a container LinearLayout, a loading ProgressBar, an
 * error view typed as plain View, a TabLayout tab bar and the app's ViewPager. The inflate
 * overloads end in ViewDataBinding.inflateInternal with R.layout.fragment_storefrontgroup, and the
 * bind overloads end in ViewDataBinding.bind with the same id. The versions without a component
 * use DataBindingUtil.getDefaultComponent(), and those without a parent inflate detached, leaving
 * the caller to add the root.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.views.ViewPager;

public abstract class FragmentStorefrontgroupBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar loadingMask;

  /**
   * Held as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View storefrontgroupError;

  @NonNull
  public final TabLayout tabbar;

  @NonNull
  public final ViewPager viewpager;

  protected FragmentStorefrontgroupBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout container, ProgressBar loadingMask,
      View storefrontgroupError, TabLayout tabbar, ViewPager viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.loadingMask = loadingMask;
    this.storefrontgroupError = storefrontgroupError;
    this.tabbar = tabbar;
    this.viewpager = viewpager;
  }

  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component is passed through unchanged; when attachToRoot is true and a parent is given,
    // the inflated view is added to that parent.
    return ViewDataBinding.<FragmentStorefrontgroupBinding>inflateInternal(inflater, R.layout.fragment_storefrontgroup, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentStorefrontgroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentStorefrontgroupBinding>inflateInternal(inflater, R.layout.fragment_storefrontgroup, null, false, component);
  }

  public static FragmentStorefrontgroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentStorefrontgroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast succeeds only for a view inflated from fragment_storefrontgroup.
    return (FragmentStorefrontgroupBinding)bind(component, view, R.layout.fragment_storefrontgroup);
  }
}
