/*
 * Holds typed references to the subscribe screen's six views and its theme variable, and offers
 * static factories that inflate activity_subscribe or wrap a view already inflated from it. Every
 * factory ends in ViewDataBinding.inflateInternal or bind, which hand back the concrete subclass
 * for that layout. The view fields are set once in the constructor and never reassigned. mTheme is
 * left for the subclass's setTheme to write, and getTheme reads it back.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Base binding for the subscribe screen; the options container is filled with one
 * view_subscribe_option per store subscription.
 */
public abstract class ActivitySubscribeBinding extends ViewDataBinding {
  @NonNull
  public final Button subscribeCancelbutton;

  @NonNull
  public final TextView subscribeNotes;

  @NonNull
  public final LinearLayout subscribeOptions;

  @NonNull
  public final Button subscribeSigninbutton;

  @NonNull
  public final TextView subscribeSubtitle;

  @NonNull
  public final TextView subscribeTitle;

  /**
   * Null until setTheme is first called; getTheme returns it exactly as stored.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Views arrive in the same order as the fields and are stored unchanged, with no null checks.
   * _localFieldCount goes to the base class, which uses it to size its tracking of observed
   * fields.
   */
  protected ActivitySubscribeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button subscribeCancelbutton, TextView subscribeNotes, LinearLayout subscribeOptions,
      Button subscribeSigninbutton, TextView subscribeSubtitle, TextView subscribeTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeCancelbutton = subscribeCancelbutton;
    this.subscribeNotes = subscribeNotes;
    this.subscribeOptions = subscribeOptions;
    this.subscribeSigninbutton = subscribeSigninbutton;
    this.subscribeSubtitle = subscribeSubtitle;
    this.subscribeTitle = subscribeTitle;
  }

  /**
   * Declared here so callers holding this base type can set the theme; the layout-specific
   * subclass returned by inflate or bind supplies the body.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * With a non-null root and attachToRoot false, root only supplies layout parameters; with true,
   * the inflated layout is also added to root.
   */
  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySubscribeBinding>inflateInternal(inflater, R.layout.activity_subscribe, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, so the root view gets no layout parameters from a
   * container.
   */
  @NonNull
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySubscribeBinding>inflateInternal(inflater, R.layout.activity_subscribe, null, false, component);
  }

  /**
   * Wraps a view already inflated from activity_subscribe, using the default binding component,
   * which may be null.
   */
  @NonNull
  public static ActivitySubscribeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySubscribeBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from activity_subscribe.
    return (ActivitySubscribeBinding)bind(component, view, R.layout.activity_subscribe);
  }
}
