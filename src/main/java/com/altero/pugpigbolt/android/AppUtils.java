/*
 * Static helpers for switching the app icon, posting notifications and checking dark mode and
 * build type. Icon switching works through activity aliases. Each name in the list (the default
 * "appicon" followed by the semicolon-separated custom_icons string) maps to a component
 * com.altero.pugpigbolt.app.<name> in the package from app_id. setApplicationIcon enables the
 * chosen alias and disables all the others. showNotification creates the channel on Android O and
 * later, then builds and posts the notification, with a large icon from the cached application
 * icon.
 */
package com.altero.pugpigbolt.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppUtils {

    public static final String DEFAULT_ICON_NAME = "appicon";
    /**
     * Cached application icon resource id. It stays null until a lookup with a non-null context.
     */
    private static Integer applicationIcon;

    private static int applicationIcon(Context context) {
        if (applicationIcon == null) {
            // A null context gives the bundled icon without caching it, so a later call that has a
            // context still looks up the real one.
            if (context == null) {
                return R.mipmap.appicon;
            }
            try {
                applicationIcon = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).icon;
            } catch (PackageManager.NameNotFoundException ex) {
                // The fallback is cached too, so a failed lookup is not repeated.
                applicationIcon = R.mipmap.appicon;
            }
        }
        return applicationIcon;
    }

    public static Drawable getIconFromAppActivity(String iconName) {
        Context context = App.getContext();
        try {
            PackageManager packageManager = context.getPackageManager();
            // the activity alias may be disabled, so include disabled components
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? PackageManager.MATCH_DISABLED_COMPONENTS
                    : PackageManager.GET_DISABLED_COMPONENTS;
            // Disabled aliases must be found too, since setApplicationIcon turns off every alias
            // but one. API 24+ uses MATCH_DISABLED_COMPONENTS, and older versions use
            // GET_DISABLED_COMPONENTS.
            ActivityInfo activityInfo = packageManager.getActivityInfo(getAppComponentName(iconName), flags);

            return AppCompatResources.getDrawable(context, activityInfo.icon);
        } catch(PackageManager.NameNotFoundException e) {
            App.getLog().w("Failed to get icon, %s not found.", e.getLocalizedMessage());
            // An unknown alias name gives null, so callers must handle a missing drawable.
            return null;
        }
    }

    public static void setApplicationIcon(String iconName, String iconTitleForTrack, Context context) {
        ArrayList<String> iconNames = getAllIconNames();
        // A name not in the list is ignored entirely: no alias changes, no tracking, no toast.
        if (iconNames.contains(iconName)) {
            for (String icon : iconNames) {
                ComponentName componentName = getAppComponentName(icon);
                int action = icon.equals(iconName) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // DONT_KILL_APP keeps the process running while the launcher components are
                // switched.
                App.getContext().getPackageManager().setComponentEnabledSetting(componentName, action, PackageManager.DONT_KILL_APP);
            }

            // Tracking and the toast happen only when a title is given, so passing null or an
            // empty title switches the icon silently.
            if (!TextUtils.isEmpty(iconTitleForTrack)) {
                App.getAnalytics().trackIconChanged(iconTitleForTrack);
                if (context != null)
                    Toast.makeText(context, StringUtils.getLocalisableString(R.string.custom_icon_changed_message, iconTitleForTrack),
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    public static List<String> getTagsForIcon(String iconName) {
        // Reads a named string per icon. For example, icon "dark" reads custom_icon_dark_tags, and
        // "news;sport" gives [news, sport]. The split result is fixed-size, so callers cannot add
        // to it.
        String tagsString = StringUtils.getNamedString(String.format("custom_icon_%s_tags", iconName));
        return !TextUtils.isEmpty(tagsString) ? Arrays.asList(tagsString.split(";")) : new ArrayList<>();
    }

    public static ArrayList<String> getAllIconNames() {
        // The default icon is always first, followed by custom names in resource order. Duplicates
        // are not removed.
        ArrayList<String> iconNames = new ArrayList<>(Collections.singleton(DEFAULT_ICON_NAME));
        iconNames.addAll(getCustomIconNames());
        return iconNames;
    }

    private static List<String> getCustomIconNames() {
        String customIcons = App.getContext().getString(R.string.custom_icons);
        return !TextUtils.isEmpty(customIcons) ? Arrays.asList(customIcons.split(";")) : new ArrayList<>();
    }

    public static ComponentName getAppComponentName(String iconName) {
        // Alias class names are built from the icon name, e.g. "appicon" gives
        // com.altero.pugpigbolt.app.appicon.
        return new ComponentName(App.getContext().getString(R.string.app_id), String.format("com.altero.pugpigbolt.app.%s", iconName));
    }

    public static void showNotification(Context context, int notificationId, final String title, String message, String body, PendingIntent intent) {
        if (context == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Below Android O no channel is created and the builder gets this empty id.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            channelId = context.getString(R.string.notification_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId,
                    StringUtils.getLocalisableString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Calling this on every notification does not add a second channel with the same id.
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), applicationIcon(context));

        builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(icon)
                .setColor(App.getTheme().getContent_backgroundColour())
                .setCategory(Notification.CATEGORY_MESSAGE);

        // The expanded view shows body, while the collapsed view shows message.
        if (body != null && !body.isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        if (intent != null) {
            // Auto-cancel is set only together with a tap action, so notifications without an
            // intent stay until dismissed.
            builder.setAutoCancel(true).setContentIntent(intent);
        }

        // Without a NotificationManager the notification is dropped and only a warning is logged.
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        } else {
            App.getLog().w("Could not raise notification: %s", title);
        }
    }

    public static boolean isAppInDarkmode() {
        int darkMode = App.userDarkmodeSetting();
        boolean isDarkMode;

        // Follow-system reads the night bits of the current uiMode. Otherwise only MODE_NIGHT_YES
        // counts as dark, so any other user setting reads as light.
        if (darkMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            int nightModeFlags = App.getContext().getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;

            isDarkMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        } else {
            isDarkMode = darkMode == AppCompatDelegate.MODE_NIGHT_YES;
        }

        return isDarkMode;
    }

    public static boolean isDebugMode() {
        // Debug only when the build-type resource is exactly "debug"; any other value counts as
        // not debug.
        return "debug".equals(App.getContext().getString(R.string.app_build_type));
    }
}
