/*
 * Declares the typed handle for the authentication layout. It exposes the twelve views of
 * R.layout.activity_auth as public final fields and holds an optional BoltTheme. Every static
 * inflate and bind factory ends in ViewDataBinding with the activity_auth layout id. A concrete
 * subclass decides what setting the theme does.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Abstract so that the layout-specific subclass decides how a theme change reaches the views; this
 * type only carries the view references.
 */
public abstract class ActivityAuthBinding extends ViewDataBinding {
  @NonNull
  public final Button authCancel;

  @NonNull
  public final LinearLayout authContainer;

  @NonNull
  public final LinearLayout authFields;

  @NonNull
  public final Button authForgotten;

  @NonNull
  public final TextView authHelpheading;

  @NonNull
  public final ImageView authLogo;

  @NonNull
  public final TextView authMessage;

  @NonNull
  public final Button authNeedhelp;

  @NonNull
  public final ProgressBar authProgress;

  @NonNull
  public final Button authSubmit;

  @NonNull
  public final TextView authSubtitle;

  @NonNull
  public final TextView authTitle;

  /**
   * Backing field for the bindable theme property; it is null until the subclass's setTheme stores
   * a value, and getTheme returns it as stored.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Each view argument is stored exactly as passed, so a caller must supply them in this parameter
   * order, which is alphabetical by field name; _localFieldCount goes to ViewDataBinding
   * unchanged.
   */
  protected ActivityAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button authCancel, LinearLayout authContainer, LinearLayout authFields, Button authForgotten,
      TextView authHelpheading, ImageView authLogo, TextView authMessage, Button authNeedhelp,
      ProgressBar authProgress, Button authSubmit, TextView authSubtitle, TextView authTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authCancel = authCancel;
    this.authContainer = authContainer;
    this.authFields = authFields;
    this.authForgotten = authForgotten;
    this.authHelpheading = authHelpheading;
    this.authLogo = authLogo;
    this.authMessage = authMessage;
    this.authNeedhelp = authNeedhelp;
    this.authProgress = authProgress;
    this.authSubmit = authSubmit;
    this.authSubtitle = authSubtitle;
    this.authTitle = authTitle;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * Resolves the default DataBindingComponent and delegates to the four-argument inflate.
   */
  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates activity_auth and attaches it to root only when attachToRoot is true; root may be
   * null, and attachToRoot is then ignored.
   */
  @NonNull
  @Deprecated
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAuthBinding>inflateInternal(inflater, R.layout.activity_auth, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and never attaches, so the caller must add the returned root view
   * itself.
   */
  @NonNull
  @Deprecated
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityAuthBinding>inflateInternal(inflater, R.layout.activity_auth, null, false, component);
  }

  /**
   * Wraps a view that is already inflated instead of creating one; the view must come from
   * activity_auth, because the two-argument bind casts the result to this type.
   */
  @NonNull
  public static ActivityAuthBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAuthBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAuthBinding)bind(component, view, R.layout.activity_auth);
  }
}
