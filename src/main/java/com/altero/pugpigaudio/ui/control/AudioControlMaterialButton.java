/*
 * A Material button that turns translucent when disabled, so a control's enabled state can be
 * seen; the constructors pass straight through to MaterialButton.
 */
package com.altero.pugpigaudio.ui.control;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

public class AudioControlMaterialButton extends MaterialButton {

    public AudioControlMaterialButton(Context context) {
        super(context);
    }

    public AudioControlMaterialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioControlMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Here the whole view fades, background included; 0.25 is about the same level as the
        // image button's 0x3F out of 0xFF.
        setAlpha(enabled ? 1f : 0.25f);
    }
}
