/*
 * An image button whose icon fades when it is disabled, so a control's enabled state can be seen;
 * the constructors pass straight through to AppCompatImageButton.
 */
package com.altero.pugpigaudio.ui.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioControlImageButton extends AppCompatImageButton {

    public AudioControlImageButton(Context context) {
        super(context);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the drawable is faded, not the background; 0x3F out of 0xFF is roughly a quarter of
        // full opacity.
        setImageAlpha(enabled ? 0xFF : 0x3F);
    }
}
