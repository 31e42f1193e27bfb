/*
 * Declares the views and the theme variable of the settings subpage layout, with static factories
 * that produce a concrete binding for it. The inflate overloads inflate
 * R.layout.activity_sub_setting through ViewDataBinding.inflateInternal, and the bind overloads
 * attach to an existing view. The overloads without a component fall back to
 * DataBindingUtil.getDefaultComponent(). Subclasses implement setTheme; getTheme returns the
 * stored field unchanged.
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

/**
 * Base binding for a settings subpage: a toolbar, a container the subpage fills and the mini
 * player.
 */
public abstract class ActivitySubSettingBinding extends ViewDataBinding {
  /**
   * The frame that the subpage's content is placed into, set once in the constructor.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final Toolbar toolbar;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are stored as given, in the same order as their fields.
   */
  protected ActivitySubSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout container, FrameLayout miniAudioPlayer, Toolbar toolbar) {
    // _localFieldCount sizes the base class's tracking of observable fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    // Null until setTheme stores a theme.
    return mTheme;
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component. attachToRoot decides whether the inflated view
    // is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id decides which concrete binding inflateInternal returns.
    return ViewDataBinding.<ActivitySubSettingBinding>inflateInternal(inflater, R.layout.activity_sub_setting, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the returned root is not attached, and the caller must place it in a
    // container.
    return ViewDataBinding.<ActivitySubSettingBinding>inflateInternal(inflater, R.layout.activity_sub_setting, null, false, component);
  }

  @NonNull
  public static ActivitySubSettingBinding bind(@NonNull View view) {
    // Binds a view that was already inflated, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubSettingBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from activity_sub_setting.
    return (ActivitySubSettingBinding)bind(component, view, R.layout.activity_sub_setting);
  }
}
