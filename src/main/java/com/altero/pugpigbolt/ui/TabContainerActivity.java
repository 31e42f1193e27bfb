/*
 * Hosts a bottom navigation bar whose items are built from the app config's visible tabs, and
 * shows the fragment for the selected tab in the content view. Each item id is R.id.menu_base plus
 * the tab's index in menuTabs, and every lookup turns an id back into a tab by that subtraction.
 * Tab fragments get callbacks that set toolbar visibility, colours, title or logo, and the
 * options-menu icons for their tab. The selected tab name is kept in shared preferences on pause
 * and on state save, and is restored once the app reports ready. Intent extras can replace the
 * tabs with a single dynamic timeline and hide the bar.
 */
package com.altero.pugpigbolt.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.GooglePlayServicesUpdateBaseActivity;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TabContainerActivity extends GooglePlayServicesUpdateBaseActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener
{
    /**
     * Keys for launch intent extras. STATE_SELECTED_TAB_NAME is also the shared-preferences key
     * that holds the last selected tab.
     */
    public static final String STATE_SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String STATE_SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String STATE_SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";

    /**
     * When either of these extras is present, selectNavigationItem shows that timeline for any
     * item and hides the navigation bar.
     */
    public static final String STATE_DYNAMIC_TIMELINE = "TIMELINE_DYNAMIC";
    public static final String DYNAMIC_TIMELINE_ID = "TIMELINE_DYNAMIC_ID";

    /**
     * True after onCreate and onPostResume, false once onSaveInstanceState has run. It chooses
     * between commit and commitAllowingStateLoss, because commit after state is saved throws
     * IllegalStateException.
     */
    private boolean canPerformLosslessCommit;

    private ActivityTabcontainerBinding binding;

    /**
     * Registered only when the app was not yet ready in onCreate, and unregistered in onDestroy.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Set by onCreateOptionsMenu. While it is null, refreshMenuItems and updateToolbarAppearance
     * skip all menu work.
     */
    private Menu menu;

    /**
     * Last tint passed to updateToolbarAppearance. refreshMenuItems uses it for icons it builds
     * later, and it is 0 until the first call.
     */
    private int toolbarTintColour;
    /**
     * Visible tabs in config order. Menu item id menu_base + i stands for menuTabs.get(i).
     */
    private List<BoltConfig.CustomTab> menuTabs = new ArrayList<>();
    /**
     * URL of the most recently requested logo. Async bitmap callbacks compare against it so that
     * only the latest request changes the toolbar.
     */
    private String logoUpdateId;

    /**
     * Toolbar icons for the current tab, kept so the options menu can be rebuilt if it is created
     * after a tab callback has run.
     */
    private ArrayList<BoltConfig.CustomTab.ToolbarIcon> toolbarIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A tab name passed in the intent is written to preferences before setup, so
        // restorePersistentState selects it instead of the saved tab.
        Bundle b = getIntent().getExtras();

        if (b !=null)
        {
            String selectedTab = b.getString(STATE_SELECTED_TAB_NAME);
            
            if (selectedTab != null)
            {
                setSelectedTabName(selectedTab);
            }
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());
        
        setSupportActionBar(binding.toolbar);
        // The title is hidden at first because the toolbar custom view shows the logo.
        // updateToolbarAppearance and applyDynamicActionBar switch between the two.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        setActionBarLogo(App.getTheme().getTimeline_toolbarImage());

        clearFragments();

        canPerformLosslessCommit = true;

        // If the app is already ready, setup runs now and the map stays empty, so no receiver is
        // registered. Otherwise setup waits for the AppIsReady broadcast.
        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastActions = new HashMap<>();
        if (App.isReady())
        {
            setupWhenAppIsReady();
        }
        else
        {
            broadcastActions.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle with) {
                    setupWhenAppIsReady();
                }
            });
        }

        if (broadcastActions.size() > 0)
        {
            localBroadcastReceiver = AppBroadcastReceiver.register(this, broadcastActions);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is stored and filled from toolbarIcons, because a tab callback may have set the
        // icons before this menu existed.
        this.menu = menu;
        refreshMenuItems();

        return super.onCreateOptionsMenu(menu);
    }

    private void setActionBarLogo(@Nullable Drawable logo)
    {
        ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, logo);
    }
    
    /**
     * Shows a logo or title chosen by a feed. With a URL, the drawable loads asynchronously from
     * the active bundle. Example: a request for URL A and then URL B makes logoUpdateId B, so a
     * late drawable for A is dropped. A null URL also sets logoUpdateId to null, so any pending
     * load is ignored.
     */
    public void applyDynamicActionBar(String title, String logoUrl)
    {
        logoUpdateId = logoUrl;

        if (logoUrl != null)
        {
            BoltBundle.activeBundle.getBitmapDrawable(logoUrl, (drawable) ->
            {
                if (logoUrl.equals(logoUpdateId))
                    setActionBarLogo(drawable);
            });
        }
        else //use TabbedContainer logo until one is specified
        {   //or use text if no logo specified
            // With no feed logo, the theme's timeline logo is used. The title text is shown only
            // when that is missing too.
            if (App.getTheme().getTimeline_toolbarImage() != null)
            {
                setActionBarLogo(App.getTheme().getTimeline_toolbarImage());
            }
            else
            {
                setActionBarLogo(null);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(title);
            }
        }
    }
    
    /**
     * The bar is built before restoring so that findTabByName can see the items. Listeners are
     * attached only after the restore, so the restored selection does not reach
     * onNavigationItemSelected and is not tracked as a tap.
     */
    private void setupWhenAppIsReady()
    {
        configureNavigationBar();
        restorePersistentState();

        PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, getSupportFragmentManager());

        binding.navigationbar.setOnNavigationItemSelectedListener(this);
        binding.navigationbar.setOnNavigationItemReselectedListener(this);

    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Once the activity has resumed, fragment transactions can be committed normally again.
        canPerformLosslessCommit = true;
    }

    @Override
    protected void onDestroy()
    {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        super.onDestroy();
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The selection is saved first. After this point any tab switch must use
		// commitAllowingStateLoss.
		savePersistentStateState();

		canPerformLosslessCommit = false;
	}
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	// Saving on pause as well keeps the last tab even when onSaveInstanceState is not called,
    	// such as when the user finishes the activity.
    	savePersistentStateState();
    }

    private void savePersistentStateState()
    {
    	// 0 is treated as no selection and stored as an empty string. Otherwise the id is mapped
    	// back to a tab. Example: id menu_base + 2 stores menuTabs.get(2).name.
    	int tab = binding.navigationbar.getSelectedItemId();
        String tabName = "";

        if (tab != 0) {
            //remap the index to the custom menuTab index.
            final BoltConfig.CustomTab customTab = menuTabs.get(tab - R.id.menu_base);
            tabName = customTab.name;
        }

        setSelectedTabName(tabName);
    }

    /**
     * Static so other code can pick the tab before this activity is created. The value persists
     * until the next save overwrites it.
     */
    public static void setSelectedTabName(String tabName)
    {
        App.getSharedPreferences()
                .edit()
                .putString(STATE_SELECTED_TAB_NAME, tabName)
                .apply();
    }
    
    private void restorePersistentState()
    {
        // A missing or unknown name falls back to the first item. If the bar has no items, nothing
        // is selected and no fragment is shown.
        String selectedTabName = App.getSharedPreferences().getString(STATE_SELECTED_TAB_NAME, null);

        MenuItem item = findTabByName(selectedTabName);
        if (item == null && binding.navigationbar.getMenu().size() > 0)
        {
            item = binding.navigationbar.getMenu().getItem(0);
        }

        if (item != null)
        {
            // Listeners are not attached yet, so this only checks the item. The fragment swap is
            // done by the direct call below.
            binding.navigationbar.setSelectedItemId(item.getItemId());
            selectNavigationItem(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The Up button is only enabled for dynamic timelines, and there it acts like Back.
        onBackPressed();
        return true;
    }
    
    private void configureNavigationBar()
    {
        BottomNavigationView nav = binding.navigationbar;
        if (nav != null)
        {
            BoltTheme theme = App.getTheme();

            nav.setBackgroundColor(theme.getTimeline_tabbar_backgroundColour());
            
            int selectedItemColour = theme.getTimeline_tabbar_selectedTintColour();
            int unselectedItemColour = theme.getTimeline_tabbar_tintColour();
            // ColorStateList picks the first state set that matches. Checked items get the
            // selected colour, and the empty set matches every other item, which gets the
            // unselected colour.
            nav.setItemTextColor(
                    new ColorStateList(new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}},
                            new int[] {  selectedItemColour, unselectedItemColour }
                    )
            );

            // Clearing the view-wide tint lets the per-item tint lists set below take effect.
            nav.setItemIconTintList(null); //use the menu colour attributes

            Menu menu = nav.getMenu();
            // The menu is cleared so that building the bar again does not add duplicate items.
            menu.clear();

            // Hidden tabs are removed here, so every menuTabs index and menu id refers to visible
            // tabs only.
            this.menuTabs = App.getConfig().tabs.stream()
                .filter(t -> !t.hidden) //never include invisible tabs
                .collect(Collectors.toList()); //stash the custom menuTabs for later
            
            //respect the menuTabs list from the App class
            int maxTabs = Math.min(nav.getMaxItemCount(), menuTabs.size());
            // Visible tabs beyond the bar's maximum get no item. For example, with 7 visible tabs
            // and a maximum of 5, only items 0 to 4 are added, while menuTabs still holds all 7.
            for (int i = 0; i < maxTabs; i++) {
                BoltConfig.CustomTab tab = menuTabs.get(i);
                switch (tab.type) {
                    case timeline:
                    case saved_timeline:
                    case webview:
                    case settings:
                    case storefront: {
                        // The id comes from the loop index and not from the number of items added,
                        // so id minus menu_base always indexes the matching tab in menuTabs.
                        int menuItemId = R.id.menu_base + i;
                        // The title comes from a localisable key built from the tab name. Example:
                        // tab "news" uses key "menu_news".
                        String title = StringUtils.getNamedLocalisableString("menu_" + tab.name);
                        Drawable icon = theme.getIcon(theme.menu_iconImages.get(tab.name));

                        MenuItem item = MenuUtils.addMenuItem(menu, menuItemId, title, icon);

                        // Per-tab icon colours from the theme override the bar's colours. Any
                        // colour missing from the theme maps falls back to the bar's default.
                        Integer iconColour = theme.menu_iconColours.get(tab.name);
                        if (iconColour == null)
                        {
                            iconColour = unselectedItemColour;
                        }
                        
                        Integer selectedIconColour = theme.selected_menu_iconColours.get(tab.name);
                        if (selectedIconColour == null)
                        {
                            selectedIconColour = selectedItemColour;
                        }
                        
                        MenuItemCompat.setIconTintList(item, new ColorStateList(new int[][]{
                                        new int[]{android.R.attr.state_checked},
                                        new int[]{}},
                               new int[] { selectedIconColour, iconColour } )
                        );
                        break;
                    }
                }
            }
        }
    }

    private MenuItem findTabByName(String tabName)
    {
        Menu menu = binding.navigationbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                //map the menu index to the custom menuTabs index.
                final int tabIndex = (item.getItemId() - R.id.menu_base);
                BoltConfig.CustomTab customTab = menuTabs.get(tabIndex);
                if (customTab != null && customTab.name.equals(tabName)) {
                    return item;
                }
            }
        }
        return null;
    }
    
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        //map the menu index to the custom menuTabs index.
        final int tabIndex = (item.getItemId() - R.id.menu_base);
        // Analytics are tracked only here, for selections made by the user. restorePersistentState
        // calls selectNavigationItem directly.
        final BoltConfig.CustomTab customTab = menuTabs.get(tabIndex);

        App.getAnalytics().trackTabBarTapped(customTab.name);

        return selectNavigationItem(item);
    }
    
    /**
     * Picks the fragment for the item, swaps it into the content view, and restyles every bar item
     * for the new selection. It returns true only when a fragment was placed, and
     * BottomNavigationView uses that result to decide whether to mark the item selected.
     */
    private boolean selectNavigationItem(MenuItem item)
    {
        Fragment fragment = null;
        String dynamicTimeformat = null;
        String dynamicFeedId = null;

        if (getIntent() != null && getIntent().getExtras() != null)
        {
            dynamicTimeformat = getIntent().getExtras().getString(STATE_DYNAMIC_TIMELINE);
            dynamicFeedId = getIntent().getExtras().getString(DYNAMIC_TIMELINE_ID);
        }

        // A dynamic timeline takes precedence over a feed id, and both take precedence over the
        // tab. Each hides the bar and enables Up through a callback passed to the fragment.
        if (dynamicTimeformat != null)
        {
            fragment = TimelineGroupFragment.createDynamic(dynamicTimeformat, new Runnable()
            {
                @Override
                public void run()
                {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            });
            findViewById(R.id.navigationbar).setVisibility(View.GONE);
        }
        else if (dynamicFeedId != null)
        {
            fragment = TimelineGroupFragment.createForFeedId(dynamicFeedId, new Runnable()
            {
                @Override
                public void run()
                {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            });
            findViewById(R.id.navigationbar).setVisibility(View.GONE);
        }
        else
        {
            //map the menu index to the custom menuTabs index.
            final int tabIndex = (item.getItemId() - R.id.menu_base);
            final BoltConfig.CustomTab tab = menuTabs.get(tabIndex);

            // Each case hands its fragment callbacks that apply this tab's toolbar settings and
            // toolbar icons. The activity state only changes when the fragment runs them.
            switch (tab.type)
            {
                case timeline:
                    Bundle b = getIntent().getExtras();
                    // Story and feed ids from the launching intent are passed on to preselect
                    // content in the timeline. Both are null when the intent has no extras.
                    String selectedStoryId = b !=null ? b.getString(STATE_SELECTED_STORY_ID) : null;
                    String selectedFeedId = b !=null ? b.getString(STATE_SELECTED_FEED_ID) : null;

                    fragment = TimelineGroupFragment.create(tab.name, selectedFeedId, selectedStoryId,
                    () -> {
                        setToolbarHidden(tab.toolbarHidden);
                        setMenuItems(tab.toolbarIcons);
                    },
                    feed -> {
                        FeedReference.FeedTheme theme = feed.getTheme();
                        int backgroundColour = theme.getToolbarBackgroundColour();

                        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);

                        updateToolbarAppearance(
                                null,
                                null,
                                theme.getToolbarTintColour(),
                                backgroundColour
                        );

                        applyDynamicActionBar(
                            feed.title,
                            theme.toolbarLogoImageUrl != null ? theme.toolbarLogoImageUrl.toExternalForm() : null);
                    });
                    break;
                case saved_timeline:
                    fragment = SavedTimelineFragment.create(tab.name, () -> {
                        setToolbarHidden(tab.toolbarHidden);
                        updateToolbarAppearance(
                            StringUtils.getLocalisableString(R.string.screen_title_saved),
                            App.getTheme().getSaved_toolbar_titleFont(),
                            App.getTheme().getSaved_toolbar_tintColour(),
                            App.getTheme().getSaved_toolbar_backgroundColour()
                        );

                        setMenuItems(tab.toolbarIcons);
                    });
                    break;
                case webview:
                    // The page URL comes from a key built from the tab name. Example: tab "shop"
                    // reads "custom_tab_shop_url".
                    final String url = BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + tab.name + "_url");
                    // Scrolling is disabled unless the tab parameters set disable_scrolling to
                    // false.
                    final boolean disable_scrolling = tab.parameters.optBoolean("disable_scrolling", true);

                    fragment = WebViewFragment.create(tab.name, url, disable_scrolling, () -> {
                        setToolbarHidden(tab.toolbarHidden);
                        updateToolbarAppearance(null,
                            App.getTheme().getCustom_web_toolbar_titleFont(),
                            App.getTheme().getCustom_web_toolbar_tintColour(),
                            App.getTheme().getCustom_web_toolbar_backgroundColour()
                        );
                        setMenuItems(tab.toolbarIcons);
                    });
                    break;
                case settings: {
                    fragment = SettingsFragment.create(tab.name, () -> {
                        setToolbarHidden(tab.toolbarHidden);
                        updateToolbarAppearance(
                            StringUtils.getLocalisableString(R.string.screen_title_settings),
                            App.getTheme().getSettings_toolbar_titleFont(),
                            App.getTheme().getSettings_toolbar_tintColour(),
                            App.getTheme().getSettings_toolbar_backgroundColour()
                        );
                        setMenuItems(tab.toolbarIcons);
                    });
                    break;
                }
                case storefront:
                    // A storefront tab changes only toolbar visibility and icons. The colours and
                    // title are left as the previous tab set them.
                    fragment = StorefrontGroupFragment.create(tab.name, tab.parameters, () -> {
                        setToolbarHidden(tab.toolbarHidden);
                        setMenuItems(tab.toolbarIcons);
                    });
                    break;
            }
        }

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace leaves only the new fragment in the content view.
            transaction.replace(R.id.contentview, fragment);
            if (canPerformLosslessCommit) {
                transaction.commit();
            }
            else {
                transaction.commitAllowingStateLoss();
            }
        }

        Menu menu = binding.navigationbar.getMenu();

        BoltTheme theme = App.getTheme();
        // Restyles every bar item for the new selection. Position i is paired with
        // menuTabs.get(i), and the item matching the selected id takes the selected text colour
        // map.
        for (int i = 0; i < menu.size(); i++)
        {
            //map the menu index to the custom menuTabs index.
            final BoltConfig.CustomTab customTab = menuTabs.get(i);
            final MenuItem menuItem = menu.getItem(i);
            
            Map<String, Integer> textColours = (menuItem.getItemId() == item.getItemId()) ? theme.selected_menu_textColours : theme.menu_textColours;
    
            Integer manuTextColour = textColours.get(customTab.name);
            CharSequence currentTitle = menuItem.getTitle();
            if (manuTextColour != null && currentTitle != null)
            {
                // toString drops any earlier colour span from the title, so repeated selections
                // replace the colour instead of stacking spans.
                menuItem.setTitle(StringUtils.colouredString(currentTitle.toString(), manuTextColour));
            }

            HashMap<String, String> selected_menu_iconImages = App.getTheme().selected_menu_iconImages;
            // Icons are swapped only when the theme defines selected images. The selected item
            // uses its selected image and falls back to the normal image when that is missing. All
            // other items get their normal image.
            if (!selected_menu_iconImages.isEmpty())
            {
                HashMap<String, String> menu_iconImages = App.getTheme().menu_iconImages;
                
                Drawable menuIcon = (menuItem.getItemId() == item.getItemId()) ? App.getTheme().getIcon(selected_menu_iconImages.get(customTab.name)) : null;
                if (menuIcon == null)
                {
                    menuIcon = App.getTheme().getIcon(menu_iconImages.get(customTab.name));
                }
                
               menuItem.setIcon(menuIcon);
            }
        }

        return fragment != null;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item)
    {
        // A second tap on the current tab scrolls a timeline or storefront to the top, and a tap
        // while already at the top goes to page 0. A webview only scrolls to the top. The
        // instanceof checks skip cases where a different fragment is in the content view, and
        // other tab types do nothing.
        final int tabIndex = (item.getItemId() - R.id.menu_base);
        BoltConfig.CustomTab tab = menuTabs.get(tabIndex);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentview);

        switch (tab.type){
            case timeline:{
                if(currentFragment instanceof TimelineGroupFragment) {
                    // go to the first page when already at the top, otherwise scroll to the top
                    TimelineGroupFragment timelineFrag = (TimelineGroupFragment)currentFragment;
                    if(timelineFrag.isScrolledToTop()){
                        timelineFrag.goToPage(0);
                    } else {
                        timelineFrag.scrollToTop();
                    }
                }
                break;
            }
            case storefront:{
                if(currentFragment instanceof StorefrontGroupFragment) {
                    StorefrontGroupFragment storefrontFrag = (StorefrontGroupFragment)currentFragment;
                    if(storefrontFrag.isScrolledToTop()){
                        storefrontFrag.goToPage(0);
                    } else {
                        storefrontFrag.scrollToTop();
                    }
                }
                break;
            }
            case webview: {
                if(currentFragment instanceof WebViewFragment) {
                    WebViewFragment webViewFrag = (WebViewFragment)currentFragment;
                    webViewFrag.scrollToTop();
                }
                break;
            }
        }
    }

    private void setToolbarHidden(boolean hidden)
    {
        // The toolbar frame and the action bar are hidden or shown together.
        if (hidden)
        {
            binding.toolbarFrame.setVisibility(View.GONE);
            getSupportActionBar().hide();
        }
        else
        {
            binding.toolbarFrame.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    /**
     * A null title hides the title text and shows the custom logo view. A non-null title does the
     * opposite, and a null font defaults to Typeface.DEFAULT. The status bar takes the background
     * colour.
     */
    public void updateToolbarAppearance(@Nullable String title,
                                        @Nullable Typeface titleFont,
                                        int toolbarTintColour,
                                        int toolbarBackgroundColour)
    {
        ThemeUtils.themeStatusBar(getWindow(), toolbarBackgroundColour);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            boolean displayTitle = (title != null);
            actionBar.setTitle(BoltTheme.styledStringWithFont(title, titleFont != null ? titleFont : Typeface.DEFAULT));
            actionBar.setDisplayShowTitleEnabled(displayTitle);

            binding.toolbarCustomView.setVisibility(displayTitle ? View.GONE : View.VISIBLE);
        }

        // update tint colour of toolbar icons
        this.toolbarTintColour = toolbarTintColour;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setIcon(App.getTheme().getTintedDrawable(menuItem.getIcon(), this.toolbarTintColour));
            }
        }

        binding.toolbar.setTitleTextColor(toolbarTintColour);
        binding.toolbar.setBackgroundColor(toolbarBackgroundColour);
    }

    private void setMenuItems(@Nullable ArrayList<BoltConfig.CustomTab.ToolbarIcon> toolbarIcons)
    {
        // null removes all toolbar icons on the next refresh.
        this.toolbarIcons = toolbarIcons;
        refreshMenuItems();
    }

    private void refreshMenuItems() {
        if (menu != null) {
            // The menu is rebuilt from scratch each time, so icons from the previous tab never
            // remain.
            menu.clear();

            if (toolbarIcons != null) {
                BoltTheme theme = App.getTheme();

                for (BoltConfig.CustomTab.ToolbarIcon toolbarIcon : toolbarIcons) {
                    // The item id is the name's hash, so the same icon name gets the same id on
                    // every rebuild.
                    int menuItemId = toolbarIcon.name.hashCode();

                    // Localisable keys are built from the icon name. Example: name "search" reads
                    // "toolbar_button_search_title", and a url-type icon also reads
                    // "toolbar_button_search_action_url".
                    String toolbarButtonTextKey = String.format("toolbar_button_%s_title", toolbarIcon.name);
                    String title = StringUtils.getNamedLocalisableString(toolbarButtonTextKey);

                    Drawable unselectedIcon = theme.getIcon(theme.toolbar_buttonIcons.get(toolbarIcon.name));
                    Drawable icon = theme.getTintedDrawable(unselectedIcon, toolbarTintColour);

                    MenuItem menuItem = MenuUtils.addMenuItem(menu, menuItemId, title, icon);
                    // Only url-type icons get a click handler, and only when their action URL is
                    // non-empty. Every other icon is added with no listener here.
                    switch (toolbarIcon.type) {
                        case url:
                            String actionUrl = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_action_url", toolbarIcon.name));
                            Uri tempUri = null;
                            if (!TextUtils.isEmpty(actionUrl)) {
                                tempUri = Uri.parse(actionUrl);
                            }

                            if (tempUri != null) {
                                // An effectively final copy lets the anonymous listener capture
                                // the parsed URI.
                                Uri uri = tempUri;
                                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        App.handleDeepLink(TabContainerActivity.this, uri, false);
                                        App.getAnalytics().trackToolbarIconTapped(uri.toString());
                                        // Returning true consumes the click, so
                                        // onOptionsItemSelected is not called for it.
                                        return true;
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        }
    }
}
