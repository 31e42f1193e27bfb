/*
 * Data-binding implementation that styles the analytics consent screen from a BoltTheme. The
 * constructor maps the layout's views into slots, clears their binding tags and calls
 * invalidateAll. setTheme and invalidateAll set bits in mDirtyFlags and request a rebind.
 * executeBindings later snapshots and clears those bits, reads every colour, font and image from
 * the theme, and applies them to the title, body, header image, background, confirm button and
 * toggle, restyling all of them together whenever any bit is set.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivityAnalyticsConsentBindingImpl extends ActivityAnalyticsConsentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // analytics_consent_buttons has an id but no binding expression, so it is located by id
        // and placed in slot 6; the other bound views are found through their layout binding tags.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.analytics_consent_buttons, 6);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityAnalyticsConsentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: 0 is the root ConstraintLayout, 1 to 5 are the styled views, and 6 is the
        // buttons container, matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityAnalyticsConsentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.Button) bindings[5]
            , (androidx.appcompat.widget.SwitchCompat) bindings[4]
            );
        // The binding tags that mapBindings used to locate these views are reset to null once the
        // views are mapped.
        this.analyticsConsentBody.setTag(null);
        this.analyticsConsentImage.setTag(null);
        this.analyticsConsentTitle.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.trackingConfirm.setTag(null);
        this.trackingToggle.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings pass applies the theme, even while
        // it is still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: bit 1 alone already forces a full rebind, because
                // executeBindings tests both bits with the mask 0x3.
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
        // Only the theme variable is known here; any other id returns false so the caller can tell
        // it was not handled.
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
            // Bit 0 records the theme change; the flag is updated under the same lock that
            // executeBindings uses to read and clear it.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.theme);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (the local field count is 0), so field changes never
        // trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the flags together means a change arriving during binding sets a
        // fresh bit and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int analyticsConsentBodyFontColour = 0;
        int analyticsConsentTitleFontColour = 0;
        android.graphics.Typeface analyticsConsentSwitchLabelFont = null;
        int analyticsConsentCloseButtonTintColour = 0;
        android.graphics.Typeface analyticsConsentBodyFont = null;
        android.graphics.Typeface analyticsConsentTitleFont = null;
        android.graphics.Typeface analyticsConsentCloseButtonFont = null;
        int analyticsConsentBackgroundColour = 0;
        android.graphics.drawable.Drawable analyticsConsentHeaderImage = null;
        int analyticsConsentCloseButtonBackgroundColour = 0;
        int analyticsConsentSwitchLabelFontColour = 0;

        if ((dirtyFlags & 0x3L) != 0) {


            // With a null theme the defaults stay and are applied: colour 0, which is fully
            // transparent, plus null typefaces and a null header image.
            if (theme != null) {
                // read theme.analytics_consent_body_font
                analyticsConsentBodyFont = theme.getAnalytics_consent_body_font();
                // read theme.analytics_consent_title_font
                analyticsConsentTitleFont = theme.getAnalytics_consent_title_font();
                // read theme.analytics_consent_close_button_font
                analyticsConsentCloseButtonFont = theme.getAnalytics_consent_close_button_font();
                // read theme.analytics_consent_header_image
                analyticsConsentHeaderImage = theme.getAnalytics_consent_header_image();
                // read theme.analytics_consent_switch_label_font
                analyticsConsentSwitchLabelFont = theme.getAnalytics_consent_switch_label_font();
                // read theme.analytics_consent_close_button_tint_colour
                analyticsConsentCloseButtonTintColour = theme.getAnalytics_consent_close_button_tint_colour();
                // read theme.analytics_consent_background_colour
                analyticsConsentBackgroundColour = theme.getAnalytics_consent_background_colour();
                // read theme.analytics_consent_title_font_colour
                analyticsConsentTitleFontColour = theme.getAnalytics_consent_title_font_colour();
                // read theme.analytics_consent_switch_label_font_colour
                analyticsConsentSwitchLabelFontColour = theme.getAnalytics_consent_switch_label_font_colour();
                // read theme.analytics_consent_close_button_background_colour
                analyticsConsentCloseButtonBackgroundColour = theme.getAnalytics_consent_close_button_background_colour();
                // read theme.analytics_consent_body_font_colour
                analyticsConsentBodyFontColour = theme.getAnalytics_consent_body_font_colour();
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {

            this.analyticsConsentBody.setTextColor(analyticsConsentBodyFontColour);
            this.analyticsConsentBody.setTypeface(analyticsConsentBodyFont);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.analyticsConsentImage, analyticsConsentHeaderImage);
            this.analyticsConsentTitle.setTextColor(analyticsConsentTitleFontColour);
            this.analyticsConsentTitle.setTypeface(analyticsConsentTitleFont);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView0, androidx.databinding.adapters.Converters.convertColorToDrawable(analyticsConsentBackgroundColour));
            this.trackingConfirm.setTypeface(analyticsConsentCloseButtonFont);
            this.trackingConfirm.setTextColor(analyticsConsentCloseButtonTintColour);
            this.trackingToggle.setTypeface(analyticsConsentSwitchLabelFont);
            this.trackingToggle.setTextColor(analyticsConsentSwitchLabelFontColour);
            // setBackgroundTintList exists only from API 21, so older devices keep the confirm
            // button's default background.
            if(getBuildSdkInt() >= 21) {
                this.trackingConfirm.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(analyticsConsentCloseButtonBackgroundColour));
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
