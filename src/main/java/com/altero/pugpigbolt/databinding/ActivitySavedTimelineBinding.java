/*
 * Declares the view-binding type for the saved-timeline layout. It exposes six views as final
 * fields: a background image, the mini audio player and timeline containers, the toolbar, a video
 * background and the LinearLayout parent, plus a bindable theme. Subclasses implement setTheme.
 * The static inflate and bind overloads each resolve to the activity_saved_timeline layout id,
 * using the default binding component when none is given.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public abstract class ActivitySavedTimelineBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backgroundImage;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final FrameLayout timelineContainer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FrameLayout videoBackground;

  @NonNull
  public final LinearLayout webviewParent;

  /**
   * Bindable so theme changes announced under BR.theme reach observers; getTheme returns it, and
   * it is null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * Every view argument arrives already cast from the mapped bindings array; _localFieldCount is
   * the number of observable fields the implementation watches.
   */
  protected ActivitySavedTimelineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView backgroundImage, FrameLayout miniAudioPlayer, FrameLayout timelineContainer,
      Toolbar toolbar, FrameLayout videoBackground, LinearLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backgroundImage = backgroundImage;
    this.miniAudioPlayer = miniAudioPlayer;
    this.timelineContainer = timelineContainer;
    this.toolbar = toolbar;
    this.videoBackground = videoBackground;
    this.webviewParent = webviewParent;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, the parent only lends layout parameters; true also adds the root to
    // it.
    return ViewDataBinding.<ActivitySavedTimelineBinding>inflateInternal(inflater, R.layout.activity_saved_timeline, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySavedTimelineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and unattached, so the caller must place the returned root in a
    // hierarchy.
    return ViewDataBinding.<ActivitySavedTimelineBinding>inflateInternal(inflater, R.layout.activity_saved_timeline, null, false, component);
  }

  public static ActivitySavedTimelineBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySavedTimelineBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so the view must come from the activity_saved_timeline
    // layout.
    return (ActivitySavedTimelineBinding)bind(component, view, R.layout.activity_saved_timeline);
  }
}
