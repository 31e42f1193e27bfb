/*
 * Declares the typed handle for the external tab screen. It exposes a content container, the
 * toolbar with its enclosing frame, a custom-view frame and a mini audio player frame, plus a
 * bindable BoltTheme. Every static inflate and bind factory ends in ViewDataBinding with
 * R.layout.activity_external_tab. A concrete subclass provides setTheme.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityExternalTabBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout toolbarCustomView;

  @NonNull
  public final FrameLayout toolbarFrame;

  /**
   * Holds the theme last given to setTheme; it is null until then.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views are stored in parameter order, so the subclass must pass them in exactly this order.
   */
  protected ActivityExternalTabBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, FrameLayout miniAudioPlayer, Toolbar toolbar,
      FrameLayout toolbarCustomView, FrameLayout toolbarFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.toolbarCustomView = toolbarCustomView;
    this.toolbarFrame = toolbarFrame;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Uses the default component and inflates under root, attaching only if attachToRoot is true and
   * root is non-null.
   */
  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent, so the root view is returned unattached.
   */
  @NonNull
  @Deprecated
  public static ActivityExternalTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityExternalTabBinding>inflateInternal(inflater, R.layout.activity_external_tab, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_external_tab instead of inflating a new one.
   */
  @NonNull
  public static ActivityExternalTabBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityExternalTabBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityExternalTabBinding)bind(component, view, R.layout.activity_external_tab);
  }
}
