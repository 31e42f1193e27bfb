package com.altero.pugpigbolt.ui.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (a bundle font, which TypefaceSpan cannot take by
 * family name).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Set for measuring as well as drawing, so widths and line breaks match the font the text
        // is drawn in.
        paint.setTypeface(typeface);
    }
}
