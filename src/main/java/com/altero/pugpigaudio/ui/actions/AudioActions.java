package com.altero.pugpigaudio.ui.actions;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * Views shared by the bottom sheet and the popup, so the host can style either the same way.
 */
public interface AudioActions {
    /**
     * The root view of whichever actions view implements this.
     */
    View getContentView();
    MaterialButton getPlayNowButton();
    MaterialButton getPlayNextButton();
    MaterialButton getAddToQueueButton();
    MaterialButton getGoToQueueButton();
}
