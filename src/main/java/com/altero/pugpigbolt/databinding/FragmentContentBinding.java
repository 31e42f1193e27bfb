/*
 * Declares the view handles and the theme variable for the content fragment layout, with static
 * helpers that inflate or bind fragment_content. The overloads without a component pass
 * DataBindingUtil's default component to the deprecated overloads. Those call the library's
 * inflateInternal or bind with this layout's ID. contentContainer is a ViewStubProxy rather than a
 * plain view because that slot holds a stub whose real content is inflated later.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class FragmentContentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout advertContainer;

  @NonNull
  public final ImageView backgroundImage;

  /**
   * Until the stub is inflated, the proxy holds only the ViewStub, so its inflated view and
   * binding are not yet available.
   */
  @NonNull
  public final ViewStubProxy contentContainer;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final FrameLayout paywallBannerContainer;

  @NonNull
  public final FrameLayout paywallContainer;

  /**
   * Bindable backing field for BR.theme. getTheme returns it unchanged, and it is null before any
   * setTheme call.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * The view handles are final and set only here, so subclasses supply every view at construction
   * time.
   */
  protected FragmentContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout advertContainer, ImageView backgroundImage, ViewStubProxy contentContainer,
      ProgressBar loadingIndicator, FrameLayout paywallBannerContainer,
      FrameLayout paywallContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.advertContainer = advertContainer;
    this.backgroundImage = backgroundImage;
    this.contentContainer = contentContainer;
    this.loadingIndicator = loadingIndicator;
    this.paywallBannerContainer = paywallBannerContainer;
    this.paywallContainer = paywallContainer;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  /**
   * A parent passed with attachToRoot false still supplies layout parameters but does not receive
   * the view.
   */
  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * With a null parent, the view comes back detached and without parent-derived layout parameters.
   */
  @NonNull
  @Deprecated
  public static FragmentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentContentBinding>inflateInternal(inflater, R.layout.fragment_content, null, false, component);
  }

  @NonNull
  public static FragmentContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentContentBinding bind(@NonNull View view, @Nullable Object component) {
    // Finds or creates the binding for a view already inflated from fragment_content, using the
    // given component.
    return (FragmentContentBinding)bind(component, view, R.layout.fragment_content);
  }
}
