/*
 * Builds one settings tab as a preference screen from the "menu" array in that tab's config
 * parameters, turning each menu entry, in order, into one themed row or a small set of rows under
 * categories named by the entry's group. Most click handlers record an analytics event and then
 * start an activity, follow a deep link or run a provider command; intentForField maps a
 * preference type to the activity it opens and can also be called from outside. While the fragment
 * lives it listens to authentication and custom-icon changes, and refreshes the account rows,
 * custom banners and icon row by finding them through keys equal to their type names. The list's
 * scroll state sits in a static field that is saved on pause and restored when a list is next
 * created. Version details can be shown in a dialog that also offers to email the exported log.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.CommandHandler;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.CustomSettingsActivity;
import com.altero.pugpigbolt.ui.EditTimelinesActivity;
import com.altero.pugpigbolt.ui.SavedTimelineActivity;
import com.altero.pugpigbolt.ui.SettingsContentActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.util.LogOutForm;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Prefix joined to a group name to form a category key, so consecutive menu entries with the
     * same group name share one category.
     */
    private static final String PREFERENCE_CATEGORY = "PREFERENCE_CATEGORY";
    /**
     * Key for the tab name in the fragment arguments and saved state, and also the extra carrying
     * the tab name on every intent built by intentForField.
     */
    public static final String TAB_NAME = "TAB_NAME";
    /**
     * Intent extra holding the menu entry name of the row that launched an activity.
     */
    public static final String SETTINGS_KEY = "SETTINGS_KEY";

    /**
     * Static, so one scroll state is shared by every instance: whichever fragment paused last
     * supplies the state restored into the next list that is created.
     */
    private static Parcelable layoutState;

    private String settingsName;
    /**
     * Theme and config are read once, when the instance is constructed.
     */
    private final BoltTheme theme = App.getTheme();
    private final BoltConfig config = App.getConfig();
    /**
     * Banners created by this instance, kept so that updateAuthenticationPreferences can redraw
     * them when authentication changes.
     */
    private final List<CustomBannerPreference> customBannerPreferences = new ArrayList<>();

    /**
     * The tab name goes into the arguments Bundle and survives recreation, but the listener is
     * held only in a field, so a fragment recreated by the system from its arguments runs without
     * it.
     */
    public static SettingsFragment create(String name, Runnable onCreateViewListener) {
        SettingsFragment settingsFragment = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString(SettingsFragment.TAB_NAME, name);

        settingsFragment.setArguments(args);
        settingsFragment.setOnCreateViewListener(onCreateViewListener);

        return settingsFragment;
    }

    /**
     * Constants are matched against each menu entry's "type" string with valueOf, so spelling and
     * case must match exactly, and an unmatched type is skipped. The names also act as preference
     * keys. voucher, link_subscription and store have no case in the builder switch, so menu
     * entries of those types produce nothing; they key the rows that populateAccountPreferences
     * adds.
     */
    private enum PreferenceType {
        account,
        custom_banner,
        custom_icon,
        darkmode,
        edition_downloader,
        edittimelines,
        link_subscription,
        store,
        saved_timeline,
        textresize,
        url,
        version,
        voucher,
        web,
        zendesk_helpdesk,
        zendesk_tickets
    }

    /**
     * Run at the start of every onCreateView, before the view is built.
     */
    private Runnable onCreateViewListener;

    private void setOnCreateViewListener(Runnable onCreateViewListener) {
        this.onCreateViewListener = onCreateViewListener;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getPreferenceManager().getContext();
        // The screen is built in code; every row comes from the tab config read below.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        PreferenceCategory category = null;

        // When the saved state does not hold the tab name, it is read from the arguments set in
        // create(). When neither exists the name is "".
        if (savedInstanceState == null || !savedInstanceState.containsKey(TAB_NAME)) {
            savedInstanceState = getArguments();
        }

        settingsName = savedInstanceState != null ? savedInstanceState.getString(TAB_NAME) : "";

        // A missing tab, or one without parameters or without a "menu" array, leaves the screen
        // empty.
        BoltConfig.CustomTab tab = App.getConfig().tab(settingsName);

        if (tab != null && tab.parameters != null) {
            JSONArray menus = tab.parameters.optJSONArray("menu");

            if (menus != null) {
                for (int i = 0; i < menus.length(); i++) {
                    JSONObject menu = menus.optJSONObject(i);
                    PreferenceType type;
                    // optJSONObject gives null for a non-object element, which is skipped.
                    if (menu == null) {
                        continue;
                    }
                    // optString returns "" when "type" is absent, which valueOf rejects, so such
                    // entries are skipped.
                    String typeName = menu.optString("type");

                    try {
                        type = PreferenceType.valueOf(typeName);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }

                    // A missing groupname or name becomes "", so the category key is then just the
                    // prefix.
                    String categoryName = menu.optString("groupname", "");
                    String name = menu.optString("name", "");

                    String categoryKey = PREFERENCE_CATEGORY + categoryName;

                    // A new category starts whenever the group name differs from the previous
                    // entry's. Groups "a", "a", "b", "a" give three categories, and the second "a"
                    // category is separate from the first.
                    if (category == null || !categoryKey.equals(category.getKey())) {
                        // if the preference category has no elements, remove it from the screen
                        if (category != null && category.getPreferenceCount() == 0) {
                            screen.removePreference(category);
                        }

                        // start a new category for this group
                        category = createPreferenceCategory(context, StringUtils.getNamedLocalisableString(String.format("settings_section_%s", categoryName)));
                        category.setKey(categoryKey);

                        screen.addPreference(category);
                    }

                    // Stays null for types that add their rows straight into the category
                    // (account, darkmode) and for types without a case.
                    Preference preference = null;

                    switch (type) {
                        case account:
                            populateAccountPreferences(category, name);
                            break;
                        case custom_banner:
                            preference = createCustomBannerPreference(name, menu.optJSONObject("parameters"));
                            break;
                        case custom_icon:
                            preference = createCustomIconPreference(name);
                            break;
                        case darkmode:
                            populateDarkModePreferences(category);
                            break;
                        case edition_downloader:
                            preference = createEditionDownloaderPreference(name);
                            break;
                        case edittimelines:
                            preference = createTimelinePreference(name);
                            break;
                        case saved_timeline:
                            preference = createSavedTimelinePreference(name);
                            break;
                        case textresize:
                            preference = createTextResizePreference(context, name);
                            break;
                        case url:
                            preference = createUrlPreference(name);
                            break;
                        case version:
                            preference = createVersionPreference();
                            break;
                        case web:
                            preference = createWebPreferences(name);
                            break;
                        case zendesk_helpdesk:
                        case zendesk_tickets:
                            // Both helpdesk types go to the same provider; the entry name, not the
                            // type, chooses the command it runs.
                            preference = createCustomProviderPreference(name, "AnalyticsZendesk");
                            break;
                    }

                    if (preference != null) {
                        // The key is the type name, so onCreateView and
                        // updateCustomIconPreferences can find the row later; menu entries of the
                        // same type end up sharing a key.
                        preference.setKey(typeName);
                        category.addPreference(preference);
                    }
                }
            }
        }

        setPreferenceScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every creation of the view, which can happen more than once per fragment.
        if (onCreateViewListener != null) {
            onCreateViewListener.run();
        }

        Auth auth = App.getAuth();
        // Both listeners are registered under this fragment's hashCode so that onDestroy can
        // remove exactly these two.
        auth.addOnAuthChanged(this.hashCode(), hash -> updateAuthenticationPreferences());
        auth.addOnCustomIconsChanged(this.hashCode(), this::updateCustomIconPreferences);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            // The background comes from the theme; the divider drawable below is tinted with the
            // separator colour using SRC_ATOP, which recolours its opaque pixels.
            view.setBackgroundColor(theme.getSettings_backgroundColour());
        }

        Context context = getContext();

        if (context != null) {
            Drawable divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.preference_list_divider, context.getTheme());

            if (divider != null) {
                divider.setColorFilter(App.getTheme().getSettings_list_separator_colour(), PorterDuff.Mode.SRC_ATOP);
                this.setDivider(divider);
            }
        }

        // Present only when the tab config contains an edittimelines entry.
        final Preference preference = findPreference(PreferenceType.edittimelines.name());

        if (preference != null) {
            // Observed with the view lifecycle owner, so updates stop when the view is destroyed.
            // The row is visible while at least one timeline tab has more than one authorised
            // feed, and an error result counts as not visible; timeline tabs with 1 and 3 feeds
            // make it visible, tabs with 1 and 1 hide it.
            App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), result -> {
                boolean visible = false;

                for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
                    if (tab.type == BoltConfig.TabType.timeline && result.filteredByAuthorisedFeedsForGroup(tab.name).fold(value -> value.size() > 1, error -> false)) {
                        visible = true;
                        break;
                    }
                }

                preference.setVisible(visible);
            });
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Screen path is "/t/<tab name>", or "/t/UNKNOWN" when the name is null or empty.
        String pageId = settingsName != null && !settingsName.isEmpty() ? settingsName : "UNKNOWN";
        App.getAnalytics().setScreen(getActivity(), String.format(Locale.US, "/t/%s", pageId), null, null);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Restores the scroll position saved by the most recent onPause of any instance, since
        // layoutState is static.
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager != null) {
            layoutManager.onRestoreInstanceState(layoutState);
        }

        return recyclerView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // getListView can be null if the fragment pauses before its view exists; the previously
        // saved state is then kept unchanged.
        RecyclerView.LayoutManager layoutManager = null;
        if (getListView() != null) {
            layoutManager = getListView().getLayoutManager();
        }
        if (layoutManager != null) {
            layoutState = layoutManager.onSaveInstanceState();
        }
    }

    @Override
    public void onDestroy()
    {
        // Removes the two auth listeners that onCreateView registered under the same hashCode.
        super.onDestroy();
        Auth auth = App.getAuth();
        auth.removeOnAuthChanged(hashCode());
        auth.removeOnCustomIconsChanged(hashCode());
    }

    /**
     * Category header using the theme's section font and colour, captured when the category is
     * created. The header text views are themed only when there is a title.
     */
    private PreferenceCategory createPreferenceCategory(Context context, String title) {
        PreferenceCategory preferenceCategory = new PreferenceCategory(context) {

            final Typeface font = theme.getSettings_list_sectionHeader_font();
            final int fontColour = theme.getSettings_list_sectionHeader_font_colour();

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                if (!TextUtils.isEmpty(getTitle())) {
                    TextView titleView = (TextView)holder.findViewById(android.R.id.title);
                    titleView.setTextColor(fontColour);
                    titleView.setTypeface(font);
                } else {
                    // With no title the bound header row is shrunk to 0×0 with no minimum height,
                    // so it takes no space in the list.
                    holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(0,0));
                    holder.itemView.setMinimumHeight(0);
                }
            }

            @Override
            public void setTitle(CharSequence title) {
                super.setTitle(title);
            }
        };

        preferenceCategory.setTitle(title);
        preferenceCategory.setIconSpaceReserved(false);

        return preferenceCategory;
    }

    /**
     * Themed row with no long-click handler.
     */
    private Preference createPreference(Context context, String title, String summary, Preference.OnPreferenceClickListener listener) {
        return createPreference(context, title, summary, listener, null);
    }

    /**
     * Row whose title and summary use the theme's row font and colour, captured when the row is
     * created. Icon space is not reserved, so the text lines up with the left edge.
     */
    private Preference createPreference(Context context, String title, String summary, Preference.OnPreferenceClickListener listener, View.OnLongClickListener onLongClickListener) {
        Preference preference = new Preference(context) {

            final Typeface font = theme.getSettings_list_row_font();
            final int fontColour = theme.getSettings_list_row_font_colour();

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                // The item view exists only while a holder is bound, so the long-click listener is
                // set on every bind; a null listener clears whatever a recycled view carried from
                // another row.
                holder.itemView.setOnLongClickListener(onLongClickListener);

                themeTextView((TextView)holder.findViewById(android.R.id.title));
                themeTextView((TextView)holder.findViewById(android.R.id.summary));
            }

            private void themeTextView(TextView textView) {
                textView.setTextColor(fontColour);
                textView.setTypeface(font);
            }

        };

        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setOnPreferenceClickListener(listener);
        preference.setIconSpaceReserved(false);

        return preference;
    }

    /**
     * Preference that uses the app's custom_preference layout; base for the radio, banner and
     * text-size rows.
     */
    private static class CustomPreference extends Preference
    {
        public CustomPreference(Context context) {
            super(context);
            setLayoutResource(R.layout.custom_preference);
        }
    }

    /**
     * Row that acts as a radio button through the CheckedTextView of the platform's single-choice
     * list item, used as its widget. Subclasses set the text and starting state in
     * onBindCheckedTextView and act on selection in onChecked.
     */
    private static class RadioButtonPreference extends CustomPreference
    {
        /**
         * Points at the bound view; it is null before the first bind and after removal, and
         * setChecked then does nothing.
         */
        CheckedTextView checkedTextView;
        public RadioButtonPreference(Context context) {
            super(context);
            this.setWidgetLayoutResource(android.R.layout.simple_list_item_single_choice);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);

            checkedTextView = (CheckedTextView)holder.itemView.findViewById(android.R.id.text1);
            checkedTextView.setTextColor(App.getTheme().getSettings_list_row_font_colour());
            checkedTextView.setTypeface(App.getTheme().getSettings_list_row_font());
            checkedTextView.setCheckMarkTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_tint_colour()));
            checkedTextView.setPadding(0, 0, 0, 0);
            onBindCheckedTextView(checkedTextView);
        }

        protected void onBindCheckedTextView(CheckedTextView checkedTextView) {}

        // handle radio-button emulation
        @Override
        protected void onClick() {
            // After the normal click handling, every RadioButtonPreference in the same parent
            // group is set unchecked except this one, which is set checked; rows of other types in
            // the group are left alone.
            super.onClick();
            PreferenceGroup parent = getParent();
            if (parent == null) {
                return;
            }

            for (int i = 0; i < parent.getPreferenceCount(); i++) {
                RadioButtonPreference child = parent.getPreference(i) instanceof RadioButtonPreference
                    ? (RadioButtonPreference)parent.getPreference(i)
                    : null;

                if (child != null) {
                    child.setChecked(child == this);
                }
            }
        }

        /**
         * Hook run only when a row changes from unchecked to checked.
         */
        protected void onChecked() {}

        @Override
        protected void onPrepareForRemoval() {
            super.onPrepareForRemoval();
            checkedTextView = null;
        }

        /**
         * Acts only when the row is bound and the state actually changes, so clicking a row that
         * is already checked does not run onChecked again.
         */
        public void setChecked(boolean checked) {
            if (checkedTextView != null && checkedTextView.isChecked() != checked) {
                checkedTextView.setChecked(checked);
                if (checked) {
                    onChecked();
                }
            }
        }
    }

    /**
     * Banner row with title, subtitle, body, action button and image, taken from localised strings
     * and optionally replaced by values from the signed-in user's info.
     */
    private static class CustomBannerPreference extends CustomPreference
    {
        private final BoltTheme theme = App.getTheme();
        /**
         * Holder from the latest bind; populate draws into it, and without one populate only
         * stores the name and parameters.
         */
        private PreferenceViewHolder viewHolder = null;
        private String name = null;
        private JSONObject params = null;

        public CustomBannerPreference(Context context) {
            super(context);
            setWidgetLayoutResource(R.layout.view_settings_banner);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            // Keeping the holder lets update redraw the banner after an authentication change
            // without waiting for a rebind.
            viewHolder = holder;
            update();
        }

        @Override
        protected void onPrepareForRemoval() {
            super.onPrepareForRemoval();
            viewHolder = null;
        }

        /**
         * Name and parameters are stored before the holder check, so a call made before binding
         * still supplies the content that the first bind renders.
         */
        private void populate(String name, JSONObject params) {
            this.name = name;
            this.params = params;
            if (viewHolder == null) {
                return;
            }
            viewHolder.itemView.setBackgroundColor(theme.getSettings_custom_banner_backgroundColour());
            // Default texts use the keys "settings_menu_<name>", "_subtitle", "_body" and
            // "_action_title".
            String title = SettingsFragment.getSettingsItemTitle(name);
            String subTitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_subtitle");
            String body = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_body");
            String actionTitle = StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action_title");
            // The localised action URL is used only when the parameters set has_action_fallback to
            // true; otherwise the action stays null unless user info supplies one.
            String action = params != null && params.optBoolean("has_action_fallback", false)
                    ? StringUtils.getNamedLocalisableString("settings_menu_" + name + "_action")
                    : null;
            // The image source set is preferred; when it is empty the single image URL is used
            // instead.
            String imageSrcset = BoltBundle.activeBundle.getNamedLocalisableSrcSet("settings_menu_" + name + "_image_srcset");
            if (TextUtils.isEmpty(imageSrcset)) {
                imageSrcset = BoltBundle.activeBundle.getNamedLocalisableUrl("settings_menu_" + name + "_image_url");
            }

            // Only with a signed-in user: each parameter field (title, subtitle, body, action,
            // action_title, image) names a key in the user info, and a value found there replaces
            // the default. An empty field or a missing value keeps the default; with
            // {"title":"tier"} and user info mapping tier to "Gold", the title becomes "Gold".
            if (App.getAuth().userInfo() != null && params != null) {
                String titleKey = params.optString("title");
                String subTitleKey = params.optString("subtitle");
                String bodyKey = params.optString("body");
                String actionKey = params.optString("action");
                String actionTitleKey = params.optString("action_title");
                String imageKey = params.optString("image");

                if (!TextUtils.isEmpty(titleKey)) {
                    String titleLookup = App.getAuth().userInfo().get(titleKey);
                    if (titleLookup != null) {
                        title = titleLookup;
                    }
                }

                if (!TextUtils.isEmpty(subTitleKey)) {
                    String subTitleLookup = App.getAuth().userInfo().get(subTitleKey);
                    if (subTitleLookup != null) {
                        subTitle = subTitleLookup;
                    }
                }

                if (!TextUtils.isEmpty(bodyKey)) {
                    String bodyLookup = App.getAuth().userInfo().get(bodyKey);
                    if (bodyLookup != null) {
                        body = bodyLookup;
                    }
                }

                if (!TextUtils.isEmpty(actionKey)) {
                    String actionLookup = App.getAuth().userInfo().get(actionKey);
                    if (actionLookup != null) {
                        action = actionLookup;
                    }
                }

                if (!TextUtils.isEmpty(actionTitleKey)) {
                    String actionTitleLookup = App.getAuth().userInfo().get(actionTitleKey);
                    if (actionTitleLookup != null) {
                        actionTitle = actionTitleLookup;
                    }
                }

                if (!TextUtils.isEmpty(imageKey)) {
                    String imageLookup = App.getAuth().userInfo().get(imageKey);
                    if (imageLookup != null) {
                        imageSrcset = imageLookup;
                    }
                }
            }

            TextView titleText = (TextView)viewHolder.findViewById(R.id.settings_bannercell_title);
            titleText.setTextColor(theme.getSettings_custom_banner_title_font_colour());
            titleText.setTypeface(theme.getSettings_custom_banner_title_font());
            titleText.setText(title);

            TextView subtitleText = (TextView)viewHolder.findViewById(R.id.settings_bannercell_subtitle);
            subtitleText.setTextColor(theme.getSettings_custom_banner_subtitle_font_colour());
            subtitleText.setTypeface(theme.getSettings_custom_banner_subtitle_font());
            subtitleText.setText(subTitle);

            TextView bodyTextView = (TextView)viewHolder.findViewById(R.id.settings_bannercell_body);
            bodyTextView.setTextColor(theme.getSettings_custom_banner_body_font_color());
            bodyTextView.setTypeface(theme.getSettings_custom_banner_body_font());
            bodyTextView.setText(body);

            Button actionButton = (Button)viewHolder.findViewById(R.id.settings_bannercell_actionbutton);
            actionButton.setText(actionTitle);
            actionButton.setTextColor(theme.getSettings_custom_banner_action_button_tint_color());
            actionButton.setTypeface(theme.getSettings_custom_banner_action_button_font());
            actionButton.setBackgroundTintList(ColorStateList.valueOf(theme.getSettings_custom_banner_action_button_background_color()));
            // The button shows only when the action parses as a URL, and a click follows it as a
            // deep link. INVISIBLE keeps the button's space in the layout, and clearing the
            // listener stops an action from an earlier populate from firing.
            URL urlAction = URLUtils.URLWithString(action);
            actionButton.setVisibility(urlAction != null ? View.VISIBLE : View.INVISIBLE);
            if (urlAction != null) {
                actionButton.setOnClickListener(v -> App.handleDeepLink(getContext(), Uri.parse(urlAction.toExternalForm()), false));
            } else {
                actionButton.setOnClickListener(null);
            }

            // The image may use the full available width only when both title and subtitle are
            // empty; otherwise it is capped at 80% of that width.
            float maxProportionWidth = TextUtils.isEmpty(title) && TextUtils.isEmpty(subTitle) ? 1.0f : 0.8f;

            final ImageView imageView = (ImageView) viewHolder.findViewById(R.id.settings_bannercell_image);
            // The drawable arrives through a callback, which then sets the view size; a null
            // drawable gives a 0×0 image view.
            if (imageSrcset != null) {
                final BitmapUtils.SourceImage sourceImage = BitmapUtils.sourceImageFromSourceSet(imageSrcset);
                BoltBundle.activeBundle.getBitmapDrawable(sourceImage.url, drawable -> {
                    imageView.setImageDrawable(drawable);
                    if (drawable != null) {
                        setCustomBannerImageSize(imageView, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), sourceImage.density, maxProportionWidth);
                    } else {
                        setCustomBannerImageSize(imageView, 0, 0, sourceImage.density, maxProportionWidth);
                    }
                });
            }
        }

        /**
         * Converts the image's pixel size from its source density to the device density, then caps
         * the width at a share of the screen width less 32 dp while keeping the aspect ratio. With
         * a 600×300 image at density 2, device density 3 and a 1080 px screen: w = 900, h = 450,
         * limit = (1080 − 96) × 0.8 = 787, so the size becomes 787×393.
         */
        private void setCustomBannerImageSize(ImageView imageView, int width, int height, float density, float maxProportionWidth) {
            float v = App.getDevice().density();
            int w = (int)((width * v) / density);
            int h = (int)((height * v) / density);

            int imageMaxWidth = imageView.getResources().getDisplayMetrics().widthPixels - ((int) (32 * v));
            // Compound assignment truncates the float product back to int (787.2 becomes 787).
            imageMaxWidth *= maxProportionWidth;

            if (w > imageMaxWidth) {
                // Height is scaled before the width is replaced, so the ratio uses the original
                // width.
                h = imageMaxWidth * h / w;
                w = imageMaxWidth;
            }

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = w;
            layoutParams.height = h;
            imageView.setLayoutParams(layoutParams);
        }

        /**
         * Redraws from the stored name and parameters; called on every bind and after
         * authentication changes.
         */
        private void update() {
            populate(name, params);
        }
    }

    /**
     * Untitled row whose summary shows the app version on its first line and the bundled and web
     * version details on its second. A long press opens showVersionInfo, and five taps within
     * three seconds open the activity that intentForField maps to the version type.
     */
    private Preference createVersionPreference() {
        final String buildNumberStr = getResources().getString(R.string.bitrise_build_number);
        final String appVersion = Integer.toString(getResources().getInteger(R.integer.app_version_code));
        // The build number is appended only when its resource is not empty, giving for example
        // "120 build 45" rather than "120".
        final String appVersionBuild = !buildNumberStr.isEmpty() ? appVersion + " build " + buildNumberStr : appVersion;

        String summary = String.format("%s\n%s",
            StringUtils.getLocalisableString(R.string.version_info_title,
                App.getContext().getString(R.string.app_version_name),
                appVersionBuild),
            StringUtils.getLocalisableString(R.string.version_info_message,
                "3.6.3", "01d5a188",
                App.getBoltWebVersion(), App.getConfig().version));

        View.OnLongClickListener onLongClickListener = view -> {
            SettingsFragment.showVersionInfo(view.getContext());
            return true;
        };

        return createPreference(getContext(), null, summary, new Preference.OnPreferenceClickListener() {
            final int CLICKS_NEEDED = 5;
            int internalSettingsTriggerCount = 0;
            long internalSettingsTriggerStartTime = 0;

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The first tap starts the window and counts 1; taps two to five inside 3000 ms
                // raise the count to 5, which resets the counter and launches. A tap after the
                // window has closed resets the state without being counted, so the next tap opens
                // a new window.
                if (internalSettingsTriggerStartTime == 0) {
                    internalSettingsTriggerStartTime = new Date().getTime();
                }
                if (internalSettingsTriggerCount < CLICKS_NEEDED) {
                    if (new Date().getTime() - internalSettingsTriggerStartTime < 3000) {
                        internalSettingsTriggerCount++;
                    }
                    else {
                        internalSettingsTriggerStartTime = 0;
                        internalSettingsTriggerCount = 0;
                    }
                }
                if (internalSettingsTriggerCount >= CLICKS_NEEDED) {
                    internalSettingsTriggerStartTime = 0;
                    internalSettingsTriggerCount = 0;
                    launchActivity(intentForField(null, settingsName, PreferenceType.version, getActivity()));
                }
                // Returns false even when it launches, so the click is never reported as handled.
                return false;
            }
        }, onLongClickListener);
    }

    /**
     * Row that records the click and opens SettingsContentActivity with the page URL localised for
     * this entry name.
     */
    private Preference createWebPreferences(String name) {
        String title = getSettingsItemTitle(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {

            if (getActivity() != null) {
                launchActivity(intentForField(name, settingsName, PreferenceType.web, getActivity()));
            }

            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * The banner is kept in customBannerPreferences so that later authentication changes redraw
     * it; populate before binding only stores its inputs.
     */
    private CustomBannerPreference createCustomBannerPreference(String name, JSONObject jsonObject) {
        CustomBannerPreference preference = new CustomBannerPreference(getContext());
        preference.populate(name, jsonObject);
        customBannerPreferences.add(preference);
        return preference;
    }

    /**
     * Adds the account rows straight into the category: sign in or out, a voucher code row (only
     * when Auth returns an intent), subscription linking and store. Each row is keyed by its type
     * name so updateAuthenticationPreferences can find it, and the final call sets titles,
     * summaries and visibility for the current auth state.
     */
    private void populateAccountPreferences(PreferenceCategory category, String name) {
        Context context = getContext();

        Preference accountPreference = createPreference(context, null, null, createSettingsItemClickListener(name, settingsName, preference -> {

            if (getActivity() != null) {
                // A user not signed in through a third party is tracked and sent to login;
                // otherwise the sign-out form is shown.
                if (!App.getAuth().isAuthorisedByThirdParty()) {
                    App.getAnalytics().trackLoginSelected(null, "Settings");
                    App.getAuth().launchLoginActivity(getActivity());
                } else {
                    LogOutForm.show(getActivity(), null);
                }
            }

            return true;
        }));

        accountPreference.setKey(PreferenceType.account.name());

        category.addPreference(accountPreference);

        Intent voucherCodeIntent = App.getAuth().getVoucherCodeIntent(context);
        Preference voucherPreference = null;

        if (voucherCodeIntent != null) {
            voucherPreference = createPreference(context, StringUtils.getLocalisableString(R.string.settings_voucher_code), null, preference -> {

                launchActivity(voucherCodeIntent);

                return true;
            });

            voucherPreference.setKey(PreferenceType.voucher.name());
            category.addPreference(voucherPreference);
        }

        Preference linkSubsAuthPreference = createPreference(context, StringUtils.getLocalisableString(R.string.settings_link_subscription),
            StringUtils.getLocalisableString(R.string.settings_link_subscription_subtitle), preference -> {
                // The link intent is fetched from Auth at click time, not when the row is built.
                Intent linkSubsIntent = App.getAuth().getLinkSubscriptionIntent(getActivity());

                launchActivity(linkSubsIntent);

                return true;
            });

        linkSubsAuthPreference.setKey(PreferenceType.link_subscription.name());
        category.addPreference(linkSubsAuthPreference);

        Preference storePreference = createPreference(context, null, null, preference -> {
            // The subscribe screen opens only when the store is enabled and the user is not
            // authorised; otherwise the click is consumed and nothing happens.
            if (App.getAuth().isStoreEnabled()
                    && !App.getAuth().isAuthorised()) {
                App.getAnalytics().trackSubscriptionClicked();
                Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                launchActivity(intent);
            }
            return true;
        });

        storePreference.setKey(PreferenceType.store.name());
        category.addPreference(storePreference);

        updateAccountPreferences(accountPreference, voucherPreference, linkSubsAuthPreference, storePreference);
    }

    /**
     * Finds an analytics provider by its fully qualified class name, built from the package prefix
     * and the given suffix, and if it implements CommandHandler asks it to run the command named
     * by this entry. A missing provider, or one without command support, makes the click do
     * nothing beyond the analytics event.
     */
    private Preference createCustomProviderPreference(String name, String analyticsProviderName) {
        String title = getSettingsItemTitle(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                Analytics helpdeskAnalytics = App.getAnalytics().getProviderByName("com.altero.pugpigbolt.net.analytics." + analyticsProviderName);

                if (helpdeskAnalytics instanceof CommandHandler) {
                    ((CommandHandler) helpdeskAnalytics).executeCommand(getActivity(), name);
                }
            }
            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * Row that records the click and opens SavedTimelineActivity for this tab and entry name.
     */
    private Preference createSavedTimelinePreference(String name) {
        String title = getSettingsItemTitle(name);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            if (getActivity() != null) {
                launchActivity(intentForField(name, settingsName, PreferenceType.saved_timeline, getActivity()));
            }

            return true;
        });

        return createPreference(getContext(), title, null, listener, null);
    }

    /**
     * Title and summary are fixed strings rather than taken from the entry name, and the click is
     * not wrapped for analytics.
     */
    private Preference createTimelinePreference(String name) {
        return createPreference(getContext(), StringUtils.getLocalisableString(R.string.settings_edit_timelines),
                StringUtils.getLocalisableString(R.string.settings_edit_timelines_summary), preference -> {

                    if (getActivity() != null) {
                        launchActivity(intentForField(name, settingsName, PreferenceType.edittimelines, getActivity()));
                    }

                    return true;
                });
    }

    /**
     * Text size slider row, with icons and colours from the theme set on each bind. Slider
     * positions map one-to-one to indexes in config.fontSizes: with four sizes the maximum is 3
     * and position 2 selects fontSizes.get(2); an empty list gives a maximum of 0.
     */
    private Preference createTextResizePreference(Context context, String name) {
        Preference preference = new CustomPreference(context) {

            @Override
            public void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                TextView textView = (TextView)holder.findViewById(android.R.id.title);
                textView.setTypeface(theme.getSettings_textresize_title_font());
                textView.setTextColor(theme.getSettings_textresize_title_font_colour());
                textView.setText(getSettingsItemTitle(name));

                int tintColour = theme.getSettings_textresize_image_tint_colour();
                ((ImageView)holder.findViewById(R.id.settings_textresize_icon_smaller)).setImageDrawable(theme.getTintedDrawable(theme.getSettings_textresize_smaller_image(), tintColour));
                ((ImageView)holder.findViewById(R.id.settings_textresize_icon_larger)).setImageDrawable(theme.getTintedDrawable(theme.getSettings_textresize_larger_image(), tintColour));

                SeekBar seekBar = (SeekBar)holder.findViewById(R.id.settings_textresize_selector);
                int sliderTintColour = theme.getSettings_textresize_slider_tint_colour();
                seekBar.setProgressTintList(ColorStateList.valueOf(sliderTintColour));
                seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(sliderTintColour));
                int sliderThumbColour = theme.getSettings_textresize_slider_thumb_colour();
                seekBar.getThumb().setColorFilter(sliderThumbColour, PorterDuff.Mode.SRC_ATOP);

                // Math.max keeps the maximum at 0 when the font size list is empty.
                seekBar.setMax(Math.max(config.fontSizes.size() - 1, 0));
                // Progress is set before this bind's listener is attached, so the starting
                // position is not written back as a new font size.
                seekBar.setProgress(config.fontSizeIndexForSize(App.activeFontSize()));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Guards the list lookup, for example at position 0 when the list is
                        // empty.
                        if (progress < config.fontSizes.size()) {
                            App.setActiveFontSize(config.fontSizes.get(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }

        };

        // The title is also set on the preference itself; binding then writes the same localised
        // text into the themed title view.
        preference.setTitle(getSettingsItemTitle(name));
        preference.setWidgetLayoutResource(R.layout.view_settings_textresize);
        preference.setIconSpaceReserved(false);

        return preference;
    }

    /**
     * Row that opens CustomIconsActivity; updateCustomIconPreferences shows it only when more than
     * one icon is available.
     */
    private Preference createCustomIconPreference(String name) {
        String title = getSettingsItemTitle(name);

        Preference.OnPreferenceClickListener listener = preference -> {
            if (getActivity() != null) {
                launchActivity(intentForField(name, settingsName, PreferenceType.custom_icon, getActivity()));
            }

            return true;
        };

        updateCustomIconPreferences();

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * The URL key "settings_menu_<name>_url" is resolved at click time; an empty value makes the
     * click do nothing.
     */
    private Preference createUrlPreference(String name) {
        String title = getSettingsItemTitle(name);

        Preference.OnPreferenceClickListener listener = preference -> {
            String value = StringUtils.getNamedLocalisableString(String.format("settings_menu_%s_url", name));

            if (!TextUtils.isEmpty(value)) {
                App.handleDeepLink(getContext(), Uri.parse(value), false);
            }

            return true;
        };

        return createPreference(getContext(), title, null, listener);
    }

    /**
     * Three radio rows for follow-system, light and dark modes, added in that order. Each row is
     * checked at bind time when the stored setting equals its mode; selecting one stores that mode
     * and applies it through AppCompatDelegate.setDefaultNightMode.
     */
    private void populateDarkModePreferences(PreferenceCategory category) {
        RadioButtonPreference radioButtonPreference1 = new RadioButtonPreference(getContext()) {
            @Override
            protected void onBindCheckedTextView(CheckedTextView checkedTextView) {
                super.onBindCheckedTextView(checkedTextView);
                checkedTextView.setText(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_system_mode));
                checkedTextView.setChecked(App.userDarkmodeSetting() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }

            @Override
            protected void onChecked() {
                super.onChecked();
                App.setUserDarkmodeSetting(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        };
        category.addPreference(radioButtonPreference1);
        RadioButtonPreference radioButtonPreference2 = new RadioButtonPreference(getContext()) {
            @Override
            protected void onBindCheckedTextView(CheckedTextView checkedTextView) {
                super.onBindCheckedTextView(checkedTextView);
                checkedTextView.setText(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_light_mode));
                checkedTextView.setChecked(App.userDarkmodeSetting() == AppCompatDelegate.MODE_NIGHT_NO);
            }

            @Override
            protected void onChecked() {
                super.onChecked();
                App.setUserDarkmodeSetting(AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        };
        category.addPreference(radioButtonPreference2);
        RadioButtonPreference radioButtonPreference3 = new RadioButtonPreference(getContext()) {
            @Override
            protected void onBindCheckedTextView(CheckedTextView checkedTextView) {
                super.onBindCheckedTextView(checkedTextView);
                checkedTextView.setText(StringUtils.getLocalisableString(R.string.settings_darkmode_opt_dark_mode));
                checkedTextView.setChecked(App.userDarkmodeSetting() == AppCompatDelegate.MODE_NIGHT_YES);
            }

            @Override
            protected void onChecked() {
                super.onChecked();
                App.setUserDarkmodeSetting(AppCompatDelegate.MODE_NIGHT_YES);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        };
        category.addPreference(radioButtonPreference3);
    }

    /**
     * Row that removes every downloaded edition after confirmation. The cancel-labelled button
     * sits in the positive slot and only closes the dialog, while the delete-labelled negative
     * button calls undownloadAll; back or an outside tap also closes it.
     */
    private Preference createEditionDownloaderPreference(String name) {
        final String title = StringUtils.getLocalisableString(R.string.settings_edition_downloader_delete_all);

        Preference.OnPreferenceClickListener listener = createSettingsItemClickListener(name, settingsName, preference -> {
            Context context = getContext();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setTitle(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_title))
                        .setMessage(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_message))
                        .setPositiveButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_cancel), null)
                        .setNegativeButton(StringUtils.getLocalisableString(R.string.settings_edition_downloader_alert_delete), (dialog, which) -> App.getEditionLibrary().undownloadAll())
                        .setCancelable(true)
                        .show();
            }
            return true;
        });

        return createPreference(getContext(), title, null, listener);
    }

    // ---- TRACKING -----------------------------------------------------------

    private static Preference.OnPreferenceClickListener createSettingsItemClickListener(String name, String tabName, Preference.OnPreferenceClickListener listener) {
        // Each click first records an analytics event with the item's path and title, then returns
        // whatever the wrapped listener returns. Name "faq" in tab "settings" is tracked as
        // "/t/settings/faq".
        return preference -> {
            App.getAnalytics().trackSettingsItemClicked(getSettingsItemDeepLinkPath(name, tabName), getSettingsItemTitle(name));
            return listener.onPreferenceClick(preference);
        };
    }

    // ---- HELPERS ------------------------------------------------------------

    public static Intent intentForField(String name, String tabName, String typeName, Context context) {
        // Public entry taking the type as a string; an unknown type name returns null instead of
        // throwing.
        PreferenceType preferenceType;

        try {
            preferenceType = PreferenceType.valueOf(typeName);
        } catch (IllegalArgumentException e) {
            return null;
        }

        return intentForField(name, tabName, preferenceType, context);
    }

    /**
     * Only custom_icon, edittimelines, saved_timeline, version and web map to an activity; every
     * other type returns null. Each intent built here carries the tab name and entry name as
     * extras.
     */
    private static Intent intentForField(String name, String tabName, PreferenceType type, Context context) {
        Intent intent = null;

        switch (type) {
            case custom_icon:
                intent = new Intent(context, CustomIconsActivity.class);
                break;

            case edittimelines:
                intent = new Intent(context, EditTimelinesActivity.class);
                break;

            case saved_timeline:
                intent = new Intent(context, SavedTimelineActivity.class);
                break;

            case version:
                intent = new Intent(context, CustomSettingsActivity.class);
                break;

            case web:
                intent = new Intent(context, SettingsContentActivity.class);
                // The page address comes from the localised URL "settings_page_<name>_url".
                intent.setData(Uri.parse(BoltBundle.activeBundle.getNamedLocalisableUrl("settings_page_" + name + "_url")));
                break;
        }

        if (intent != null) {
            intent.putExtra(TAB_NAME, tabName);
            intent.putExtra(SETTINGS_KEY, name);
        }

        return intent;
    }

    /**
     * Does nothing once the fragment is detached and has no context.
     */
    private void launchActivity(Intent intent) {
        Context context = getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Titles use the localised key "settings_menu_<name>".
     */
    private static String getSettingsItemTitle(String name) {
        return StringUtils.getNamedLocalisableString("settings_menu_" + name);
    }

    private static String getSettingsItemDeepLinkPath(String name, String tabName) {
        // A null or empty part becomes "UNKNOWN": name "faq" with an empty tab gives
        // "/t/UNKNOWN/faq".
        String pageId = tabName != null && !tabName.isEmpty() ? tabName : "UNKNOWN";
        String objectId = name != null && !name.isEmpty() ? name : "UNKNOWN";
        return String.format(Locale.US,"/t/%s/%s", pageId, objectId);
    }

    // ---- VERSION INFO -------------------------------------------------------

    public static void showVersionInfo(Context context)
    {
        // The build line and its trailing blank line appear only when the build number resource is
        // not empty; otherwise that slot stays empty.
        final String buildNumberStr = context.getString(R.string.bitrise_build_number);
        final String buildAppVersion = !buildNumberStr.isEmpty() ? "Build " + buildNumberStr + "\n\n" : buildNumberStr;

        // The message lists the app id, version name, version code, build type, the optional build
        // line, the bundled and web version details and the system WebView version.
        final String msg = String.format(Locale.getDefault(),
            "%s\nVersion: %s (%s) (%s)\n\n%sBolt: %s (%s) (Bolt Timeline: '%s')\n\n%s",
            context.getString(R.string.app_id),
            context.getString(R.string.app_version_name),
            context.getResources().getInteger(R.integer.app_version_code),
            context.getString(R.string.app_build_type),
            buildAppVersion,
            "3.6.3",
            "01d5a188",
            App.getBoltWebVersion(), WebViewHelper.getWebVersion(context));
        // The same text is posted as a notification as well as shown in the dialog.
        AppUtils.showNotification(context, 1111, "Version Information", msg, msg, null);
        // Not cancelable, so only Close or Share logs dismiss the dialog.
        new AlertDialog.Builder(context)
            .setTitle("Version Information")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("Close", (dialog, which) -> {})
            .setNegativeButton("Share logs", (dialog, which) -> {
                String subject = context.getString(R.string.app_name) + ": " + context.getString(R.string.app_version_name);
                // Emails the exported log to the address from resources, with the app name and
                // version name as the subject.
                composeEmail(context, new String[] { context.getString(R.string.logs_email_address) }, subject, StringUtils.getLocalisableString(R.string.logs_email_intro), App.getLog().getExportUri());
            })
            .show();
    }

    /**
     * Builds a plain-text ACTION_SEND with the addresses, subject and body, and lets the user pick
     * the app from a chooser. The read-URI flag lets the receiving app open the attachment; a null
     * context does nothing.
     */
    private static void composeEmail(Context context, String[] addresses, String subject, String text, Uri attachment) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (attachment != null) {
                intent.putExtra(Intent.EXTRA_STREAM, attachment);
                amazonExtraRequirements(context, attachment, intent);
            }
            context.startActivity(Intent.createChooser(intent,null));
        }
    }

    /**
     * Only on devices whose manufacturer string equals the one checked: read permission on the
     * attachment is granted to every installed package by name, and the URI is added to the
     * intent's ClipData, creating it when absent or appending to it otherwise.
     */
    private static void amazonExtraRequirements(Context context, Uri attachment, Intent emailIntent) {
        if (Build.MANUFACTURER.equals("Amazon")) {
            for (ApplicationInfo info: context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                context.grantUriPermission(info.packageName, attachment, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (emailIntent.getClipData() == null) {
                emailIntent.setClipData(ClipData.newRawUri(null, attachment));
            } else {
                emailIntent.getClipData().addItem(new ClipData.Item(attachment));
            }
        }
    }

    /**
     * Auth-change callback. Rows are found by their type-name keys, and any of them may be null
     * (for example when the tab has no account entry or no voucher row), which
     * updateAccountPreferences allows; every banner is then redrawn.
     */
    private void updateAuthenticationPreferences() {
        Preference accountPreference = findPreference(PreferenceType.account.name());
        Preference voucherPreference = findPreference(PreferenceType.voucher.name());
        Preference linkSubsAuthPreference = findPreference(PreferenceType.link_subscription.name());
        Preference storePreference = findPreference(PreferenceType.store.name());

        updateAccountPreferences(accountPreference, voucherPreference, linkSubsAuthPreference, storePreference);

        for (CustomBannerPreference preference : customBannerPreferences) {
            preference.update();
        }
    }

    /**
     * The account row is shown only when third-party auth is enabled: it reads sign out with the
     * subscription message when signed in that way, and sign in otherwise. The voucher summary
     * appears only when authorised by voucher, and the link row follows canLinkSubscription. The
     * store row shows when not third-party authorised and store subscriptions are active, titled
     * by whether the store authorises the user.
     */
    private void updateAccountPreferences(Preference accountPreference, Preference voucherPreference, Preference linkSubsPreference, Preference storePreference) {
        Auth auth = App.getAuth();

        if (accountPreference != null) {
            boolean thirdPartyAuthEnabled = auth.isThirdPartyEnabled();
            accountPreference.setVisible(thirdPartyAuthEnabled);

            if (thirdPartyAuthEnabled) {
                accountPreference.setTitle(StringUtils.getLocalisableString(auth.isAuthorisedByThirdParty() ? R.string.settings_sign_out : R.string.settings_sign_in));
                accountPreference.setSummary(auth.isAuthorisedByThirdParty() ? auth.subscriptionMessage() : null);
            }
        }

        if (voucherPreference != null) {
            voucherPreference.setSummary(auth.isAuthorisedByVoucher() ? auth.voucherMessage() : null);
        }

        if (linkSubsPreference != null) {
            linkSubsPreference.setVisible(auth.canLinkSubscription());
        }

        if (storePreference != null) {
            boolean visible = !auth.isAuthorisedByThirdParty() && auth.hasActiveStoreSubscriptions();

            storePreference.setVisible(visible);

            if (visible) {
                storePreference.setTitle(StringUtils.getLocalisableString(auth.isAuthorisedByStore() ? R.string.settings_subscribe_active : R.string.settings_subscribe));
            }
        }
    }

    /**
     * Visible only when more than one icon is available; a single icon hides the row.
     */
    private void updateCustomIconPreferences() {
        Preference preference = findPreference(PreferenceType.custom_icon.name());

        if (preference != null) {
            preference.setVisible(App.getAuth().getAvailableIcons().size() > 1);
        }
    }
}
