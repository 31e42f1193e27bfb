/*
 * Declares the typed handle for the custom settings screen. It exposes the clear-cache and
 * force-crash buttons, the configuration-mode switch, the log-level spinner, the mini audio player
 * frame and the toolbar, plus a bindable BoltTheme. Every static factory ends in ViewDataBinding
 * with R.layout.activity_custom_settings. The subclass decides which views the theme styles.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivityCustomSettingsBinding extends ViewDataBinding {
  @NonNull
  public final Button clearCache;

  @NonNull
  public final SwitchCompat configurationMode;

  @NonNull
  public final Button forceCrash;

  @NonNull
  public final Spinner logLevelSelection;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Theme field that the subclass's binding pass reads; it is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The views are stored in parameter order, which the subclass must match slot for slot.
   */
  protected ActivityCustomSettingsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button clearCache, SwitchCompat configurationMode, Button forceCrash,
      Spinner logLevelSelection, FrameLayout miniAudioPlayer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.clearCache = clearCache;
    this.configurationMode = configurationMode;
    this.forceCrash = forceCrash;
    this.logLevelSelection = logLevelSelection;
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
  }

  /**
   * Implemented by the subclass, which decides whether a change schedules a rebind; null is
   * accepted.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * attachToRoot only has an effect when root is non-null.
   */
  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates without a parent and never attaches the result.
   */
  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCustomSettingsBinding>inflateInternal(inflater, R.layout.activity_custom_settings, null, false, component);
  }

  @NonNull
  public static ActivityCustomSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Expects a view that was inflated from activity_custom_settings.
   */
  @NonNull
  @Deprecated
  public static ActivityCustomSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCustomSettingsBinding)bind(component, view, R.layout.activity_custom_settings);
  }
}
