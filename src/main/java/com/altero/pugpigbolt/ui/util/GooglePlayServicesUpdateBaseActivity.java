package com.altero.pugpigbolt.ui.util;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Base of the app's screens: on resume it asks the user to update Google Play services when the
 * installed version is too old for the app's Play libraries (push, analytics).
 */
public class GooglePlayServicesUpdateBaseActivity extends AppCompatActivity {

    private static final int REQUEST_UPDATE_PLAY_SERVICES = 9000;

    @Override
    protected void onResume() {
        super.onResume();

        // Only an outdated installation is reported; a device without Play services (for example
        // an Amazon device) is left alone.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Checked on every resume, so the dialog comes back each time the screen returns while the
        // update is still due.
        int status = availability.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Dialog dialog = availability.getErrorDialog(this, status, REQUEST_UPDATE_PLAY_SERVICES);
            // getErrorDialog can give null when it has no dialog for the status.
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Removes every fragment the fragment manager holds, e.g. those the system restored with the
     * activity's saved state.
     */
    protected void clearFragments() {
        FragmentManager manager = getSupportFragmentManager();
        // When there is nothing to remove, no transaction is begun.
        if (manager.getFragments().isEmpty()) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            transaction.remove(fragment);
        }
        // commitNow removes the fragments before it returns, so a caller can add new ones straight
        // after.
        transaction.commitNow();
    }
}
