/*
 * Applies a BoltTheme to the content fragment: the root frame's background colour and the
 * background image's drawable, scale type and visibility. The constructor maps seven view slots,
 * wraps the content stub in a ViewStubProxy tied to this binding, and schedules a first pass.
 * setTheme and invalidateAll mark mDirtyFlags and request rebinds. executeBindings consumes the
 * flags under the object lock and writes the themed values when either bit is set. It then runs
 * the bindings of the stub's inflated layout, if there is one.
 */
package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;

public class FragmentContentBindingImpl extends FragmentContentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 1, the background image, has no entry here and is found through its tag. The other
        // five children are looked up by resource ID.
        sViewsWithIds.put(R.id.loading_indicator, 2);
        sViewsWithIds.put(R.id.content_container, 3);
        sViewsWithIds.put(R.id.advert_container, 4);
        sViewsWithIds.put(R.id.paywall_container, 5);
        sViewsWithIds.put(R.id.paywall_banner_container, 6);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public FragmentContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3 holds a ViewStub, which is wrapped in a ViewStubProxy so the parent field can
        // later expose the inflated view and its binding.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , new androidx.databinding.ViewStubProxy((android.view.ViewStub) bindings[3])
            , (android.widget.ProgressBar) bindings[2]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[5]
            );
        this.backgroundImage.setTag(null);
        // Makes this binding the container of whatever the stub later inflates.
        this.contentContainer.setContainingBinding(this);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x2 drops any pending theme bit, but 0x2 is still inside mask 0x3, so
                // the next pass writes everything.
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
     * Snapshotting and clearing under the lock means a setTheme arriving mid-pass raises its bit
     * again for a later pass. Example: after construction the snapshot is 0x2, 0x2 & 0x3 is
     * nonzero, so the image and background are written from the theme.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.altero.pugpigbolt.domain.BoltTheme theme = mTheme;
        android.widget.ImageView.ScaleType contentBackgroundImageScaleTypeTheme = null;
        android.graphics.drawable.Drawable contentBackgroundImageTheme = null;
        int contentBackgroundColourTheme = 0;
        // The visibility is an int taken straight from the theme and passed to setVisibility as
        // is; 0 equals View.VISIBLE.
        int contentBackgroundImageVisibleTheme = 0;
        android.graphics.drawable.Drawable androidViewLayoutBackground = null;

        if ((dirtyFlags & 0x3L) != 0) {



                if (theme != null) {
                    // read Theme.contentBackgroundImageVisible
                    contentBackgroundImageVisibleTheme = theme.getContent_backgroundImageVisible();
                    // read Theme.contentBackgroundColour
                    contentBackgroundColourTheme = theme.getContent_backgroundColour();
                    // read Theme.contentBackgroundImageScaleType
                    contentBackgroundImageScaleTypeTheme = theme.getContent_backgroundImageScaleType();
                    // read Theme.contentBackgroundImage
                    contentBackgroundImageTheme = theme.getContent_backgroundImage();
                }


                // read Converters.convertColorToDrawable(contentBackgroundColourTheme)
                androidViewLayoutBackground = Converters.convertColorToDrawable(contentBackgroundColourTheme);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.backgroundImage.setScaleType(contentBackgroundImageScaleTypeTheme);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.backgroundImage, contentBackgroundImageTheme);
            this.backgroundImage.setVisibility(contentBackgroundImageVisibleTheme);
            ViewBindingAdapter.setBackground(this.mboundView0, androidViewLayoutBackground);
        }
        // This runs outside the dirty check, so the stub's inflated binding is executed on every
        // pass of this binding, even when no theme bit was set. Before inflation getBinding
        // returns null and the step is skipped.
        if (contentContainer.getBinding() != null) {
            executeBindingsOn(contentContainer.getBinding());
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
