/*
 * Applies colours to Android widgets and windows: tint lists for switch thumbs and tracks, and a
 * status bar colour with a light or dark icon mode chosen by ColourUtils.isLightColor.
 */
package com.altero.pugpigbolt.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;

public class ThemeUtils {

    /**
     * ColorStateList uses the first row the view's state satisfies, and a negated attribute means
     * that state must be absent. The colour arrays in themeSwitch must follow this same row order.
     */
    private final static int[][] ENABLED_CHECKED_STATES = new int[][]{
            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
            new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
    };

    /**
     * A null colour falls back to white. Enabled and disabled rows get the same colour for each
     * checked state, so disabling the switch does not change its tint.
     */
    public static void themeSwitch(@NonNull SwitchCompat switchCompat, Integer checkedColor, Integer uncheckedColor) {
        // Create state list for checked/enabled/in different flavours of switch
        int trueColor = (checkedColor != null) ? checkedColor : Color.WHITE;
        int falseColor = (uncheckedColor != null) ? uncheckedColor : Color.WHITE;
        final int[] stateColors = new int[]{trueColor, falseColor, trueColor, falseColor};

        // Track uses the same colours at 50% alpha
        trueColor = ColorUtils.setAlphaComponent(trueColor, 128);
        // 128 out of 255 is roughly half opacity. setAlphaComponent replaces whatever alpha the
        // caller's colour had.
        falseColor = ColorUtils.setAlphaComponent(falseColor, 128);
        final int[] stateColorsTrack = new int[]{trueColor, falseColor, trueColor, falseColor};

        switchCompat.setThumbTintList(new ColorStateList(ENABLED_CHECKED_STATES, stateColors));
        switchCompat.setTrackTintList(new ColorStateList(ENABLED_CHECKED_STATES, stateColorsTrack));
    }

    /**
     * Set the status bar colour and pick light or dark foreground items (text etc) to match it.
     *
     * @param color - status bar colour; a light colour sets {@link View#SYSTEM_UI_FLAG_LIGHT_STATUS_BAR}
     */
    public static void themeStatusBar(@NonNull Window window, @ColorInt int color) {
        // Only the light-status-bar bit is set or cleared; the other visibility flags read from
        // the decor view are kept.
        window.setStatusBarColor(color);
        View decorView = window.getDecorView();
        int systemUiVisibilityFlags = decorView.getSystemUiVisibility();
        if (ColourUtils.isLightColor(color)) {
            decorView.setSystemUiVisibility(systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            decorView.setSystemUiVisibility(systemUiVisibilityFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
