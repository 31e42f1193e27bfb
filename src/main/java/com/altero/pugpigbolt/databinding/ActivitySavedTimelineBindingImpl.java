/*
 * Binds the saved-timeline screen's views to a BoltTheme. The public constructor finds seven views
 * through mapBindings, the private one hands them to the base class, and executeBindings pushes
 * the theme's saved background image, scale type, visibility and colour onto them. setTheme and
 * invalidateAll only set bits in mDirtyFlags under the instance lock and then call requestRebind.
 * executeBindings later takes and clears those bits under the same lock, and it rewrites every
 * theme-driven property when either bit is set.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

/**
 * Seven slots: 0 and 1 come from tags, and 2 to 6 come from view ids.
 */
public class ActivitySavedTimelineBindingImpl extends ActivitySavedTimelineBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Keys are view ids and values are slot indexes in the array that mapBindings returns. The
        // indexes must match the casts in the private constructor; for example, R.id.toolbar maps
        // to slot 3, which is cast to Toolbar.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.webview_parent, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.timeline_container, 4);
        sViewsWithIds.put(R.id.mini_audio_player, 5);
        sViewsWithIds.put(R.id.video_background, 6);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivitySavedTimelineBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and fills an array of length 7. That count
        // must cover the highest slot index used here, 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivitySavedTimelineBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.FrameLayout) bindings[4]
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[2]
            );
        // The tags on the background image and the root were only the means by which mapBindings
        // found those views, so they are cleared once the views are held.
        this.backgroundImage.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the whole binding dirty, so the first executeBindings applies the theme state even
        // if setTheme is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because bit 1 alone already makes executeBindings
                // rewrite every property. A pending theme bit adds nothing.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells listeners on BR.theme that the value changed. The views themselves only change
        // later, when the scheduled rebind runs.
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because the local field count passed to the base constructor is 0, so no
        // observable fields are watched.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags under the lock means that a setTheme arriving during
            // the view updates sets a fresh bit and gets its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int theme_savedBackgroundImageVisible = 0;
        int theme_savedBackgroundColour = 0;
        android.graphics.drawable.Drawable theme_savedBackgroundImage = null;
        android.widget.ImageView.ScaleType theme_savedBackgroundImageScaleType = null;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // The mask 0x3 covers both the theme bit and the invalidate-all bit. With a null theme the
        // defaults stay: no drawable, no scale type, visibility 0 and colour 0.
        if ((dirtyFlags & 0x3L) != 0) {

                if (theme != null) {
                    theme_savedBackgroundImageVisible = theme.getSaved_backgroundImageVisible();
                    theme_savedBackgroundImage = theme.getSaved_backgroundImage();
                    theme_savedBackgroundColour = theme.getSaved_backgroundColour();
                    theme_savedBackgroundImageScaleType = theme.getSaved_backgroundImageScaleType();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.backgroundImage, theme_savedBackgroundImage);
            this.backgroundImage.setScaleType(theme_savedBackgroundImageScaleType);
            this.backgroundImage.setVisibility(theme_savedBackgroundImageVisible);
            // The colour goes on the root frame, behind the image.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_savedBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
