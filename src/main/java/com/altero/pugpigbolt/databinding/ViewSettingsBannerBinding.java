/*
 * Base binding for the settings banner cell: it holds the five view references that the subclass
 * constructor passes in, and offers static inflate and bind entry points for the
 * view_settings_banner layout. The non-deprecated overloads fill in DataBindingUtil's default
 * component and call the deprecated ones, which inflate or bind through ViewDataBinding.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Binding for the settings banner cell; it has no variables, only view references.
 */
public abstract class ViewSettingsBannerBinding extends ViewDataBinding {
  @NonNull
  public final Button settingsBannercellActionbutton;

  @NonNull
  public final TextView settingsBannercellBody;

  @NonNull
  public final ImageView settingsBannercellImage;

  @NonNull
  public final TextView settingsBannercellSubtitle;

  @NonNull
  public final TextView settingsBannercellTitle;

  protected ViewSettingsBannerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button settingsBannercellActionbutton, TextView settingsBannercellBody,
      ImageView settingsBannercellImage, TextView settingsBannercellSubtitle,
      TextView settingsBannercellTitle) {
    // _localFieldCount is the number of observed fields; the subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    // The references are final and set once, so they point at the same views for the binding's
    // whole life.
    this.settingsBannercellActionbutton = settingsBannercellActionbutton;
    this.settingsBannercellBody = settingsBannercellBody;
    this.settingsBannercellImage = settingsBannercellImage;
    this.settingsBannercellSubtitle = settingsBannercellSubtitle;
    this.settingsBannercellTitle = settingsBannercellTitle;
  }

  @NonNull
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates view_settings_banner and returns its binding, typed by the type argument.
    return ViewDataBinding.<ViewSettingsBannerBinding>inflateInternal(inflater, R.layout.view_settings_banner, root, attachToRoot, component);
  }

  @NonNull
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent: the view is inflated without a container's layout parameters and is not attached.
    return ViewDataBinding.<ViewSettingsBannerBinding>inflateInternal(inflater, R.layout.view_settings_banner, null, false, component);
  }

  @NonNull
  public static ViewSettingsBannerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewSettingsBannerBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for an already inflated view_settings_banner view, using the given
    // component.
    return (ViewSettingsBannerBinding)bind(component, view, R.layout.view_settings_banner);
  }
}
