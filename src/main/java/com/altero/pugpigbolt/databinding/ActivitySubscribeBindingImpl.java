/*
 * Applies a BoltTheme's subscribe colours and fonts to the subscribe screen's title, subtitle,
 * notes text, and sign-in and cancel buttons, and paints the root layout's background. The public
 * constructor maps the inflated layout into a seven-slot array and hands the typed views to the
 * abstract parent. setTheme or invalidateAll then raise a bit in mDirtyFlags and ask for a rebind.
 * executeBindings later takes and clears those bits under the object lock before reading the theme
 * and writing the views. The dirty flags are the state that the setters and executeBindings share.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class ActivitySubscribeBindingImpl extends ActivitySubscribeBinding {

    /**
     * Null because the layout includes no other layouts, so mapBindings has none to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the options container is looked up by resource ID, and it lands in slot 6. The root
        // and the five themed views are located through their layout tags instead, which is why
        // the constructor clears those tags afterwards.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.subscribe_options, 6);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivitySubscribeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven is the slot count: 0 is the root, 1 to 5 are the themed views, and 6 is the
        // options container.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivitySubscribeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields because nothing observable is watched. Views go over by slot: 5 cancel
        // button, 4 notes, 6 options container, 3 sign-in button, 2 subtitle, 1 title.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.Button) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // The root layout in slot 0 is kept here so executeBindings can set its background.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clearing the mapping tags leaves the views' tags free for other code. setRootTag then
        // marks the root so that a later bind on it can find this binding.
        this.mboundView0.setTag(null);
        this.subscribeCancelbutton.setTag(null);
        this.subscribeNotes.setTag(null);
        this.subscribeSigninbutton.setTag(null);
        this.subscribeSubtitle.setTag(null);
        this.subscribeTitle.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so the first pass writes theme values, or their defaults if no
        // theme has been set yet.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs bit 1, which drops a pending theme bit. That is harmless because
     * executeBindings treats either bit in mask 0x3 the same way.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit awaits executeBindings. For example, right after construction the
     * flags hold 0x2.
     */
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
     * Variable-ID setter that accepts only BR.theme. Other IDs return false without touching
     * state, and a value that is not a BoltTheme makes the cast throw ClassCastException.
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

    /**
     * Stores the theme before raising bit 0, so the pass that the rebind triggers sees the new
     * value. It then notifies listeners on BR.theme and requests that rebind.
     */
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
     * Snapshots and zeroes the flags in one locked step, so a setTheme on another thread during
     * this pass raises a fresh bit and is not lost. Example: after setTheme alone the snapshot is
     * 0x1, 0x1 & 0x3 is nonzero, and every themed view is rewritten.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults apply when theme is null: colour ints stay 0, which is fully transparent
        // in ARGB, and typefaces stay null.
        int subscribeCancelButtonTintColourTheme = 0;
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        int subscribeSubtitleColourTheme = 0;
        android.graphics.Typeface subscribeSubtitleFontTheme = null;
        android.graphics.Typeface subscribeSignInButtonFontTheme = null;
        int subscribeSignInButtonTintColourTheme = 0;
        int subscribeSignInButtonBackgroundColourTheme = 0;
        android.graphics.Typeface subscribeLabelFontTheme = null;
        int subscribeLabelColourTheme = 0;
        int subscribeBackgroundColourTheme = 0;
        android.graphics.drawable.Drawable androidViewLayoutBackground = null;
        android.graphics.Typeface subscribeCancelButtonFontTheme = null;
        int subscribeTitleColourTheme = 0;
        android.graphics.Typeface subscribeTitleFontTheme = null;
        int subscribeCancelButtonBackgroundColourTheme = 0;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read Theme.subscribeCancelButtonTintColour
                    subscribeCancelButtonTintColourTheme = theme.getSubscribe_cancel_button_tint_colour();
                    // read Theme.subscribeCancelButtonBackgroundColour
                    subscribeCancelButtonBackgroundColourTheme = theme.getSubscribe_cancel_button_background_colour();
                    // read Theme.subscribeSignInButtonFont
                    subscribeSignInButtonFontTheme = theme.getSubscribe_sign_in_button_font();
                    // read Theme.subscribeLabelFont
                    subscribeLabelFontTheme = theme.getSubscribe_label_font();
                    // read Theme.subscribeSignInButtonBackgroundColour
                    subscribeSignInButtonBackgroundColourTheme = theme.getSubscribe_sign_in_button_background_colour();
                    // read Theme.subscribeTitleColour
                    subscribeTitleColourTheme = theme.getSubscribe_title_colour();
                    // read Theme.subscribeSubtitleColour
                    subscribeSubtitleColourTheme = theme.getSubscribe_subtitle_colour();
                    // read Theme.subscribeLabelColour
                    subscribeLabelColourTheme = theme.getSubscribe_label_colour();
                    // read Theme.subscribeTitleFont
                    subscribeTitleFontTheme = theme.getSubscribe_title_font();
                    // read Theme.subscribeSubtitleFont
                    subscribeSubtitleFontTheme = theme.getSubscribe_subtitle_font();
                    // read Theme.subscribeBackgroundColour
                    subscribeBackgroundColourTheme = theme.getSubscribe_background_colour();
                    // read Theme.subscribeSignInButtonTintColour
                    subscribeSignInButtonTintColourTheme = theme.getSubscribe_sign_in_button_tint_colour();
                    // read Theme.subscribeCancelButtonFont
                    subscribeCancelButtonFontTheme = theme.getSubscribe_cancel_button_font();
                }

                // The background colour is wrapped as a drawable because setBackground takes a
                // Drawable. With a null theme it wraps colour 0.
                androidViewLayoutBackground = Converters.convertColorToDrawable(subscribeBackgroundColourTheme);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            ViewBindingAdapter.setBackground(this.mboundView0, androidViewLayoutBackground);
            this.subscribeCancelbutton.setTextColor(subscribeCancelButtonTintColourTheme);
            this.subscribeCancelbutton.setTypeface(subscribeCancelButtonFontTheme);
            this.subscribeNotes.setTextColor(subscribeLabelColourTheme);
            this.subscribeNotes.setTypeface(subscribeLabelFontTheme);
            this.subscribeSigninbutton.setTextColor(subscribeSignInButtonTintColourTheme);
            this.subscribeSigninbutton.setTypeface(subscribeSignInButtonFontTheme);
            this.subscribeSubtitle.setTextColor(subscribeSubtitleColourTheme);
            this.subscribeSubtitle.setTypeface(subscribeSubtitleFontTheme);
            this.subscribeTitle.setTextColor(subscribeTitleColourTheme);
            this.subscribeTitle.setTypeface(subscribeTitleFontTheme);
            // setBackgroundTintList exists only from API 21, so older devices keep the buttons'
            // layout backgrounds while their text colour and font still change.
            if(getBuildSdkInt() >= 21) {
                this.subscribeCancelbutton.setBackgroundTintList(Converters.convertColorToColorStateList(subscribeCancelButtonBackgroundColourTheme));
                this.subscribeSigninbutton.setBackgroundTintList(Converters.convertColorToColorStateList(subscribeSignInButtonBackgroundColourTheme));
            }
        }
    }

    /**
     * Returns false because no observable fields are registered (the local field count is 0), so
     * no field change can mark this binding dirty.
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
