/*
 * Binds the settings subpage views to a BoltTheme. It paints the root linear layout with the
 * settings background colour and the toolbar with its background and title colours. The
 * constructor pair finds four views via mapBindings and passes three of them to the base class.
 * setTheme and invalidateAll set bits in mDirtyFlags under the instance lock and request a rebind.
 * executeBindings snapshots and clears those bits and applies all three colours when either bit is
 * set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

public class ActivitySubSettingBindingImpl extends ActivitySubSettingBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        // The root (slot 0) and the toolbar (slot 1) are found by tag. Only the container and the
        // mini player need id entries.
        sViewsWithIds.put(R.id.container, 2);
        sViewsWithIds.put(R.id.mini_audio_player, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySubSettingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Length 4 covers slots 0 to 3, the highest index in the table being 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActivitySubSettingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order follows the base constructor: container slot 2, mini player slot 3, toolbar slot
        // 1.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        // Clears the lookup tags from the toolbar and the root once the views are held.
        this.toolbar.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Ensures that the first rebind writes the colours even if no theme is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 alone makes executeBindings rewrite everything, so any earlier theme bit
                // is dropped.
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
        // Returns false for ids other than BR.theme. A non-BoltTheme value for that id throws on
        // the cast.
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
            // The bit must be set before requestRebind so that the pending pass applies this
            // theme.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because 0 local fields were registered.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and reset happen together, so a concurrent setTheme keeps its bit for a
            // later pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeSettingsBackgroundColour = 0;
        int themeSettingsToolbarBackgroundColour = 0;
        int themeSettingsToolbarTintColour = 0;

        // A null theme leaves every colour at 0, and 0 is then written to the root and the
        // toolbar.
        if ((dirtyFlags & 0x3L) != 0 && theme != null) {
            themeSettingsBackgroundColour = theme.getSettings_backgroundColour();
            themeSettingsToolbarBackgroundColour = theme.getSettings_toolbar_backgroundColour();
            themeSettingsToolbarTintColour = theme.getSettings_toolbar_tintColour();
        }
        // rebind only when the theme changed or everything was invalidated
        if ((dirtyFlags & 0x3L) != 0) {
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeSettingsBackgroundColour));
            ViewBindingAdapter.setBackground(this.toolbar, Converters.convertColorToDrawable(themeSettingsToolbarBackgroundColour));
            this.toolbar.setTitleTextColor(themeSettingsToolbarTintColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
