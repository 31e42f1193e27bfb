/*
 * Data-binding implementation that colours the audio player's toolbar from a BoltTheme. setTheme
 * and invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings then snapshots
 * and clears the bits and, if either bit is set, applies the theme's toolbar background and title
 * colours.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityAudioPlayerBindingImpl extends ActivityAudioPlayerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // containerView has an id but no binding expression, so it is found by id and placed in
        // slot 2; slot 1 is the toolbar and slot 0 the root LinearLayout.
        sViewsWithIds.put(R.id.containerView, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityAudioPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityAudioPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.Toolbar) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Sets the invalidation bit so the first pass styles the toolbar even before a theme is
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
            // Any id other than BR.theme is rejected with false.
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
            // Set under the lock that executeBindings uses to read and clear the flags, so a
            // concurrent change is not lost.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields exist here, so field changes never cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int audioplayerToolbarBackgroundColour = 0;
        int audioplayerToolbarTintColour = 0;

        if ((dirtyFlags & 0x3L) != 0) {


            // A null theme leaves both colours at 0, so the toolbar background becomes
            // transparent.
            if (theme != null) {
                // read theme.audioplayer_toolbar_backgroundColour
                audioplayerToolbarBackgroundColour = theme.getAudioplayer_toolbar_backgroundColour();
                // read theme.audioplayer_toolbar_tintColour
                audioplayerToolbarTintColour = theme.getAudioplayer_toolbar_tintColour();
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(audioplayerToolbarBackgroundColour));
            // The title colour is set only on API 21 and above, where android.widget.Toolbar
            // exists.
            if(getBuildSdkInt() >= 21) {
                this.toolbar.setTitleTextColor(audioplayerToolbarTintColour);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
