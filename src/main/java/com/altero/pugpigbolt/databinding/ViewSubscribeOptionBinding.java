/*
 * Base binding for one subscription option: it holds the root LinearLayout and the four text and
 * button views passed in by the subclass, plus a bindable theme whose setter the subclass
 * supplies. Static inflate and bind methods create or look up the binding for the
 * view_subscribe_option layout, with the non-deprecated overloads passing DataBindingUtil's
 * default component on to the deprecated ones.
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
 * Base binding for one subscription option; SubscribeActivity themes it per product.
 */
public abstract class ViewSubscribeOptionBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout subscribeOptionBackground;

  @NonNull
  public final Button subscribeOptionButton;

  @NonNull
  public final TextView subscribeOptionDescription;

  @NonNull
  public final TextView subscribeOptionSmallprint;

  @NonNull
  public final TextView subscribeOptionTitle;

  /**
   * Bindable, so the theme is a layout variable and setVariable with BR.theme reaches setTheme in
   * the subclass; it is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The root view itself is passed as subscribeOptionBackground.
   */
  protected ViewSubscribeOptionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout subscribeOptionBackground, Button subscribeOptionButton,
      TextView subscribeOptionDescription, TextView subscribeOptionSmallprint,
      TextView subscribeOptionTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.subscribeOptionBackground = subscribeOptionBackground;
    this.subscribeOptionButton = subscribeOptionButton;
    this.subscribeOptionDescription = subscribeOptionDescription;
    this.subscribeOptionSmallprint = subscribeOptionSmallprint;
    this.subscribeOptionTitle = subscribeOptionTitle;
  }

  /**
   * ViewSubscribeOptionBindingImpl implements this by storing the value in mTheme.
   */
  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    // Returns whatever setTheme last stored, or null before any call.
    return mTheme;
  }

  @NonNull
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the new view is added to root; with false root is used only for
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates view_subscribe_option and binds it, typed by the type argument.
    return ViewDataBinding.<ViewSubscribeOptionBinding>inflateInternal(inflater, R.layout.view_subscribe_option, root, attachToRoot, component);
  }

  @NonNull
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSubscribeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and no attaching, so the caller must add the returned root view itself.
    return ViewDataBinding.<ViewSubscribeOptionBinding>inflateInternal(inflater, R.layout.view_subscribe_option, null, false, component);
  }

  @NonNull
  public static ViewSubscribeOptionBinding bind(@NonNull View view) {
    // Binds an existing view instead of inflating one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSubscribeOptionBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from view_subscribe_option.
    return (ViewSubscribeOptionBinding)bind(component, view, R.layout.view_subscribe_option);
  }
}
