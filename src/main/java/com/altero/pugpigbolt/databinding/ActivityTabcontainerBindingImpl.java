/*
 * Colours the tab container's outer frame with the theme's timeline background colour. The
 * toolbar, content area, mini audio player and navigation bar are only handed to the parent as
 * references and are left as the layout defines them. setTheme and invalidateAll raise bits in
 * mDirtyFlags and request a rebind. executeBindings consumes those bits under the object lock
 * before setting that single background.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityTabcontainerBindingImpl extends ActivityTabcontainerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // All six child views are found by resource ID in slots 1 to 6. Slot 0 is the root, which
        // is why only outerFrame's tag is cleared.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar_frame, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.toolbar_custom_view, 3);
        sViewsWithIds.put(R.id.contentview, 4);
        sViewsWithIds.put(R.id.mini_audio_player, 5);
        sViewsWithIds.put(R.id.navigationbar, 6);
    }

    public ActivityTabcontainerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityTabcontainerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The root LinearLayout in slot 0 becomes outerFrame, so the themed background covers the
        // whole inflated layout.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[6]
            , (android.widget.LinearLayout) bindings[0]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[1]
            );
        this.outerFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The assignment clears a pending theme bit, yet 0x2 still falls inside mask 0x3,
                // so the next pass runs in full.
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

    /**
     * Only BR.theme is accepted. Other IDs return false, and a value that is not a BoltTheme makes
     * the cast throw ClassCastException.
     */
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
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    /**
     * Reads mTheme after zeroing the flags, so it picks up a theme stored just before the pass.
     * Example: setTheme(t) leaves the flags at 0x1, 0x1 & 0x3 is 1, and outerFrame gets a drawable
     * of t's timeline colour. With a null theme the colour stays 0 and the background is
     * transparent.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int timelineBackgroundColourTheme = 0;
        android.graphics.drawable.Drawable androidViewLayoutBackground = null;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read Theme.timelineBackgroundColour
                    timelineBackgroundColourTheme = theme.getTimeline_backgroundColour();
                }


                // read Converters.convertColorToDrawable(timelineBackgroundColourTheme)
                androidViewLayoutBackground = Converters.convertColorToDrawable(timelineBackgroundColourTheme);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            ViewBindingAdapter.setBackground(this.outerFrame, androidViewLayoutBackground);
        }
    }

    /**
     * No observable fields are registered, so this returns false and never marks the binding
     * dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): Theme
        flag 1 (0x2L): null
    flag mapping end*/
}
