/*
 * Builds a scrollable list inside SubSettingActivity's container. Each fill asks auth for the
 * available icons and the PackageManager for the alias currently enabled. A tap on a row calls
 * AppUtils.setApplicationIcon and then fills the list again. A listener registered with auth under
 * this activity's hashCode refills the list when the available icons change; it runs on the UI
 * thread through runOnUiThread, and onDestroy removes it with the same key.
 */
package com.altero.pugpigbolt.ui;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.List;

/**
 * Lets the reader pick the launcher icon among those available to them; each icon is a launcher
 * activity-alias, and picking one enables it and disables the others.
 */
public class CustomIconsActivity extends SubSettingActivity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        // binding.container belongs to the SubSettingActivity layout, under its toolbar.
        binding.container.addView(scrollView);

        // The list follows the icons the reader's account makes available.
        App.getAuth().addOnCustomIconsChanged(hashCode(), () -> runOnUiThread(this::populate));
        // The first fill happens here; later fills come from the auth listener and from taps.
        populate();
    }

    @Override
    protected void onDestroy() {
        // Must use the same hashCode key as the registration in onCreate, or the listener outlives
        // the activity.
        App.getAuth().removeOnCustomIconsChanged(hashCode());
        super.onDestroy();
    }

    @Override
    protected String getToolbarTitle() {
        String settingsKey = getIntent().getStringExtra("SETTINGS_KEY");
        // A settings key gives a title from the bundle, e.g. key "icons" reads
        // "settings_menu_icons"; otherwise the default custom icons title is used.
        return !TextUtils.isEmpty(settingsKey) ? StringUtils.getNamedLocalisableString("settings_menu_" + settingsKey)
                : StringUtils.getLocalisableString(R.string.custom_icons_title);
    }

    /**
     * One checkable row per available icon, with the icon in use checked.
     */
    private void populate() {
        BoltTheme theme = App.getTheme();
        List<String> iconNames = App.getAuth().getAvailableIcons();
        String currentIcon = currentIconName();
        int iconSize = Display.dpToPixels(48);

        // Clears the old rows first so that a refill does not add them twice.
        list.removeAllViews();
        for (String iconName : iconNames) {
            CheckedTextView row = (CheckedTextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_single_choice, list, false);
            String title = iconTitle(iconName);
            row.setText(title);
            row.setTextColor(theme.getSettings_list_row_font_colour());
            row.setTypeface(theme.getSettings_list_row_font());
            row.setBackgroundColor(theme.getSettings_list_row_backgroundColour());
            row.setCheckMarkTintList(ColorStateList.valueOf(theme.getSettings_list_row_tint_colour()));
            // If the icon in use is not among the available ones, no row is checked.
            row.setChecked(iconName.equals(currentIcon));

            Drawable icon = AppUtils.getIconFromAppActivity(iconName);
            if (icon != null) {
                // setCompoundDrawablesRelative draws with the bounds already on the drawable, so
                // they are set to 48 dp here.
                icon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawablesRelative(icon, null, null, null);
                row.setCompoundDrawablePadding(Display.dpToPixels(16));
            }

            row.setOnClickListener(v -> {
                // The current icon is read again at tap time; tapping the row already checked does
                // nothing.
                if (!iconName.equals(currentIconName())) {
                    AppUtils.setApplicationIcon(iconName, title, this);
                    // Refills the list so the check mark moves to the new icon.
                    populate();
                }
            });
            list.addView(row);
        }
    }

    /**
     * The alias explicitly enabled by an earlier choice, or the default icon when there was none.
     */
    private String currentIconName() {
        PackageManager packageManager = getPackageManager();
        for (String iconName : AppUtils.getAllIconNames()) {
            // Aliases never touched report COMPONENT_ENABLED_STATE_DEFAULT, so only an alias
            // enabled explicitly counts; the first one found in getAllIconNames order is returned.
            int state = packageManager.getComponentEnabledSetting(AppUtils.getAppComponentName(iconName));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return iconName;
            }
        }
        return AppUtils.DEFAULT_ICON_NAME;
    }

    /**
     * The bundle's custom_icon_&lt;name&gt;_title string, or the icon's name when it has none.
     */
    private static String iconTitle(String iconName) {
        // For example, the icon "gold" looks up "custom_icon_gold_title".
        String title = StringUtils.getNamedLocalisableString("custom_icon_" + iconName + "_title");
        return !TextUtils.isEmpty(title) ? title : iconName;
    }
}
