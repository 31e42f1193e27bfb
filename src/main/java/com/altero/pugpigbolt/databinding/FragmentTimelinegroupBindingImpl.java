/*
 * Concrete timeline group binding that applies a BoltTheme's timeline background: image, scale
 * type, visibility and root colour. The constructor locates seven views, clears the tags of the
 * three views located by tag, and calls invalidateAll. A long dirty mask guarded by this object's
 * monitor records a theme change (0x1, from setTheme or setVariable) and a full invalidation
 * (0x2). executeBindings swaps the mask for zero and, if either bit was set, reads the four theme
 * values and applies them.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentTimelinegroupBindingImpl extends FragmentTimelinegroupBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots for views found by id alone: loading indicator 3, error view 4, tab bar 5, view
        // pager 6. Slots 0 to 2 come from binding tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loading_indicator, 3);
        sViewsWithIds.put(R.id.timelinegroup_error, 4);
        sViewsWithIds.put(R.id.tabbar, 5);
        sViewsWithIds.put(R.id.viewpager, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.FrameLayout mboundView1;

    public FragmentTimelinegroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots in all: 0 is the root LinearLayout, 1 a FrameLayout, 2 the background image,
        // and 3 to 6 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentTimelinegroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.view.View) bindings[3]
            , (com.google.android.material.tabs.TabLayout) bindings[5]
            , (android.view.View) bindings[4]
            , (com.altero.pugpigbolt.ui.views.ViewPager) bindings[6]
            );
        // Clears the tags used to find the three tag-located views, so view tags are free once
        // mapping is done.
        this.backgroundImage.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the mask with the invalidation bit, dropping any pending theme bit.
                // executeBindings still applies everything because it tests against 0x3.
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
        // Only the theme id is recognised; other ids return false and change nothing.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the theme before raising bit 0x1, so the pass that follows reads the new value.
     * Repeated calls before that pass runs coalesce into one pass.
     */
    public void setTheme(@Nullable com.altero.pugpigbolt.domain.BoltTheme Theme) {
        this.mTheme = Theme;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The snapshot and clear happen under the lock, so a theme set during the pass raises its
        // bit again and gets its own pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // When the theme is null, visibility stays 0, which is View.VISIBLE, the colour stays 0,
        // which is transparent, and the drawable stays null.
        int theme_timelineBackgroundImageVisible = 0;
        int theme_timelineBackgroundColour = 0;
        android.graphics.drawable.Drawable theme_timelineBackgroundImage = null;
        android.widget.ImageView.ScaleType theme_timelineBackgroundImageScaleType = null;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // Example: after setTheme the mask is 0x1, and 0x1 & 0x3 = 1, so the theme values are
        // read.
        if ((dirtyFlags & 0x3L) != 0) {

                if (theme != null) {
                    theme_timelineBackgroundImageVisible = theme.getTimeline_backgroundImageVisible();
                    theme_timelineBackgroundImage = theme.getTimeline_backgroundImage();
                    theme_timelineBackgroundColour = theme.getTimeline_backgroundColour();
                    theme_timelineBackgroundImageScaleType = theme.getTimeline_backgroundImageScaleType();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.backgroundImage, theme_timelineBackgroundImage);
            this.backgroundImage.setScaleType(theme_timelineBackgroundImageScaleType);
            // The visibility is an int taken from the theme and passed directly to setVisibility.
            this.backgroundImage.setVisibility(theme_timelineBackgroundImageVisible);
            // The colour becomes a ColorDrawable background on the root LinearLayout held in
            // mboundView0.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_timelineBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
