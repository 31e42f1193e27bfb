/*
 * Holds the view handles and the theme variable for the feed selection layout, with static helpers
 * that inflate or bind fragment_feed_select. The overloads without a component fetch
 * DataBindingUtil's default component and forward to the deprecated overloads. Those call the
 * library's inflateInternal or bind with this layout's ID, while setTheme is left to a subclass.
 * The handles cover a confirm button, an option container with its scroll view, and title and
 * summary text.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentFeedSelectBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton confirmButton;

  @NonNull
  public final LinearLayout optionContainer;

  @NonNull
  public final ScrollView optionScroll;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  /**
   * Bindable so that BR.theme names this variable. It is null until a subclass's setTheme stores a
   * theme.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views are assigned once to final fields, so the same references stay valid for the binding's
   * lifetime.
   */
  protected FragmentFeedSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton confirmButton, LinearLayout optionContainer, ScrollView optionScroll,
      TextView summary, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.confirmButton = confirmButton;
    this.optionContainer = optionContainer;
    this.optionScroll = optionScroll;
    this.summary = summary;
    this.title = title;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With attachToRoot false, the parent supplies layout parameters only and does not receive the
   * view.
   */
  @NonNull
  @Deprecated
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentFeedSelectBinding>inflateInternal(inflater, R.layout.fragment_feed_select, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null parent and attachToRoot false, so the view comes back detached.
   */
  @NonNull
  @Deprecated
  public static FragmentFeedSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentFeedSelectBinding>inflateInternal(inflater, R.layout.fragment_feed_select, null, false, component);
  }

  @NonNull
  public static FragmentFeedSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Finds or creates the binding for a view already inflated from fragment_feed_select, using the
   * given component.
   */
  @NonNull
  @Deprecated
  public static FragmentFeedSelectBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentFeedSelectBinding)bind(component, view, R.layout.fragment_feed_select);
  }
}
