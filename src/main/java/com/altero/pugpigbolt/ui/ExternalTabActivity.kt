/*
 * Shows a single configured tab on its own screen, with its own toolbar. onCreate reads the tab
 * name from the intent extras and looks up that tab in the app config. It builds the fragment that
 * matches the tab type and passes it callbacks that set the toolbar's visibility, colours, title
 * and menu icons. Those callbacks store the icon list and tint colour in fields and then rebuild
 * the menu, and onCreateOptionsMenu reads both fields. logoUpdateId makes sure an asynchronous
 * logo load only applies if it is still the latest one requested.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.altero.pugpigaudio.domain.PugpigAudioPlayer
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityExternalTabBinding
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.util.ActionBarHelper
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

class ExternalTabActivity : AppCompatActivity() {
    companion object {
        /**
         * These extra keys only have to match between createIntent and onCreate; their text is
         * otherwise never used.
         */
        private const val TAB_NAME = "com.altero.pugpigbolt.ui.TabActivity.TAB_NAME"
        private const val FEED_ID = "com.altero.pugpigbolt.ui.TabActivity.FEED_ID"
        private const val STORY_ID = "com.altero.pugpigbolt.ui.TabActivity.STORY_ID"

        /**
         * Any argument may be null; a null or unknown tab name makes onCreate finish the activity
         * straight away.
         */
        fun createIntent(context: Context, tabName: String?, feedId: String?, storyId: String?): Intent {
            val intent = Intent(context, ExternalTabActivity::class.java)
            intent.putExtra(TAB_NAME, tabName)
            intent.putExtra(FEED_ID, feedId)
            intent.putExtra(STORY_ID, storyId)
            return intent
        }
    }

    private lateinit var binding: ActivityExternalTabBinding
    /**
     * Holds the logo URL from the latest applyDynamicActionBar call, so bitmap callbacks from
     * older requests can be ignored.
     */
    private var logoUpdateId: String? = null
    /**
     * Stays 0 for tab types whose callbacks never call updateToolbarAppearance, such as
     * storefront, and icons are then tinted with 0.
     */
    private var toolbarTintColour: Int = 0
    /**
     * Empty until a fragment callback calls setMenuItems, so the first menu build adds no icons.
     */
    private var icons: ArrayList<BoltConfig.CustomTab.ToolbarIcon> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_external_tab)

        val extras = intent.extras
        // Resolves to null when there are no extras or when the config has no tab with that name.
        val tab = if (extras != null) App.getConfig().tab(extras.getString(TAB_NAME)) else null
        // Returns before the toolbar or fragment are set up, so nothing else runs for an
        // unresolvable tab.
        if (tab == null) {
            finish()
            return
        }

        setSupportActionBar(binding.toolbar)

        PugpigAudioPlayer.populateViewWithMiniPlayer(R.id.mini_audio_player, supportFragmentManager)

        val fragment: Fragment?
        when(tab.type) {
            BoltConfig.TabType.timeline -> {
                // The timeline fragment takes two callbacks: the first sets toolbar visibility and
                // icons, and the second restyles the toolbar from the theme of the reference it is
                // given.
                fragment = TimelineGroupFragment.create(tab.name, extras?.getString(FEED_ID), extras?.getString(STORY_ID), {
                    setToolbarHidden(tab.toolbarHidden)
                    setMenuItems(tab.toolbarIcons)
                }, { reference ->
                    val theme = reference.theme
                    val toolbarBackgroundColour = theme.toolbarBackgroundColour
                    ThemeUtils.themeStatusBar(window, toolbarBackgroundColour)
                    // A null title hides the text title and shows the custom view, where
                    // applyDynamicActionBar then puts the logo.
                    updateToolbarAppearance(null, null, theme.toolbarTintColour, toolbarBackgroundColour)
                    applyDynamicActionBar(reference.title, theme.toolbarLogoImageUrl?.toExternalForm())
                })
            }

            BoltConfig.TabType.saved_timeline -> {
                fragment = SavedTimelineFragment.create(tab.name) {
                    setToolbarHidden(tab.toolbarHidden)
                    // A fixed screen title is passed, so the custom logo view is hidden for this
                    // tab.
                    updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_saved), App.getTheme().saved_toolbar_titleFont, App.getTheme().saved_toolbar_tintColour, App.getTheme().saved_toolbar_backgroundColour)
                    setMenuItems(tab.toolbarIcons)
                }
            }

            BoltConfig.TabType.webview -> {
                // The bundle key is built from the tab name; for example, tab "news" looks up
                // "custom_tab_news_url".
                val urlString = BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + tab.name + "_url")
                // Scrolling is disabled unless the tab parameters set disable_scrolling to false.
                fragment = WebViewFragment.create(tab.name, urlString, tab.parameters.optBoolean("disable_scrolling", true)) {
                    setToolbarHidden(tab.toolbarHidden)
                    updateToolbarAppearance(null, App.getTheme().custom_web_toolbar_titleFont, App.getTheme().custom_web_toolbar_tintColour, App.getTheme().custom_web_toolbar_backgroundColour)
                    setMenuItems(tab.toolbarIcons)
                }
            }

            BoltConfig.TabType.settings -> {
                fragment = SettingsFragment.create(tab.name) {
                    setToolbarHidden(tab.toolbarHidden)
                    updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_settings), App.getTheme().settings_toolbar_titleFont, App.getTheme().settings_toolbar_tintColour, App.getTheme().settings_toolbar_backgroundColour)
                    setMenuItems(tab.toolbarIcons)
                }
            }

            BoltConfig.TabType.storefront -> {
                // This callback never calls updateToolbarAppearance, so the toolbar keeps its
                // default styling.
                fragment = StorefrontGroupFragment.create(tab.name, tab.parameters) {
                    setToolbarHidden(tab.toolbarHidden)
                    setMenuItems(tab.toolbarIcons)
                }
            }

            else -> {
                // An unhandled tab type leaves the container empty while the activity stays open.
                fragment = null
            }
        }

        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            // replace leaves only this fragment in the container.
            transaction.replace(binding.container.id, it)
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val theme = App.getTheme()

        for (icon in icons) {
            // For example, an icon named "search" reads its title from
            // "toolbar_button_search_title".
            val key = String.format("toolbar_button_%s_title", icon.name)
            val title = StringUtils.getNamedLocalisableString(key)
            // The item id is the hash of the icon name, so icons with the same name share an id.
            // The drawable is found through the theme's toolbar_buttonIcons map and tinted with
            // the colour last stored by updateToolbarAppearance.
            val item = MenuUtils.addMenuItem(menu, icon.name.hashCode(), title, theme.getTintedDrawable(theme.getIcon(theme.toolbar_buttonIcons[icon.name]), toolbarTintColour))
            // Only url-type icons get a click listener here; other types are added to the menu
            // with no handler.
            if (icon.type == BoltConfig.CustomTab.ToolbarIcon.Type.url) {
                val actionKey = String.format("toolbar_button_%s_action_url", icon.name)
                val actionUrl = StringUtils.getNamedLocalisableString(actionKey)
                // A missing or empty action string gives no URL, and the item is left without a
                // listener.
                val url = if (TextUtils.isEmpty(actionUrl)) null else Uri.parse(actionUrl)
                if (url != null) {
                    item.setOnMenuItemClickListener {
                        App.handleDeepLink(this@ExternalTabActivity, url, false)
                        App.getAnalytics().trackToolbarIconTapped(url.toString())
                        // Returning true marks the click as handled.
                        true
                    }
                }
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun updateToolbarAppearance(title: String?, font: Typeface?, tintColour: Int, backgroundColour: Int) {
        supportActionBar?.setTitle(BoltTheme.styledStringWithFont(title, font))

        // Either the text title or the custom view is shown, never both: a title hides the custom
        // view, and null shows it instead.
        supportActionBar?.setDisplayShowTitleEnabled(title != null)
        binding.toolbarCustomView.visibility = if (title == null) View.VISIBLE else View.GONE

        binding.toolbar.setTitleTextColor(tintColour)
        binding.toolbar.setBackgroundColor(backgroundColour)
        // Both the toolbar and the custom view get the background colour, so a visible logo area
        // matches the toolbar.
        binding.toolbarCustomView.setBackgroundColor(backgroundColour)
        // Kept for onCreateOptionsMenu, which tints the toolbar icons with this colour when the
        // menu is built; the menu is rebuilt so the icons take it.
        toolbarTintColour = tintColour
        invalidateOptionsMenu()
    }

    private fun setMenuItems(icons: ArrayList<BoltConfig.CustomTab.ToolbarIcon>) {
        // onCreateOptionsMenu reads this list when the menu is built, so the menu is rebuilt to
        // add the items from the list set last.
        this.icons = icons
        invalidateOptionsMenu()
    }

    private fun setToolbarHidden(hidden: Boolean) {
        if (hidden) {
            // Both the view and the action bar are hidden, so the toolbar takes up no space.
            binding.toolbar.visibility = View.GONE
            supportActionBar?.hide()
        } else {
            binding.toolbar.visibility = View.VISIBLE
            supportActionBar?.show()
        }
    }

    /**
     * Uses one of three logo sources in order: the remote URL, then the theme's static timeline
     * image, then no logo with a plain text title.
     */
    private fun applyDynamicActionBar(title: String, toolbarLogoImageUrl: String?) {
        // Setup the logo in the actionbar of the activity as long as configuration dictates
        // Setup is done asynchronously so must be careful that we are not replacing a different logo now
        logoUpdateId = toolbarLogoImageUrl
        if (toolbarLogoImageUrl != null) {
            BoltBundle.activeBundle.getBitmapDrawable(toolbarLogoImageUrl, { bitmapDrawable ->
                // Any callbacks caused by the requests initiated earlier that have
                // suddenly become unwanted are ignored
                if (toolbarLogoImageUrl == logoUpdateId) {
                    ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, bitmapDrawable)
                }
            })
        } else if (App.getTheme().timeline_toolbarImage != null) {
            // The static theme image is set directly and is not tracked by logoUpdateId.
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, App.getTheme().timeline_toolbarImage)
        } else if (App.getTheme().timeline_toolbarImage == null) {
            // Explicitly reset the actionbar in case it previously had a logo
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, null)
            // Turns the text title back on, which a null-title updateToolbarAppearance call had
            // turned off.
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setTitle(title)
        }
    }
}
