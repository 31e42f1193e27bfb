/*
 * Concrete paywall binding that restyles the paywall views from a BoltTheme. The constructor
 * collects nine views from the inflated tree, clears their tags and calls invalidateAll to
 * schedule a first full pass. Its state is a bit mask guarded by this object's monitor: bit 0x1
 * marks a theme change from setTheme or setVariable, and bit 0x2 marks a full invalidation.
 * executeBindings takes and clears the mask. If either bit was set, it reads fifteen colours,
 * fonts and a logo from the theme and applies them to the views, adding button background tints on
 * API 21 and above.
 */
package com.altero.pugpigbolt.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.altero.pugpigbolt.BR;

public class FragmentPaywallBindingImpl extends FragmentPaywallBinding  {

    /**
     * Both lookups are null because the layout has no included layouts and no views found only by
     * id, so mapBindings locates all nine views through their binding tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public FragmentPaywallBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a nine-slot array: 0 background FrameLayout, 1 inner LinearLayout, 2
        // image, 3 introduction, 4 message, 5 purchase, 6 subscribe, 7 sign-in, 8 cancel.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentPaywallBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable fields are tracked. The button slots
        // are passed out of numeric order to line up with the superclass parameter order.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.Button) bindings[8]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[6]
            );
        // The inner LinearLayout has no public field, but executeBindings gives it the themed
        // background colour.
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        // The tags used to locate the views are cleared once the views are mapped, which leaves
        // view tags free for other use.
        this.mboundView1.setTag(null);
        this.paywallBackground.setTag(null);
        this.paywallCancelButton.setTag(null);
        this.paywallImage.setTag(null);
        this.paywallIntroduction.setTag(null);
        this.paywallMessage.setTag(null);
        this.paywallPurchaseButton.setTag(null);
        this.paywallSignInButton.setTag(null);
        this.paywallSubscribeButton.setTag(null);
        // Records this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Marks the binding dirty so the first pass applies the theme, or the default values if no
        // theme is set yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any pending theme bit is replaced by 0x2, which
                // executeBindings still treats as dirty through its 0x3 mask. This also overwrites
                // the all-ones value the mask field starts with.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, so a pending theme change and a full invalidation both report
            // true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the theme variable id is accepted; any other id leaves state unchanged and returns
        // false. A value that is not a BoltTheme makes the cast throw ClassCastException.
        if (BR.theme == variableId) {
            setTheme((com.altero.pugpigbolt.domain.BoltTheme) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the theme first, then sets bit 0x1 under the lock, notifies property observers and
     * requests a rebind. Several calls made before the rebind runs collapse into one pass that
     * uses the last theme stored.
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
        // No observable fields are registered, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is read and cleared in one locked step. A setTheme that arrives after this
        // point sets its bit again and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are used when the theme is null: colour ints stay 0, which is fully
        // transparent, and fonts and the logo stay null.
        int theme_paywallSignInButtonTintColour = 0;
        int theme_paywallTextColour = 0;
        android.graphics.Typeface theme_paywallSubscribeButtonFont = null;
        int theme_paywallBackgroundColour = 0;
        android.graphics.drawable.Drawable theme_paywallLogo = null;
        int theme_paywallCancelButtonTintColour = 0;
        int theme_paywallSubscribeButtonBackgroundColour = 0;
        int theme_paywallSignInButtonBackgroundColour = 0;
        android.graphics.Typeface theme_paywallSignInButtonFont = null;
        android.graphics.Typeface theme_paywallCancelButtonFont = null;
        int theme_paywallPurchaseButtonBackgroundColour = 0;
        int theme_paywallSubscribeButtonTintColour = 0;
        android.graphics.Typeface theme_paywallPurchaseButtonFont = null;
        android.graphics.Typeface theme_paywallTextFont = null;
        int theme_paywallPurchaseButtonTintColour = 0;
        // Read once into a local so every value in this pass comes from the same theme object.
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;

        // The 0x3 mask covers both the theme bit and the invalidation bit. For example, setTheme
        // leaves the mask at 0x1, and 0x1 & 0x3 is nonzero, so the theme values are read.
        if ((dirtyFlags & 0x3L) != 0) {

                if (theme != null) {
                    theme_paywallSignInButtonTintColour = theme.getPaywall_sign_in_button_tint_colour();
                    theme_paywallTextColour = theme.getPaywall_text_colour();
                    theme_paywallSubscribeButtonFont = theme.getPaywall_subscribe_button_font();
                    theme_paywallBackgroundColour = theme.getPaywall_background_colour();
                    theme_paywallLogo = theme.getPaywall_logo();
                    theme_paywallCancelButtonTintColour = theme.getPaywall_cancel_button_tint_colour();
                    theme_paywallSubscribeButtonBackgroundColour = theme.getPaywall_subscribe_button_background_colour();
                    theme_paywallSignInButtonBackgroundColour = theme.getPaywall_sign_in_button_background_colour();
                    theme_paywallSignInButtonFont = theme.getPaywall_sign_in_button_font();
                    theme_paywallCancelButtonFont = theme.getPaywall_cancel_button_font();
                    theme_paywallPurchaseButtonBackgroundColour = theme.getPaywall_purchase_button_background_colour();
                    theme_paywallSubscribeButtonTintColour = theme.getPaywall_subscribe_button_tint_colour();
                    theme_paywallPurchaseButtonFont = theme.getPaywall_purchase_button_font();
                    theme_paywallTextFont = theme.getPaywall_text_font();
                    theme_paywallPurchaseButtonTintColour = theme.getPaywall_purchase_button_tint_colour();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The background colour goes to the inner LinearLayout as a ColorDrawable, not to the
            // paywallBackground FrameLayout.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mboundView1, androidx.databinding.adapters.Converters.convertColorToDrawable(theme_paywallBackgroundColour));
            this.paywallCancelButton.setTypeface(theme_paywallCancelButtonFont);
            this.paywallCancelButton.setTextColor(theme_paywallCancelButtonTintColour);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.paywallImage, theme_paywallLogo);
            // The introduction and the message share one text colour and one font.
            this.paywallIntroduction.setTextColor(theme_paywallTextColour);
            this.paywallIntroduction.setTypeface(theme_paywallTextFont);
            this.paywallMessage.setTextColor(theme_paywallTextColour);
            this.paywallMessage.setTypeface(theme_paywallTextFont);
            this.paywallPurchaseButton.setTypeface(theme_paywallPurchaseButtonFont);
            this.paywallPurchaseButton.setTextColor(theme_paywallPurchaseButtonTintColour);
            this.paywallSignInButton.setTypeface(theme_paywallSignInButtonFont);
            this.paywallSignInButton.setTextColor(theme_paywallSignInButtonTintColour);
            this.paywallSubscribeButton.setTypeface(theme_paywallSubscribeButtonFont);
            this.paywallSubscribeButton.setTextColor(theme_paywallSubscribeButtonTintColour);
        // setBackgroundTintList exists only from API 21, so on older builds the three buttons keep
        // untinted backgrounds. The cancel button gets no background tint in either case.
        if (getBuildSdkInt() >= 21) {

            this.paywallPurchaseButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_paywallPurchaseButtonBackgroundColour));
            this.paywallSignInButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_paywallSignInButtonBackgroundColour));
            this.paywallSubscribeButton.setBackgroundTintList(androidx.databinding.adapters.Converters.convertColorToColorStateList(theme_paywallSubscribeButtonBackgroundColour));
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
