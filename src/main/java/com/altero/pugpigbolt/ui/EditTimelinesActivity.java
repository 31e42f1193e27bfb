/*
 * In onCreate one section, a header and a RecyclerView, is built for each timeline tab that has at
 * least two authorised feeds in the current catalog. orderFeeds merges the saved order and flags
 * with the feeds the catalog now holds. In onPause each adapter's values and itemsChecked are
 * written back under keys ending in its tag, the tab name, and then the catalog feed is asked to
 * sync the user with the feeds. The adapters list is the only state shared between creating and
 * saving.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the reader order and hide the feeds of each timeline tab that has more than one. The order
 * and the shown flags ("Y" or "N") are saved per tab under the preference_key_feeds_ids and
 * preference_key_feeds_enabled keys, which FeedReference.orderedFeedIdsFromSettings reads.
 */
public class EditTimelinesActivity extends SubSettingActivity {
    /**
     * One adapter per section shown, in tab order; onPause reads them back.
     */
    private final List<RecyclerSelectableOrderableListAdapter> adapters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BoltTheme theme = App.getTheme();
        ScrollView scrollView = new ScrollView(this);
        LinearLayout sections = new LinearLayout(this);
        sections.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(sections);
        binding.container.addView(scrollView);

        // A null catalog value skips every tab, so the screen stays empty.
        FeedResult catalog = App.getCatalogFeed().getState().getValue();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (tab.type != BoltConfig.TabType.timeline || catalog == null) {
                continue;
            }
            // fold gives the authorised feeds for the tab's group, or an empty list on error, in a
            // new ArrayList.
            List<FeedReference> feeds = catalog.filteredByAuthorisedFeedsForGroup(tab.name).fold(data -> new ArrayList<FeedReference>(data), error -> new ArrayList<FeedReference>());
            // A tab with zero or one feed has nothing to reorder or hide.
            if (feeds.size() < 2) {
                continue;
            }

            TextView header = new TextView(this);
            int padding = Display.dpToPixels(16);
            header.setPadding(padding, padding, padding, Display.dpToPixels(4));
            header.setText(StringUtils.getNamedLocalisableString("menu_" + tab.name));
            header.setTypeface(theme.getSettings_list_sectionHeader_font());
            header.setTextColor(theme.getSettings_list_sectionHeader_font_colour());
            sections.addView(header);

            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Nested scrolling is off so that the outer ScrollView scrolls all sections as one.
            recyclerView.setNestedScrollingEnabled(false);
            sections.addView(recyclerView);

            List<String> titles = new ArrayList<>();
            List<String> feedIds = new ArrayList<>();
            List<Boolean> shown = new ArrayList<>();
            orderFeeds(tab.name, feeds, titles, feedIds, shown);
            // tab.name becomes the adapter's tag, which onPause appends to the preference keys.
            RecyclerSelectableOrderableListAdapter adapter = new RecyclerSelectableOrderableListAdapter(this, recyclerView, tab.name,
                    titles, feedIds, shown, theme.getSettings_list_row_font(), theme.getSettings_list_row_font_colour(),
                    theme.getSettings_list_row_backgroundColour());
            recyclerView.setAdapter(adapter);
            adapters.add(adapter);
        }
    }

    @Override
    protected void onPause() {
        // Saving on pause covers leaving by back as well as switching away from the app.
        super.onPause();

        UserDefaults userDefaults = new UserDefaults();
        for (RecyclerSelectableOrderableListAdapter adapter : adapters) {
            ArrayList<String> flags = new ArrayList<>();
            for (Boolean checked : adapter.itemsChecked) {
                // Turns the Boolean flags into the "Y" and "N" strings that orderFeeds reads back.
                flags.add(checked ? "Y" : "N");
            }
            // Each key is the resource string followed by the tab name, matching the keys that
            // orderFeeds reads for that tab.
            userDefaults.setObject(new ArrayList<>(adapter.values), getString(R.string.preference_key_feeds_ids) + adapter.tag);
            userDefaults.setObject(flags, getString(R.string.preference_key_feeds_enabled) + adapter.tag);
        }
        userDefaults.synchronize();
        // The sync comes after synchronize, so it works from the order and flags just stored.
        App.getCatalogFeed().syncUserWithFeeds();
    }

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.settings_edit_timelines);
    }

    /**
     * Fills the three lists with the tab's feeds in the saved order, with their saved shown flags;
     * feeds the saved order lacks follow, shown. Without a usable saved order the catalog order is
     * used, all shown.
     */
    private void orderFeeds(String tabName, List<FeedReference> feeds, List<String> titles, List<String> feedIds, List<Boolean> shown) {
        UserDefaults userDefaults = new UserDefaults();
        ArrayList<String> savedIds = userDefaults.stringsForKey(getString(R.string.preference_key_feeds_ids) + tabName);
        ArrayList<String> savedFlags = userDefaults.stringsForKey(getString(R.string.preference_key_feeds_enabled) + tabName);

        // Saved lists that are missing or of unequal length are ignored, and the catalog order is
        // used instead.
        if (savedIds != null && savedFlags != null && savedIds.size() == savedFlags.size()) {
            for (int i = 0; i < savedIds.size(); i++) {
                // Saved ids that no longer match any authorised feed are dropped.
                for (FeedReference feed : feeds) {
                    if (feed.identifier.equals(savedIds.get(i))) {
                        titles.add(feed.title);
                        feedIds.add(feed.identifier);
                        shown.add("Y".equals(savedFlags.get(i)));
                    }
                }
            }
        }
        // Example: saved ids [b, a] with flags [N, Y] and feeds [a, b, c] give ids [b, a, c] and
        // shown [false, true, true].
        for (FeedReference feed : feeds) {
            if (!feedIds.contains(feed.identifier)) {
                titles.add(feed.title);
                feedIds.add(feed.identifier);
                shown.add(true);
            }
        }
    }
}
