/*
 * Declares the typed view handles and the theme variable for the tab container screen, plus the
 * static entry points that inflate or bind the activity_tabcontainer layout. Each inflate and bind
 * overload without a component argument fetches DataBindingUtil's default component. It then
 * forwards to the matching deprecated overload, which calls the library's inflateInternal or bind
 * with this layout's ID. Subclasses receive the views through the protected constructor and must
 * implement setTheme; mTheme is kept here for getTheme to return.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityTabcontainerBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout contentview;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final BottomNavigationView navigationbar;

  @NonNull
  public final LinearLayout outerFrame;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view reference is assigned once to a final field, so callers can hold these references
   * for the binding's lifetime.
   */
  protected ActivityTabcontainerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout contentview, FrameLayout miniAudioPlayer, BottomNavigationView navigationbar,
      LinearLayout outerFrame, Toolbar toolbar, FrameLayout toolbarCustomView,
      FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentview = contentview;
    this.miniAudioPlayer = miniAudioPlayer;
    this.navigationbar = navigationbar;
    this.outerFrame = outerFrame;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityTabcontainerBinding>inflateInternal(inflater, R.layout.activity_tabcontainer, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null parent and attachToRoot false, so the view comes back detached and without
   * parent-derived layout parameters.
   */
  @NonNull
  @Deprecated
  public static ActivityTabcontainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityTabcontainerBinding>inflateInternal(inflater, R.layout.activity_tabcontainer, null, false, component);
  }

  @NonNull
  public static ActivityTabcontainerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Finds or creates the binding for a view that was already inflated from activity_tabcontainer,
   * using the given component.
   */
  @NonNull
  @Deprecated
  public static ActivityTabcontainerBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityTabcontainerBinding)bind(component, view, R.layout.activity_tabcontainer);
  }
}
