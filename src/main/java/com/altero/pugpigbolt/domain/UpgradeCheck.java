/*
 * Checks a remote properties document for a newer configuration bundle and for a minimum supported
 * app build. schedulePropertiesUpdate posts a delayed fetch, guarded by the static isChecking flag
 * so that calls made while a check is pending do nothing. fetchProperties downloads the JSON and
 * chooses the latest_version or active_version number depending on configuration mode. It passes
 * that number to updateConfigBundleIfNecessary, which downloads and unzips the bundle and
 * validates it before making it active. It also compares the app's version name with the minimum
 * for its store and, if the app is older, shows an update dialog over the foreground activity.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpgradeCheck {
    /**
     * Set when a check is scheduled and cleared when the fetch ends or aborts.
     */
    private static boolean isChecking;

    public static void schedulePropertiesUpdate() {
        if (!isChecking) {
            isChecking = true;

            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchProperties();
                }
            }, !App.isConfigurationModeActive() && !AppUtils.isDebugMode() ? 15000 : 1000);
        }
    }

    private static void fetchProperties() {
        String url = App.getBoltPropertiesUrl();

        if (TextUtils.isEmpty(url)) {
            App.getLog().w("Failed config update check: No properties URL at %s?", url);
            // Clearing the flag here lets a later schedule try again.
            isChecking = false;
            return;
        }

        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception e) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();

                        if (body != null) {
                            try {
                                JSONObject properties = JSONUtils.parse(body.string());

                                String key = App.isConfigurationModeActive() ? "latest_version" : "active_version";
                                // A missing key yields 0.
                                int targetConfigVersion = properties.optInt(key);
                                updateConfigBundleIfNecessary(targetConfigVersion);

                                JSONObject minimum = properties.optJSONObject("min_supported_build_versions");
                                if (minimum != null) {
                                    String target = App.getContext().getString(R.string.app_target_os);
                                    // An app_target_os of "amazon" reads
                                    // min_build_version_amazonstore; any other value reads
                                    // min_build_version_googleplay.
                                    String result = JSONUtils.string(minimum, "min_build_version_" + (target.equals("amazon") ? "amazonstore" : "googleplay"));

                                    if (!result.isEmpty()) {
                                        String version = App.getContext().getString(R.string.app_version_name);
                                        // Only a negative comparison of the installed version name
                                        // against the minimum shows the nag; equal or newer
                                        // versions show nothing.
                                        int compare = StringUtils.versionCompare(version, result);
                                        if (compare < 0) {
                                            showUpdateMessage(version, result);
                                        }
                                    }
                                }
                            } catch (IOException e1) {
                                App.getLog().w("Failed config update check: %s", e1);
                            }
                        }
                    }
                    // The response is closed whether or not the request succeeded.
                    response.close();
                }

                // Cleared after every callback, including a null response or a failed status, so
                // the next schedule can run.
                isChecking = false;
            }
        });
    }

    private static void updateConfigBundleIfNecessary(final int targetConfigVersion) {
        int currentConfigVersion = BoltBundle.activeBundle.version;
        if (currentConfigVersion == 0) {
            // Fall back to the static config version
            currentConfigVersion = App.getConfig().version;
        }

        // For example, with no active bundle (version 0) and a static config version of 7, a
        // target of 9 downloads bundle 9, while a target of 7 does nothing.
        if (targetConfigVersion > currentConfigVersion) {
            final String mode = App.isConfigurationModeActive() ? "latest" : "active";
            App.getLog().d("Configuration: updating %s to %d", mode, targetConfigVersion);

            App.getDownloader().download(App.getConfigurationUrlForVersion(targetConfigVersion), new IRunnableWith2<Response, Exception>() {
                @Override
                public void run(Response response, Exception e) {
                    // Starts as a failure message, so a null response, an unsuccessful status or a
                    // missing body is all logged as "malformed response".
                    String error = "malformed response";

                    try {
                        if (response != null) {
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    // Unpacks into a path specific to the version, so the current
                                    // bundle is not touched.
                                    if (ZipUtils.unzip(body.byteStream(), BoltBundle.getLocalBundleContainerPathForVersion(targetConfigVersion))) {
                                        // Bundle received, but not marked as good yet
                                        error = null;
                                        App.getLog().d("Configuration: fetched %s v.%d", mode, targetConfigVersion);
                                    } else {
                                        error = "bad zip";
                                    }

                                    if (error == null) {
                                        BoltBundle candidate = new BoltBundle(targetConfigVersion);
                                        // An invalid bundle only logs "rejected" at debug level;
                                        // error is already null, so no FAILED warning is logged.
                                        boolean isValid = candidate.validate();

                                        if (isValid) {
                                            App.getLog().d("Configuration: marked good %s v.%d", mode, targetConfigVersion);
                                            // The new version becomes active only after validation
                                            // has passed.
                                            App.setActiveConfigurationVersion(targetConfigVersion);
                                        } else {
                                            App.getLog().d("Configuration: rejected %s v.%d", mode, targetConfigVersion);
                                        }
                                    }
                                }
                            }
                            response.close();
                        }
                    } catch (Exception exc) {
                        // Any exception from unzipping or validation is reported through the
                        // warning below.
                        error = exc.toString();
                    }

                    if (error != null) {
                        App.getLog().w("Configuration: updating %s to %d FAILED: %s", mode, targetConfigVersion, error);
                    }
                }
            });
        }
    }

    private static void showUpdateMessage(final String version, final String minimumVersion) {
        // An AlertDialog needs an activity's window, so the nag is shown over the screen in front.
        final Context context = App.foregroundActivity();
        if (context != null) {
            // The dialog is posted to the activity's main looper, so it is built on the UI thread
            // whichever thread the download callback runs on.
            Handler mainHandler = new Handler(context.getMainLooper());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(context)
                                .setTitle(StringUtils.getLocalisableString(R.string.version_nag_title))
                                .setMessage(StringUtils.getLocalisableString(R.string.version_nag_message, version, minimumVersion))
                                .setCancelable(true)
                                .setPositiveButton(StringUtils.getLocalisableString(R.string.version_nag_update),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Opens the app-store listing for this app id
                                                    // through a market: URI; an exception, for example
                                                    // when no app handles that scheme, is only logged.
                                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.app_id))));
                                                } catch (Exception e) {
                                                    App.getLog().w("Could not link to the store: %s", e.getLocalizedMessage());
                                                }
                                            }
                                        })
                                .setNegativeButton(StringUtils.getLocalisableString(R.string.version_nag_later),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Nothing to do
                                            }
                                        })
                                .show();
                    } catch (Exception e) {
                        // Failures showing the dialog are ignored
                    }

                }
            };

            // The dialog is posted rather than shown directly, so that it is created on the main
            // thread.
            mainHandler.post(runnable);
        }
    }
}
