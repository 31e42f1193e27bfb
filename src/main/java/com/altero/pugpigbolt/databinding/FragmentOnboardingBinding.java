/*
 * Provides typed references to the twelve views of an onboarding page, from its buttons and text
 * to its image, video frame and spacer views. Static factories inflate fragment_onboarding or wrap
 * a view inflated from it. The layout declares no variables, so this type has no setter, getter or
 * theme field, and nothing on it restyles the views. The fields are set once in the constructor.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;

/**
 * Base binding for one onboarding page, with no bindable variables; OnboardingFragment themes
 * the views itself.
 */
public abstract class FragmentOnboardingBinding extends ViewDataBinding {
  @NonNull
  public final Button onboardingActionbutton;

  @NonNull
  public final ImageView onboardingBackgroundImage;

  @NonNull
  public final TextView onboardingBody;

  @NonNull
  public final View onboardingButtonspacer;

  @NonNull
  public final FrameLayout onboardingContainer;

  @NonNull
  public final ImageView onboardingImage;

  @NonNull
  public final FrameLayout onboardingImageContainer;

  @NonNull
  public final Button onboardingNextbutton;

  @NonNull
  public final Button onboardingSkipbutton;

  @NonNull
  public final TextView onboardingTitle;

  @NonNull
  public final View tabDotsPadding;

  @NonNull
  public final RelativeLayout videoFrame;

  /**
   * The root view itself is passed as onboardingContainer, so it is both the root and a named
   * field.
   */
  protected FragmentOnboardingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button onboardingActionbutton, ImageView onboardingBackgroundImage, TextView onboardingBody,
      View onboardingButtonspacer, FrameLayout onboardingContainer, ImageView onboardingImage,
      FrameLayout onboardingImageContainer, Button onboardingNextbutton,
      Button onboardingSkipbutton, TextView onboardingTitle, View tabDotsPadding,
      RelativeLayout videoFrame) {
    // All twelve arguments are stored as given with no null checks, so the @NonNull promises on
    // the fields rest on the caller.
    super(_bindingComponent, _root, _localFieldCount);
    this.onboardingActionbutton = onboardingActionbutton;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingBody = onboardingBody;
    this.onboardingButtonspacer = onboardingButtonspacer;
    this.onboardingContainer = onboardingContainer;
    this.onboardingImage = onboardingImage;
    this.onboardingImageContainer = onboardingImageContainer;
    this.onboardingNextbutton = onboardingNextbutton;
    this.onboardingSkipbutton = onboardingSkipbutton;
    this.onboardingTitle = onboardingTitle;
    this.tabDotsPadding = tabDotsPadding;
    this.videoFrame = videoFrame;
  }

  /**
   * A non-null root with attachToRoot false lends layout parameters only; with true, the page is
   * added to root.
   */
  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, R.layout.fragment_onboarding, root, attachToRoot, component);
  }

  /**
   * Inflates detached and parentless, using the default binding component.
   */
  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentOnboardingBinding>inflateInternal(inflater, R.layout.fragment_onboarding, null, false, component);
  }

  /**
   * Binds a view inflated from fragment_onboarding with the default binding component, which may
   * be null.
   */
  @NonNull
  public static FragmentOnboardingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOnboardingBinding bind(@NonNull View view, @Nullable Object component) {
    // Fails the cast unless the view was inflated from fragment_onboarding.
    return (FragmentOnboardingBinding)bind(component, view, R.layout.fragment_onboarding);
  }
}
