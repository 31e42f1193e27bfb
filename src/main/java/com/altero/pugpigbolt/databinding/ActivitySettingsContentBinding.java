/*
 * Declares the views and the theme variable of the settings-content layout, and offers static
 * factories that produce a concrete binding for it. The inflate overloads inflate
 * R.layout.activity_settings_content through ViewDataBinding.inflateInternal, and the bind
 * overloads attach to a view that was already inflated. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(). Subclasses implement setTheme; getTheme only returns the
 * stored field.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
 * Base binding for a settings page shown in a web view, with a toolbar and the mini player.
 */
public abstract class ActivitySettingsContentBinding extends ViewDataBinding {
  /**
   * Holds the mini audio player, set once in the constructor.
   */
  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final WebView webview;

  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are stored as given, in the same order as their fields.
   */
  protected ActivitySettingsContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout miniAudioPlayer, Toolbar toolbar, FrameLayout videoBackground, WebView webview) {
    // _localFieldCount is the number of observable fields that the base class will track for this
    // binding.
    super(_bindingComponent, _root, _localFieldCount);
    this.miniAudioPlayer = miniAudioPlayer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webview = webview;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    // Returns the last theme that setTheme stored, or null before one is set.
    return mTheme;
  }

  @NonNull
  public static ActivitySettingsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the application-wide default binding component. When attachToRoot is true, the inflated
    // layout is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id chooses which binding class inflateInternal builds for the inflated views.
    return ViewDataBinding.<ActivitySettingsContentBinding>inflateInternal(inflater, R.layout.activity_settings_content, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySettingsContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and no attaching, the layout's root gets no layout params from a parent. The
    // caller must add the view to a container itself.
    return ViewDataBinding.<ActivitySettingsContentBinding>inflateInternal(inflater, R.layout.activity_settings_content, null, false, component);
  }

  @NonNull
  public static ActivitySettingsContentBinding bind(@NonNull View view) {
    // Attaches to an existing view instead of inflating a new one, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingsContentBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from activity_settings_content.
    return (ActivitySettingsContentBinding)bind(component, view, R.layout.activity_settings_content);
  }
}
