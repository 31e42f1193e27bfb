/*
 * Declares the view-binding type for the image-gallery layout. It holds the pager, the mini audio
 * player container and the ConstraintLayout parent as final fields, plus the theme that
 * implementations bind. The static inflate and bind overloads each end in
 * ViewDataBinding.inflateInternal or bind with the activity_image_gallery layout id. They use the
 * default binding component when the caller gives none.
 */
package com.altero.pugpigbolt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.views.ViewPager;

public abstract class ActivityImageGalleryBinding extends ViewDataBinding {
  @NonNull
  public final ViewPager imagepager;

  @NonNull
  public final FrameLayout miniAudioPlayer;

  @NonNull
  public final ConstraintLayout webviewParent;

  /**
   * Bindable so that notifyPropertyChanged(BR.theme) in the implementation reaches observers; read
   * back through getTheme and null until set.
   */
  @Bindable
  protected BoltTheme mTheme;

  /**
   * _localFieldCount is the number of observable fields the implementation watches; the view
   * arguments arrive already cast from the mapped bindings array.
   */
  protected ActivityImageGalleryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewPager imagepager, FrameLayout miniAudioPlayer, ConstraintLayout webviewParent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imagepager = imagepager;
    this.miniAudioPlayer = miniAudioPlayer;
    this.webviewParent = webviewParent;
  }

  public abstract void setTheme(@Nullable BoltTheme theme);

  @Nullable
  public BoltTheme getTheme() {
    return mTheme;
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent supplies layout parameters, and attachToRoot decides whether the inflated root is
    // also added to it.
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityImageGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the returned root to a
    // view hierarchy itself.
    return ViewDataBinding.<ActivityImageGalleryBinding>inflateInternal(inflater, R.layout.activity_image_gallery, null, false, component);
  }

  public static ActivityImageGalleryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityImageGalleryBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityImageGalleryBinding)bind(component, view, R.layout.activity_image_gallery);
  }
}
