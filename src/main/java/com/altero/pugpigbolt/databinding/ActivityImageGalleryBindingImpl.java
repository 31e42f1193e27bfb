/*
 * Implements the image-gallery binding, whose single bindable is the theme; its content background
 * colour is painted onto the root ConstraintLayout. setTheme stores the theme, sets dirty bit 0x1,
 * notifies observers and requests a rebind. executeBindings then snapshots and clears the flags
 * under the lock. It reapplies the background whenever the theme bit or the invalidate-all bit 0x2
 * is set.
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

public class ActivityImageGalleryBindingImpl extends ActivityImageGalleryBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.imagepager, 1);
        sViewsWithIds.put(R.id.mini_audio_player, 2);
    }

    public ActivityImageGalleryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityImageGalleryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The root ConstraintLayout in slot 0 doubles as the parent's webviewParent field.
        super(bindingComponent, root, 0
            , (com.altero.pugpigbolt.ui.views.ViewPager) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        this.webviewParent.setTag(null);
        setRootTag(root);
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
            // Copy and reset under the lock, so a setTheme arriving during the pass sets its bit
            // for the next pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeContentBackgroundColour = 0;

        // Example: after setTheme, dirtyFlags is 0x1, and 0x1 & 0x3 is nonzero, so the colour is
        // read; with a null theme it stays 0.
        if ((dirtyFlags & 0x3L) != 0 && theme != null) {
            themeContentBackgroundColour = theme.getContent_backgroundColour();
        }
        // rebind only when the theme changed or everything was invalidated
        if ((dirtyFlags & 0x3L) != 0) {
            // A colour of 0 gives a fully transparent drawable, so a null theme clears the
            // background rather than keeping the old colour.
            ViewBindingAdapter.setBackground(this.webviewParent, Converters.convertColorToDrawable(themeContentBackgroundColour));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
