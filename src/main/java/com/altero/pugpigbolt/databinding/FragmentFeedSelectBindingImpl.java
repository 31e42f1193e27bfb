/*
 * Keeps the feed-select layout's title, summary and confirm button styled from the current
 * BoltTheme. setTheme or invalidateAll marks a bit in mDirtyFlags and asks for a rebind. The later
 * executeBindings pass reads and clears those bits under the object's lock and, if either bit is
 * set, copies eight theme values onto the three views. The constructor maps the view tree into a
 * six-slot array, hands the typed views to the base class and forces a first full pass through
 * invalidateAll.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Applies the theme's timeline set fonts and colours to the title, summary and confirm button;
 * FeedSelectFragment colours the root and builds the option buttons itself.
 */
public class FragmentFeedSelectBindingImpl extends FragmentFeedSelectBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by id rather than by binding tag, each with its slot in the bindings array; slot
     * 0 is the root, and slots 1 to 3 are the tagged title, summary and button.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.option_scroll, 4);
        sViewsWithIds.put(R.id.option_container, 5);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * mapBindings walks root and fills six slots, by binding tag or by the ids above; the private
     * constructor then casts them.
     */
    public FragmentFeedSelectBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentFeedSelectBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order: the button is slot 3 and
        // comes first, while the title is slot 1 and comes last.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ScrollView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // The tags used during mapping are cleared so the views' tags are free again; setRootTag
        // then ties this binding to root so it can be looked up from that view later.
        this.confirmButton.setTag(null);
        this.summary.setTag(null);
        this.title.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first pass styles the views even if setTheme is never
        // called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 1 means rebind everything, and assigning replaces
                // the all-ones starting value so only known bits remain.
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
        // Taking and zeroing the flags under the lock means a setTheme arriving during the pass
        // sets a fresh bit and gets a pass of its own.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        android.graphics.Typeface themeTitleFont = null;
        int themeTitleFontColour = 0;
        android.graphics.Typeface themeSummaryFont = null;
        int themeSummaryFontColour = 0;
        android.graphics.Typeface themeConfirmButtonFont = null;
        int themeConfirmButtonFontColour = 0;
        int themeConfirmButtonBackgroundColour = 0;
        int themeConfirmButtonBorderColour = 0;

        // With a null theme the defaults stay, and the block below still applies them: null
        // typefaces, and colour 0, which as an ARGB int is fully transparent.
        if ((dirtyFlags & 0x3L) != 0 && theme != null) {
            themeTitleFont = theme.getTimeline_set_title_font();
            themeTitleFontColour = theme.getTimeline_set_title_font_colour();
            themeSummaryFont = theme.getTimeline_set_summary_font();
            themeSummaryFontColour = theme.getTimeline_set_summary_font_colour();
            themeConfirmButtonFont = theme.getTimeline_set_confirm_button_font();
            themeConfirmButtonFontColour = theme.getTimeline_set_confirm_button_font_colour();
            themeConfirmButtonBackgroundColour = theme.getTimeline_set_confirm_button_backgroundColour();
            themeConfirmButtonBorderColour = theme.getTimeline_set_confirm_button_border_colour();
        }
        // rebind only when the theme changed or everything was invalidated
        if ((dirtyFlags & 0x3L) != 0) {
            this.title.setTypeface(themeTitleFont);
            this.title.setTextColor(themeTitleFontColour);
            this.summary.setTypeface(themeSummaryFont);
            this.summary.setTextColor(themeSummaryFontColour);
            this.confirmButton.setTypeface(themeConfirmButtonFont);
            this.confirmButton.setTextColor(themeConfirmButtonFontColour);
            // setBackgroundTintList exists only from API 21, so older devices keep the button's
            // default background while the stroke colour below is still set.
            if(getBuildSdkInt() >= 21) {
                this.confirmButton.setBackgroundTintList(Converters.convertColorToColorStateList(themeConfirmButtonBackgroundColour));
            }
            this.confirmButton.setStrokeColor(Converters.convertColorToColorStateList(themeConfirmButtonBorderColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
