package com.altero.pugpigbolt.ui.util;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Asks the reader to confirm signing out of their account before doing it.
 */
public class LogOutForm {

    /**
     * @param onLoggedOut run after signing out; may be null
     */
    public static void show(Activity activity, @Nullable Runnable onLoggedOut) {
        // The title and the confirm button use the same string.
        new AlertDialog.Builder(activity)
                .setTitle(StringUtils.getLocalisableString(R.string.settings_sign_out))
                .setMessage(StringUtils.getLocalisableString(R.string.sign_out_message))
                .setPositiveButton(StringUtils.getLocalisableString(R.string.settings_sign_out), (dialog, which) -> {
                    // Sign-out happens only on the confirm button. Cancelling or dismissing leaves
                    // the reader signed in and skips onLoggedOut.
                    App.getAuth().logout();
                    if (onLoggedOut != null) {
                        onLoggedOut.run();
                    }
                })
                .setNegativeButton(StringUtils.getLocalisableString(R.string.sign_in_cancel), null)
                .show();
    }
}
