package com.altero.pugpigbolt.ui.util;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.util.StringUtils;

public class AlertUtils {

    /**
     * Shows the error's message with a single OK button.
     */
    public static void presentAuthErrorAlert(Context context, String message) {
        // The message is shown exactly as given, with no localisation.
        present(context, message);
    }

    /**
     * Shows the localised message with a single OK button.
     */
    public static void presentSuccessAlert(Context context, @StringRes int messageRes) {
        present(context, StringUtils.getLocalisableString(messageRes));
    }

    private static void present(Context context, String message) {
        // The OK button has no listener; it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
