/*
 * Keeps the paywall banner's background, description and call-to-action label styled from the
 * current BoltTheme. setTheme and invalidateAll mark bits in mDirtyFlags and ask for a rebind.
 * executeBindings then takes and clears the bits under the lock, and if either is set it copies
 * five theme values onto the root and the two labels. All three views are found by binding tag
 * when the constructor maps the tree.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Applies the theme's paywall banner colours and fonts to the banner, its description and its
 * call-to-action label.
 */
public class FragmentMeteredPaywallBannerBindingImpl extends FragmentMeteredPaywallBannerBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Null because every view here is reached by binding tag, so none needs an id lookup.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * Three slots: root 0, description 1, call-to-action 2.
     */
    public FragmentMeteredPaywallBannerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentMeteredPaywallBannerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, so slot 2 (the call-to-action) is passed
        // before slot 1 (the description).
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.paywallBannerCta.setTag(null);
        this.paywallBannerDescription.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces a first pass, so the banner is styled even before a theme is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning bit 1 alone marks a full rebind and clears the all-ones starting
                // value.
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
        // Reading and zeroing together under the lock lets a setTheme that arrives during the pass
        // schedule its own pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeBannerBackgroundColour = 0;
        android.graphics.Typeface themeDescriptionFont = null;
        int themeDescriptionTextColour = 0;
        android.graphics.Typeface themeCtaFont = null;
        int themeCtaTextColour = 0;

        // With a null theme the zero defaults remain, so the banner background becomes transparent
        // colour 0 and both labels get a null typeface and colour 0.
        if ((dirtyFlags & 0x3L) != 0 && theme != null) {
            themeBannerBackgroundColour = theme.getPaywall_banner_background_colour();
            themeDescriptionFont = theme.getPaywall_banner_description_font();
            themeDescriptionTextColour = theme.getPaywall_banner_description_text_colour();
            themeCtaFont = theme.getPaywall_banner_cta_font();
            themeCtaTextColour = theme.getPaywall_banner_cta_text_colour();
        }
        // rebind only when the theme changed or everything was invalidated
        if ((dirtyFlags & 0x3L) != 0) {
            // The colour int becomes a ColorDrawable that replaces the root's layout background.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeBannerBackgroundColour));
            this.paywallBannerDescription.setTypeface(themeDescriptionFont);
            this.paywallBannerDescription.setTextColor(themeDescriptionTextColour);
            this.paywallBannerCta.setTypeface(themeCtaFont);
            this.paywallBannerCta.setTextColor(themeCtaTextColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
