/*
 * Styles the custom settings screen from a BoltTheme. On each pass it copies the theme's sign-in
 * button colours onto the two buttons and its settings toolbar colours onto the toolbar. setTheme
 * sets flag 0 and schedules a rebind, and invalidateAll sets flag 1. executeBindings clears both
 * flags and applies the colours whenever either was set. The switch, spinner and audio frame are
 * exposed but never styled here.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityCustomSettingsBindingImpl extends ActivityCustomSettingsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Only three ids are mapped here; the root slot 0 and slots 1 to 3 (toolbar, clearCache,
        // forceCrash) have no entry, yet the constructor reads all seven slots from mapBindings.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.configuration_mode, 4);
        sViewsWithIds.put(R.id.log_level_selection, 5);
        sViewsWithIds.put(R.id.mini_audio_player, 6);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityCustomSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: the root, the three styled views, and the three ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityCustomSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[2]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            , (android.widget.Button) bindings[3]
            , (android.widget.Spinner) bindings[5]
            , (android.widget.FrameLayout) bindings[6]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            );
        // Clears the tags on the root and on the three views the binding pass writes to; the three
        // id-mapped views are left alone.
        this.clearCache.setTag(null);
        this.forceCrash.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        // Sets flag 1 and schedules the first pass once every field is assigned.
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
            // Setting flag 0 under the lock means a concurrent executeBindings either sees it now
            // or leaves it for the next pass.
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
        synchronized(this) {
            // The copy and the reset happen together under the lock.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        // All four colours default to 0, so a null theme gives transparent tints and backgrounds
        // and fully transparent text.
        int themeSign_in_sign_in_button_text_colour = 0;
        int themeSettings_toolbar_tintColour = 0;
        int themeSign_in_sign_in_button_background_colour = 0;
        int themeSettings_toolbar_backgroundColour = 0;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read theme.sign_in_sign_in_button_text_colour
                    themeSign_in_sign_in_button_text_colour = theme.getSign_in_sign_in_button_text_colour();
                    // read theme.settings_toolbar_tintColour
                    themeSettings_toolbar_tintColour = theme.getSettings_toolbar_tintColour();
                    // read theme.sign_in_sign_in_button_background_colour
                    themeSign_in_sign_in_button_background_colour = theme.getSign_in_sign_in_button_background_colour();
                    // read theme.settings_toolbar_backgroundColour
                    themeSettings_toolbar_backgroundColour = theme.getSettings_toolbar_backgroundColour();
                }
        }
        // The 0x3 mask covers both flags; after setTheme the flags are 0x1, and 0x1 & 0x3 = 1, so
        // every colour below is reapplied together.
        if ((dirtyFlags & 0x3L) != 0) {
            // background tints need API 21

            if (getBuildSdkInt() >= 21) {

                // Both buttons are tinted with the same sign-in button background colour.
                this.clearCache.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
                this.forceCrash.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(themeSign_in_sign_in_button_background_colour));
            }
            this.clearCache.setTextColor(themeSign_in_sign_in_button_text_colour);
            this.forceCrash.setTextColor(themeSign_in_sign_in_button_text_colour);

            // The toolbar gets a solid ColorDrawable background, and its title uses the toolbar
            // tint colour.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.toolbar, androidx.databinding.adapters.Converters.convertColorToDrawable(themeSettings_toolbar_backgroundColour));
            this.toolbar.setTitleTextColor(themeSettings_toolbar_tintColour);
        }
    }
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
