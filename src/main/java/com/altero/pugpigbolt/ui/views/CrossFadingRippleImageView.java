package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image button that shows a ripple when touched and cross-fades from its old image to a new one.
 */
public class CrossFadingRippleImageView extends AppCompatImageView {

    private static final int CROSS_FADE_DURATION = 200;

    public CrossFadingRippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A background set in XML is kept; otherwise the theme's borderless ripple is used.
        if (getBackground() == null) {
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
            setBackgroundResource(value.resourceId);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable current = getDrawable();
        // A fade still running is replaced by one starting from the image it was fading to.
        if (current instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) current;
            current = transition.getDrawable(transition.getNumberOfLayers() - 1);
        }
        // There is no fade with nothing to fade from or to, or when the image is unchanged; the
        // drawable is set directly.
        if (current == null || drawable == null || current == drawable) {
            super.setImageDrawable(drawable);
            return;
        }

        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, drawable});
        // Cross-fading also fades the old image out, so it does not show through transparent parts
        // of the new one.
        transition.setCrossFadeEnabled(true);
        super.setImageDrawable(transition);
        transition.startTransition(CROSS_FADE_DURATION);
    }
}
