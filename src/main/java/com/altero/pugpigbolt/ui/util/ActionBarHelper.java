package com.altero.pugpigbolt.ui.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class ActionBarHelper {

    /**
     * Shows the logo centred in the toolbar's custom view, replacing any earlier logo; a null logo
     * leaves the view empty.
     */
    public static void setLogoForActionBarView(Activity activity, FrameLayout toolbarCustomView, @Nullable Drawable logo) {
        // Cleared first, so repeated calls never stack logos.
        toolbarCustomView.removeAllViews();
        if (logo == null) {
            return;
        }

        ImageView imageView = new ImageView(activity);
        imageView.setImageDrawable(logo);
        // The height fills the toolbar and the width follows the drawable's aspect ratio, centred.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        toolbarCustomView.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
}
