package com.altero.pugpigbolt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.altero.pugpigbolt.BR;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

/**
 * Applies the theme's image background colour to the root and its caption and copyright fonts
 * and colours to the two labels.
 */
public class FragmentGalleryImageBindingImpl extends FragmentGalleryImageBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.gallery_image, 3);
        sViewsWithIds.put(R.id.gallery_progress, 4);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    /**
     * Five slots are mapped from root before the typed views reach the base constructor.
     */
    public FragmentGalleryImageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentGalleryImageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (com.altero.pugpigbolt.ui.views.ZoomableImageView) bindings[3]
            , (android.widget.ProgressBar) bindings[4]
            );
        // Only the three views mapped by tag have their tags cleared here; the image and progress
        // views, found by id, are not touched.
        this.galleryCaption.setTag(null);
        this.galleryCopyright.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Forces a first pass so the root background and label styles are set even without a
        // theme.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the flags with bit 1, the rebind-all bit, which also drops the
                // all-ones starting value.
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
        // Snapshot and reset happen together under the lock, so a theme set during the pass marks
        // a new bit rather than being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BoltTheme theme = mTheme;
        int themeImageBackgroundColour = 0;
        android.graphics.Typeface themeCaptionFont = null;
        int themeCaptionFontColour = 0;
        android.graphics.Typeface themeCopyrightFont = null;
        int themeCopyrightFontColour = 0;

        // Without a theme the defaults are kept: the root gets a ColorDrawable of colour 0, which
        // is fully transparent, and the labels get a null typeface and colour 0.
        if ((dirtyFlags & 0x3L) != 0 && theme != null) {
            themeImageBackgroundColour = theme.getContent_image_backgroundColour();
            themeCaptionFont = theme.getContent_image_caption_font();
            themeCaptionFontColour = theme.getContent_image_caption_font_colour();
            themeCopyrightFont = theme.getContent_image_copyright_font();
            themeCopyrightFontColour = theme.getContent_image_copyright_font_colour();
        }
        // rebind only when the theme changed or everything was invalidated
        if ((dirtyFlags & 0x3L) != 0) {
            // convertColorToDrawable wraps the int in a ColorDrawable, and setBackground replaces
            // any background the layout declared.
            ViewBindingAdapter.setBackground(this.mboundView0, Converters.convertColorToDrawable(themeImageBackgroundColour));
            this.galleryCaption.setTypeface(themeCaptionFont);
            this.galleryCaption.setTextColor(themeCaptionFontColour);
            this.galleryCopyright.setTypeface(themeCopyrightFont);
            this.galleryCopyright.setTextColor(themeCopyrightFontColour);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): theme
        flag 1 (0x2L): null
    flag mapping end*/
}
