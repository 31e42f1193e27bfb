/*
 * Builds an in-memory theme from a JSON file inside an app bundle. The constructor checks that the
 * file exists and holds 'theme' and 'fonts' objects, then reads colours, typefaces, font styles,
 * font sizes and image paths through small private helpers, storing the results in final fields
 * and maps. Colours and typefaces are resolved once; images are recorded only as paths in
 * drawablePaths and turned into drawables by the bundle each time a getter runs. Per-subscription
 * sets are checked against the active SKU lists in the BoltConfig passed in, and help-screen
 * themes against its help screens, so config must be complete before construction. A missing
 * font-style object, an unresolvable font, a missing required image file or an incomplete SKU set
 * makes the constructor throw IllegalArgumentException, and the static FontStyle plus the tint and
 * span helpers apply loaded values to views and drawables.
 */
package com.altero.pugpigbolt.domain;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.util.CustomTypefaceSpan;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Almost every field is final and, as Java requires, assigned in the constructor. Getters return
 * those stored values, derive a value from them, or ask the bundle for a drawable from a stored
 * path. The public maps are final references, but callers can still change their contents.
 */
public class BoltTheme {

    /**
     * Styling for one named help screen. loadHelpScreenTheme creates one per entry of the theme's
     * help_screen_theme object and assigns every field, throwing if a font cannot be resolved or a
     * font-style object is missing.
     */
    public static class HelpScreenTheme {
        public int help_screen_backgroundColour;
        public int help_screen_title_font_colour;
        public Typeface help_screen_title_font;
        public FontStyle help_screen_title_fontstyle;
        public int help_screen_body_font_colour;
        public Typeface help_screen_body_font;
        public FontStyle help_screen_body_fontstyle;
        public int help_screen_action_button_background_colour;
        public int help_screen_action_button_border_colour;
        public int help_screen_action_button_tint_colour;
        public Typeface help_screen_action_button_font;
        public int help_screen_next_button_background_colour;
        public int help_screen_next_button_border_colour;
        public int help_screen_next_button_tint_colour;
        public Typeface help_screen_next_button_font;
        public int help_screen_skip_button_background_colour;
        public int help_screen_skip_button_tint_colour;
        public Typeface help_screen_skip_button_font;
    }

    /**
     * Image paths keyed by the names used in the theme's help_screenImages object. Only non-empty
     * paths that the bundle reports as existing are added, and the map stays empty when the object
     * is absent.
     */
    public final HashMap<String, String> help_screenImages = new HashMap<>();
    /**
     * Same rules as help_screenImages, read from the help_screenBackgroundImages object.
     */
    public final HashMap<String, String> help_screenBackgroundImages = new HashMap<>();
    /**
     * Filled by loadHelpScreenTheme and keyed by help screen name. Every config help screen of
     * type help_screen must find its name here, or construction fails.
     */
    public final HashMap<String, HelpScreenTheme> help_screen_theme = new HashMap<>();

    /**
     * Paths from the theme's menu_iconImages object. That object is required and checked earlier
     * by loadIconSetPaths, so each of its entries ends up both here and in drawablePaths.
     */
    public final HashMap<String, String> menu_iconImages = new HashMap<>();
    /**
     * Selected-state menu icon paths. The object is optional and the map stays empty without it.
     */
    public final HashMap<String, String> selected_menu_iconImages = new HashMap<>();
    /**
     * Colour maps filled by loadColourSetPaths. Keys are kept as written in the theme and each
     * value is parsed once. An empty colour string aborts construction, and an absent object
     * leaves the map empty.
     */
    public final HashMap<String, Integer> menu_iconColours = new HashMap<>();
    public final HashMap<String, Integer> selected_menu_iconColours = new HashMap<>();
    public final HashMap<String, Integer> menu_textColours = new HashMap<>();
    public final HashMap<String, Integer> selected_menu_textColours = new HashMap<>();
    /**
     * Toolbar button icon paths. The object is optional, and any non-empty path in it must name a
     * file the bundle has.
     */
    public final HashMap<String, String> toolbar_buttonIcons = new HashMap<>();

    /**
     * The constructor picks lottie only when interstitial_ad.type is exactly "lottie" and the
     * animation file has content. Any other type string, or no interstitial_ad object, leaves
     * none.
     */
    public enum InterstitialAdTypes {
        none,
        lottie,
    }

    /**
     * Icons are never tiled. The path comes from drawablePaths, so a key that was never recorded
     * passes null through to the bundle.
     */
    public Drawable getIcon(String path) {
        return getImageDrawable(path, false);
    }

    /**
     * The four content icon paths are recorded by loadIconPath, which throws when a path is empty
     * or its file is missing, so after construction these lookups always find an entry.
     */
    public Drawable getContent_unsave_iconImage() {
        return getIcon(drawablePaths.get("content_unsave_iconImage"));
    }

    public Drawable getContent_save_iconImage() {
        return getIcon(drawablePaths.get("content_save_iconImage"));
    }

    public Drawable getContent_share_iconImage() {
        return getIcon(drawablePaths.get("content_share_iconImage"));
    }

    public Drawable getContent_navigate_iconImage() {
        return getIcon(drawablePaths.get("content_navigate_iconImage"));
    }

    /**
     * Tiles the bitmap in both directions when navigator_background_tiled was true in the theme.
     * The image itself is optional, so there may be no recorded path.
     */
    public Drawable getNavigator_background_image() {
        return getImageDrawable(drawablePaths.get("navigator_background_image"), navigator_background_tiled);
    }

    /**
     * The placeholder is loaded with optional false, so its path was required and its file was
     * checked to exist.
     */
    public Drawable getNavigator_placeholder_image() {
        return getImageDrawable(drawablePaths.get("navigator_placeholder_image"), false);
    }

    /**
     * Both toolbar logos are loaded as optional; when the theme omits them, there is no recorded
     * path and null reaches the bundle.
     */
    public Drawable getContent_toolbarImage() {
        return getImageDrawable(drawablePaths.get("content_toolbar_logo"), false);
    }

    public Drawable getTimeline_toolbarImage() {
        return getImageDrawable(drawablePaths.get("timeline_toolbar_logo"), false);
    }

    /**
     * The audio player colour getters below return ints parsed once by colour() in the
     * constructor. A changed theme value needs a new BoltTheme to take effect.
     */
    public int getAudioplayer_toolbar_backgroundColour() {
        return audioplayer_toolbar_backgroundColour;
    }
    public int getAudioplayer_toolbar_tintColour() {
        return audioplayer_toolbar_tintColour;
    }
    public int getAudioplayer_backgroundcolor() {
        return audioplayer_backgroundcolor;
    }
    public int getAudioplayer_control_backgroundcolor() {
        return audioplayer_control_backgroundcolor;
    }
    public int getAudioplayer_control_buttons_tintcolor() {
        return audioplayer_control_buttons_tintcolor;
    }
    public int getAudioplayer_control_nexttrackbutton_tintcolor() {
        return audioplayer_control_nexttrackbutton_tintcolor;
    }
    public int getAudioplayer_control_sharebutton_tintcolor() {
        return audioplayer_control_sharebutton_tintcolor;
    }
    public int getAudioplayer_control_pausebutton_tintcolor() {
        return audioplayer_control_pausebutton_tintcolor;
    }
    public int getAudioplayer_control_playbackrate_outlinecolor() {
        return audioplayer_control_playbackrate_outlinecolor;
    }
    public int getAudioplayer_control_playbackrate_textcolor() {
        return audioplayer_control_playbackrate_textcolor;
    }
    public int getAudioplayer_control_playbutton_tintcolor() {
        return audioplayer_control_playbutton_tintcolor;
    }
    public int getAudioplayer_control_downloadbutton_tintcolor() {
        return audioplayer_control_downloadbutton_tintcolor;
    }
    public int getAudioplayer_control_check_tintcolor() {
        return audioplayer_control_check_tintcolor;
    }
    public int getAudioplayer_control_previoustrack_tintcolor() {
        return audioplayer_control_previoustrack_tintcolor;
    }
    public int getAudioplayer_control_skipaheadbutton_tintcolor() {
        return audioplayer_control_skipaheadbutton_tintcolor;
    }
    public int getAudioplayer_control_skipbehindbutton_tintcolor() {
        return audioplayer_control_skipbehindbutton_tintcolor;
    }
    public int getAudioplayer_control_slider_imagetintcolor() {
        return audioplayer_control_slider_imagetintcolor;
    }
    public int getAudioplayer_control_slider_maximumtracktintcolor() {
        return audioplayer_control_slider_maximumtracktintcolor;
    }
    public int getAudioplayer_control_slider_minimumtracktintcolor() {
        return audioplayer_control_slider_minimumtracktintcolor;
    }
    public int getAudioplayer_control_slider_thumbtintcolor() {
        return audioplayer_control_slider_thumbtintcolor;
    }
    public int getAudioplayer_control_slider_tintcolor() {
        return audioplayer_control_slider_tintcolor;
    }
    public int getAudioplayer_control_timeelapsed_textcolor() {
        return audioplayer_control_timeelapsed_textcolor;
    }
    public int getAudioplayer_control_tracklength_textcolor() {
        return audioplayer_control_tracklength_textcolor;
    }
    public int getAudioplayer_headerview_backgroundcolor() {
        return audioplayer_headerview_backgroundcolor;
    }
    public int getAudioplayer_headerview_controls_backgroundcolor() {
        return audioplayer_headerview_controls_backgroundcolor;
    }
    public int getAudioplayer_headerview_controls_clearallbutton_textcolor() {
        return audioplayer_headerview_controls_clearallbutton_textcolor;
    }
    public int getAudioplayer_headerview_nowplaying_title_textcolor() {
        return audioplayer_headerview_nowplaying_title_textcolor;
    }
    public int getAudioplayer_headerview_nowplaying_track_subtitle_textcolor() {
        return audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    }
    public int getAudioplayer_headerview_nowplaying_track_title_textcolor() {
        return audioplayer_headerview_nowplaying_track_title_textcolor;
    }
    public int getAudioplayer_headerview_nowplaying_track_url_textcolor() {
        return audioplayer_headerview_nowplaying_track_url_textcolor;
    }
    public int getAudioplayer_headerview_separatorbottom_backgroundcolor() {
        return audioplayer_headerview_separatorbottom_backgroundcolor;
    }
    public int getAudioplayer_headerview_separatorcolor() {
        return audioplayer_headerview_separatorcolor;
    }
    public int getAudioplayer_headerview_separatortop_backgroundcolor() {
        return audioplayer_headerview_separatortop_backgroundcolor;
    }
    public int getAudioplayer_section_textcolor() {
        return audioplayer_section_textcolor;
    }
    public int getAudioplayer_separatorcolor() {
        return audioplayer_separatorcolor;
    }
    public int getAudioplayer_track_subtitle_textcolor() {
        return audioplayer_track_subtitle_textcolor;
    }
    public int getAudioplayer_track_title_textcolor() {
        return audioplayer_track_title_textcolor;
    }
    public int getAudioplayer_tracklist_backgroundcolor() {
        return audioplayer_tracklist_backgroundcolor;
    }
    public int getAudioplayer_tracklist_cell_backgroundcolor() {
        return audioplayer_tracklist_cell_backgroundcolor;
    }
    public int getAudioplayer_tracklist_cell_downloadbutton_tintcolor() {
        return audioplayer_tracklist_cell_downloadbutton_tintcolor;
    }
    public int getAudioplayer_tracklist_cell_dragbutton_tintcolor() {
        return audioplayer_tracklist_cell_dragbutton_tintcolor;
    }
    public int getAudioplayer_tracklist_cell_separatorcolor() {
        return audioplayer_tracklist_cell_separatorcolor;
    }
    public int getAudioplayer_tracklist_cell_subtitle_textcolor() {
        return audioplayer_tracklist_cell_subtitle_textcolor;
    }
    public int getAudioplayer_tracklist_cell_title_textcolor() {
        return audioplayer_tracklist_cell_title_textcolor;
    }
    public int getAudioplayer_tracklist_header_backgroundcolor() {
        return audioplayer_tracklist_header_backgroundcolor;
    }
    public int getAudioplayer_tracklist_header_title_textcolor() {
        return audioplayer_tracklist_header_title_textcolor;
    }
    public int getAudioplayer_tracklist_header_subtitle_textcolor() {
        return audioplayer_tracklist_header_subtitle_textcolor;
    }
    public int getAudioplayer_tracklist_header_downloadbutton_tintcolor() {
        return audioplayer_tracklist_header_downloadbutton_tintcolor;
    }
    public int getAudioplayer_tracklist_header_downloadbutton_ontintcolor() {
        return audioplayer_tracklist_header_downloadbutton_ontintcolor;
    }
    public int getAudioplayer_tracklist_notracks_title_textcolor() {
        return audioplayer_tracklist_notracks_title_textcolor;
    }

    public int getAudioplayer_actions_header_title_textcolor() {
        return audioplayer_actions_header_title_textcolor;
    }

    public int getAudioplayer_actions_header_subtitle_textcolor() {
        return audioplayer_actions_header_subtitle_textcolor;
    }

    public int getAudioplayer_actions_header_duration_textcolor() {
        return audioplayer_actions_header_duration_textcolor;
    }

    public int getAudioplayer_actions_backgroundcolor() {
        return audioplayer_actions_backgroundcolor;
    }

    public int getAudioplayer_actions_button_backgroundcolor() {
        return audioplayer_actions_button_backgroundcolor;
    }

    public int getAudioplayer_actions_button_textcolor() {
        return audioplayer_actions_button_textcolor;
    }

    /**
     * These typefaces were resolved through the fonts table at construction, and font() throws
     * instead of storing null, so none of them is null on a built theme.
     */
    public Typeface getAudioplayer_control_playbackrate_font() {
        return audioplayer_control_playbackrate_font;
    }
    public Typeface getAudioplayer_control_timeelapsed_font() {
        return audioplayer_control_timeelapsed_font;
    }
    public Typeface getAudioplayer_control_tracklength_font() {
        return audioplayer_control_tracklength_font;
    }
    public Typeface getAudioplayer_headerview_controls_clearallbutton_font() {
        return audioplayer_headerview_controls_clearallbutton_font;
    }
    public Typeface getAudioplayer_headerview_nowplaying_title_font() {
        return audioplayer_headerview_nowplaying_title_font;
    }
    public Typeface getAudioplayer_headerview_nowplaying_track_subtitle_font() {
        return audioplayer_headerview_nowplaying_track_subtitle_font;
    }
    public Typeface getAudioplayer_headerview_nowplaying_track_url_font() {
        return audioplayer_headerview_nowplaying_track_url_font;
    }
    public Typeface getAudioplayer_headerview_nowplaying_track_title_font() {
        return audioplayer_headerview_nowplaying_track_title_font;
    }
    public Typeface getAudioplayer_section_font() {
        return audioplayer_section_font;
    }
    public Typeface getAudioplayer_track_title_font() {
        return audioplayer_track_title_font;
    }
    public Typeface getAudioplayer_tracklist_cell_subtitle_font() {
        return audioplayer_tracklist_cell_subtitle_font;
    }
    public Typeface getAudioplayer_tracklist_cell_title_font() {
        return audioplayer_tracklist_cell_title_font;
    }
    public Typeface getAudioplayer_tracklist_header_title_font() {
        return audioplayer_tracklist_header_title_font;
    }
    public Typeface getAudioplayer_tracklist_header_subtitle_font() {
        return audioplayer_tracklist_header_subtitle_font;
    }
    public Typeface getAudioplayer_tracklist_notracks_title_font() {
        return audioplayer_tracklist_notracks_title_font;
    }
    public Typeface getAudioplayer_actions_header_title_font() {
        return audioplayer_actions_header_title_font;
    }
    public Typeface getAudioplayer_actions_header_subtitle_font() {
        return audioplayer_actions_header_subtitle_font;
    }
    public Typeface getAudioplayer_actions_header_duration_font() {
        return audioplayer_actions_header_duration_font;
    }
    public Typeface getAudioplayer_actions_button_font() {
        return audioplayer_actions_button_font;
    }

    /**
     * fontSize stores NaN when the theme has no numeric value for the key, and only then is the
     * fixed constant returned. An explicit 0 or a negative number from the theme therefore comes
     * back unchanged. Each getter below repeats this pattern with its own constant.
     */
    public float getAudioplayer_control_playbackrate_fontsize() {
        if (!Float.isNaN(audioplayer_control_playbackrate_fontsize)) {
            return audioplayer_control_playbackrate_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_control_timeelapsed_fontsize() {
        if (!Float.isNaN(audioplayer_control_timeelapsed_fontsize)) {
            return audioplayer_control_timeelapsed_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_control_tracklength_fontsize() {
        if (!Float.isNaN(audioplayer_control_tracklength_fontsize)) {
            return audioplayer_control_tracklength_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_headerview_controls_clearallbutton_fontsize() {
        if (!Float.isNaN(audioplayer_headerview_controls_clearallbutton_fontsize)) {
            return audioplayer_headerview_controls_clearallbutton_fontsize;
        }
        // This getter and several that follow fall back to a different constant from the
        // playback-rate, elapsed-time and track-length getters, so keep each constant with its own
        // getter when editing.
        return 1.6973892E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_subtitle_fontsize() {
        if (!Float.isNaN(audioplayer_headerview_nowplaying_track_subtitle_fontsize)) {
            return audioplayer_headerview_nowplaying_track_subtitle_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_title_fontsize() {
        if (!Float.isNaN(audioplayer_headerview_nowplaying_track_title_fontsize)) {
            return audioplayer_headerview_nowplaying_track_title_fontsize;
        }
        return 1.697389E07F;
    }

    public float getAudioplayer_headerview_nowplaying_track_url_fontsize() {
        if (!Float.isNaN(audioplayer_headerview_nowplaying_track_url_fontsize)) {
            return audioplayer_headerview_nowplaying_track_url_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_section_fontsize() {
        if (!Float.isNaN(audioplayer_section_fontsize)) {
            return audioplayer_section_fontsize;
        }
        return 1.697389E07F;
    }

    public float getAudioplayer_track_title_fontsize() {
        if (!Float.isNaN(audioplayer_track_title_fontsize)) {
            return audioplayer_track_title_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_tracklist_cell_subtitle_fontsize() {
        if (!Float.isNaN(audioplayer_tracklist_cell_subtitle_fontsize)) {
            return audioplayer_tracklist_cell_subtitle_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_tracklist_cell_title_fontsize() {
        if (!Float.isNaN(audioplayer_tracklist_cell_title_fontsize)) {
            return audioplayer_tracklist_cell_title_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_tracklist_header_subtitle_fontsize() {
        if (!Float.isNaN(audioplayer_tracklist_header_subtitle_fontsize)) {
            return audioplayer_tracklist_header_subtitle_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_tracklist_notracks_title_fontsize() {
        if (!Float.isNaN(audioplayer_tracklist_notracks_title_fontsize)) {
            return audioplayer_tracklist_notracks_title_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_actions_header_title_fontsize() {
        if (!Float.isNaN(audioplayer_actions_header_title_fontsize)) {
            return audioplayer_actions_header_title_fontsize;
        }
        return 1.6973892E07F;
    }

    public float getAudioplayer_actions_header_subtitle_fontsize() {
        if (!Float.isNaN(audioplayer_actions_header_subtitle_fontsize)) {
            return audioplayer_actions_header_subtitle_fontsize;
        }
        return 1.6973894E07F;
    }

    public float getAudioplayer_actions_header_duration_fontsize() {
        if (!Float.isNaN(audioplayer_actions_header_duration_fontsize)) {
            return audioplayer_actions_header_duration_fontsize;
        }
        return 1.6973894E07F;
    }

    /**
     * Audio player images are registered as optional. Any of these paths may be missing from
     * drawablePaths, and a present path was not checked for a file.
     */
    public Drawable getAudioplayer_control_nexttrackbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_nexttrackbutton_image"));
    }

    public Drawable getAudioplayer_control_pausebutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_pausebutton_image"));
    }

    public Drawable getAudioplayer_control_playbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_playbutton_image"));
    }

    public Drawable getAudioplayer_control_previoustrack_image() {
        return getIcon(drawablePaths.get("audioplayer_control_previoustrack_image"));
    }

    public Drawable getAudioplayer_control_skipaheadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_skipaheadbutton_image"));
    }

    public Drawable getAudioplayer_control_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_downloadbutton_image"));
    }
    public Drawable getAudioplayer_control_check_image() {
        return getIcon(drawablePaths.get("audioplayer_control_check_image"));
    }
    public Drawable getAudioplayer_control_skipbehindbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_skipbehindbutton_image"));
    }

    public Drawable getAudioplayer_control_sharebutton_image() {
        return getIcon(drawablePaths.get("audioplayer_control_sharebutton_image"));
    }

    public Drawable getAudioplayer_headerview_nowplaying_default_image() {
        return getIcon(drawablePaths.get("audioplayer_headerview_nowplaying_default_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_header_downloadbutton_onimage() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_header_downloadbutton_onimage"));
    }

    public Drawable getAudioplayer_tracklist_cell_default_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_default_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_downloadbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_downloadbutton_image"));
    }

    public Drawable getAudioplayer_tracklist_cell_dragbutton_image() {
        return getIcon(drawablePaths.get("audioplayer_tracklist_cell_dragbutton_image"));
    }

    public Drawable getAudioplayer_actions_header_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_header_icon"));
    }

    public Drawable getAudioplayer_actions_playnow_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_playnow_icon"));
    }

    public Drawable getAudioplayer_actions_playnext_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_playnext_icon"));
    }

    public Drawable getAudioplayer_actions_addtoqueue_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_addtoqueue_icon"));
    }

    public Drawable getAudioplayer_actions_gotoparent_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoparent_icon"));
    }

    public Drawable getAudioplayer_actions_shareurl_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_shareurl_icon"));
    }

    public Drawable getAudioplayer_actions_gotoqueue_icon() {
        return getIcon(drawablePaths.get("audioplayer_actions_gotoqueue_icon"));
    }

    /**
     * Mini player colours and font, read once in the constructor.
     */
    public int getMiniplayer_backgroundColor() {
        return miniplayer_backgroundColor;
    }
    public int getMiniplayer_progress_indicator_color() {
        return miniplayer_progress_indicator_color;
    }
    public int getMiniplayer_progress_indicator_backgroundcolor() {
        return miniplayer_progress_indicator_backgroundcolor;
    }
    public int getMiniplayer_track_title_textColor() {
        return miniplayer_track_title_textColor;
    }
    public int getMiniplayer_iconColor() {
        return miniplayer_iconColor;
    }
    public Typeface getMiniplayer_track_title_font() {
        return miniplayer_track_title_font;
    }

    /**
     * Timeline set screen values, each read by colour() or font() during construction.
     */
    public int getTimeline_set_backgroundColour() {
        return timeline_set_backgroundColour;
    }
    public Typeface getTimeline_set_title_font() {
        return timeline_set_title_font;
    }
    public int getTimeline_set_title_font_colour() {
        return timeline_set_title_font_colour;
    }
    public Typeface getTimeline_set_summary_font() {
        return timeline_set_summary_font;
    }
    public int getTimeline_set_summary_font_colour() {
        return timeline_set_summary_font_colour;
    }
    public Typeface getTimeline_set_confirm_button_font() {
        return timeline_set_confirm_button_font;
    }
    public int getTimeline_set_confirm_button_font_colour() {
        return timeline_set_confirm_button_font_colour;
    }
    public int getTimeline_set_confirm_button_backgroundColour() {
        return timeline_set_confirm_button_backgroundColour;
    }
    public int getTimeline_set_confirm_button_border_colour() {
        return timeline_set_confirm_button_border_colour;
    }
    public Typeface getTimeline_set_option_button_font() {
        return timeline_set_option_button_font;
    }
    public int getTimeline_set_option_button_font_colour() {
        return timeline_set_option_button_font_colour;
    }
    public int getTimeline_set_option_button_backgroundColour() {
        return timeline_set_option_button_backgroundColour;
    }
    public int getTimeline_set_option_button_border_colour() {
        return timeline_set_option_button_border_colour;
    }
    public int getTimeline_set_option_button_selected_font_colour() {
        return timeline_set_option_button_selected_font_colour;
    }
    public int getTimeline_set_option_button_selected_backgroundColour() {
        return timeline_set_option_button_selected_backgroundColour;
    }
    public int getTimeline_set_option_button_selected_border_colour() {
        return timeline_set_option_button_selected_border_colour;
    }

    /**
     * Optional and not tiled. The direct getImageDrawable call with false behaves the same as
     * getIcon.
     */
    public Drawable getMiniplayer_default_image() {
        return getImageDrawable(drawablePaths.get("miniplayer_default_image"), false);
    }

    public Drawable getMiniplayer_skipbehind_icon() {
        return getIcon(drawablePaths.get("miniplayer_skipbehind_icon"));
    }

    public Drawable getMiniplayer_play_icon() {
        return getIcon(drawablePaths.get("miniplayer_play_icon"));
    }

    public Drawable getMiniplayer_pause_icon() {
        return getIcon(drawablePaths.get("miniplayer_pause_icon"));
    }

    /**
     * Analytics consent colours and fonts, parsed once at construction.
     */
    public int getAnalytics_consent_background_colour() {
        return analytics_consent_background_colour;
    }
    public int getAnalytics_consent_title_font_colour() {
        return analytics_consent_title_font_colour;
    }
    public int getAnalytics_consent_body_font_colour() {
        return analytics_consent_body_font_colour;
    }
    public int getAnalytics_consent_switch_label_font_colour() {
        return analytics_consent_switch_label_font_colour;
    }

    public int getAnalytics_consent_close_button_tint_colour() {
        return analytics_consent_close_button_tint_colour;
    }
    public int getAnalytics_consent_close_button_background_colour() {
        return analytics_consent_close_button_background_colour;
    }
    public int getAnalytics_consent_toggle_onTint() {
        return analytics_consent_toggle_onTint;
    }
    public Typeface getAnalytics_consent_title_font() {
        return analytics_consent_title_font;
    }
    public Typeface getAnalytics_consent_body_font() {
        return analytics_consent_body_font;
    }
    public Typeface getAnalytics_consent_switch_label_font() {
        return analytics_consent_switch_label_font;
    }
    public Typeface getAnalytics_consent_close_button_font() {
        return analytics_consent_close_button_font;
    }

    /**
     * The header image is optional; with no recorded path, null goes to the bundle.
     */
    public Drawable getAnalytics_consent_header_image() {
        return getImageDrawable(drawablePaths.get("analytics_consent_header_image"), false);
    }

    public int getTimeline_backgroundColour() {
        return timeline_backgroundColour;
    }

    /**
     * The background is optional and tiled when timeline_backgroundTiled was true. A fresh
     * drawable is requested from the bundle on every call.
     */
    public Drawable getTimeline_backgroundImage() {
        return getImageDrawable(drawablePaths.get("timeline_backgroundImage"), timeline_backgroundTiled);
    }

    /**
     * Tiled backgrounds use FIT_XY so the ImageView gives the drawable the full view bounds and
     * the repeating bitmap covers them. Untiled ones are scaled to cover the view with
     * CENTER_CROP.
     */
    public ImageView.ScaleType getTimeline_backgroundImageScaleType() {
        return (timeline_backgroundTiled ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Builds the whole drawable just to test it. The view is GONE whenever the bundle yields no
     * image for the path.
     */
    public int getTimeline_backgroundImageVisible() {
        return (getTimeline_backgroundImage() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The saved screen background follows the same image, tiling, scale-type and visibility rules
     * as the timeline background, using saved_backgroundTiled.
     */
    public int getSaved_backgroundColour() {
        return saved_backgroundColour;
    }

    public Drawable getSaved_backgroundImage() {
        return getImageDrawable(drawablePaths.get("saved_backgroundImage"), saved_backgroundTiled);
    }

    public ImageView.ScaleType getSaved_backgroundImageScaleType() {
        return (saved_backgroundTiled ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    public int getSaved_backgroundImageVisible() {
        return (getSaved_backgroundImage() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Timeline picker colours and fonts. The matching FontStyle objects are exposed as public
     * fields rather than getters.
     */
    public int getTimelinepicker_backgroundColour() {
        return timelinepicker_backgroundColour;
    }
    public int getTimelinepicker_font_colour() {
        return timelinepicker_font_colour;
    }
    public Typeface getTimelinepicker_font() {
        return timelinepicker_font;
    }
    public int getTimelinepicker_selected_font_colour() {
        return timelinepicker_selected_font_colour;
    }
    public Typeface getTimelinepicker_selected_font() {
        return timelinepicker_selected_font;
    }
    public int getTimelinepicker_tintColour() {
        return timelinepicker_tintColour;
    }

    /**
     * Timeline error view colours and fonts, each read once in the constructor.
     */
    public int getTimeline_error_intro_text_colour() {
        return timeline_error_intro_text_colour;
    }
    public Typeface getTimeline_error_intro_font() {
        return timeline_error_intro_font;
    }
    public int getTimeline_error_description_text_colour() {
        return timeline_error_description_text_colour;
    }
    public Typeface getTimeline_error_description_font() {
        return timeline_error_description_font;
    }
    public int getTimeline_error_retry_button_background_colour() {
        return timeline_error_retry_button_background_colour;
    }
    public int getTimeline_error_retry_button_tint_colour() {
        return timeline_error_retry_button_tint_colour;
    }
    public Typeface getTimeline_error_retry_button_font() {
        return timeline_error_retry_button_font;
    }

    /**
     * Pull-to-refresh colours for the timeline.
     */
    public int getTimeline_pull_to_refresh_icon_colour() {
        return timeline_pull_to_refresh_icon_colour;
    }

    public int getTimeline_pull_to_refresh_background_colour() {
        return timeline_pull_to_refresh_background_colour;
    }

    public int getContent_pdf_selection_colour() {
        return content_pdf_selection_colour;
    }

    public int getContent_backgroundColour() {
        return content_backgroundColour;
    }

    /**
     * Content background image. content_backgroundTiled controls both its tiling and the scale
     * type below.
     */
    public Drawable getContent_backgroundImage() {
        return getImageDrawable(drawablePaths.get("content_backgroundImage"), content_backgroundTiled);
    }

    public ImageView.ScaleType getContent_backgroundImageScaleType() {
        return (content_backgroundTiled ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    public int getContent_backgroundImageVisible() {
        return (getContent_backgroundImage() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Saved toolbar values. The audio player title font getter that follows belongs to a different
     * screen but was read the same way.
     */
    public int getSaved_toolbar_backgroundColour() {
        return saved_toolbar_backgroundColour;
    }
    public int getSaved_toolbar_tintColour() {
        return saved_toolbar_tintColour;
    }
    public Typeface getSaved_toolbar_titleFont() {
        return saved_toolbar_titleFont;
    }

    public Typeface getAudioplayer_toolbar_titleFont() { return audioplayer_toolbar_titleFont; }

    public int getTimeline_toolbar_backgroundColour() {
        return timeline_toolbar_backgroundColour;
    }
    public int getTimeline_toolbar_tintColour() {
        return timeline_toolbar_tintColour;
    }

    public int getContent_toolbar_backgroundColour() {
        return content_toolbar_backgroundColour;
    }
    public int getContent_toolbar_tintColour() {
        return content_toolbar_tintColour;
    }
    public Typeface getContent_toolbar_titleFont() {
        return content_toolbar_titleFont;
    }

    /**
     * Custom web toolbar colours and font, parsed once.
     */
    public int getCustom_web_toolbar_backgroundColour() {
        return custom_web_toolbar_backgroundColour;
    }
    public int getCustom_web_toolbar_tintColour() {
        return custom_web_toolbar_tintColour;
    }
    public Typeface getCustom_web_toolbar_titleFont() {
        return custom_web_toolbar_titleFont;
    }

    public int getMarkdown_link_textColour() {
        return markdown_link_textColour;
    }

    /**
     * Timeline tab bar colours: background, selected tint and normal tint.
     */
    public int getTimeline_tabbar_backgroundColour() {
        return timeline_tabbar_backgroundColour;
    }
    public int getTimeline_tabbar_selectedTintColour() {
        return timeline_tabbar_selectedTintColour;
    }
    public int getTimeline_tabbar_tintColour() {
        return timeline_tabbar_tintColour;
    }

    public int getSettings_backgroundColour() {
        return settings_backgroundColour;
    }
    public int getSettings_toolbar_backgroundColour() {
        return settings_toolbar_backgroundColour;
    }

    /**
     * This value is not read from the theme. The text colour is derived from the settings toolbar
     * background by ColourUtils.textColorForBackgroundColor, so it changes only with that
     * background.
     */
    public int getSettings_toolbar_textColour() {
        return ColourUtils.textColorForBackgroundColor(settings_toolbar_backgroundColour);
    }

    public int getSettings_toolbar_tintColour() { return settings_toolbar_tintColour; }

    /**
     * Settings list colours and fonts for rows, section headers and separators.
     */
    public int getSettings_list_row_backgroundColour() { return settings_list_row_backgroundColour; }
    public int getSettings_list_row_tint_colour() {
        return settings_list_row_tint_colour;
    }
    public int getSettings_list_row_font_colour() {
        return settings_list_row_font_colour;
    }
    public int getSettings_list_sectionHeader_font_colour() {
        return settings_list_sectionHeader_font_colour;
    }
    public int getSettings_list_separator_colour() {
        return settings_list_separator_colour;
    }
    public Typeface getSettings_list_row_font() {
        return settings_list_row_font;
    }
    public Typeface getSettings_list_sectionHeader_font() {
        return settings_list_sectionHeader_font;
    }

    /**
     * Settings custom banner colours and fonts, all read in the constructor.
     */
    public int getSettings_custom_banner_backgroundColour() {
        return settings_custom_banner_backgroundColour;
    }

    public int getSettings_custom_banner_title_font_colour() {
        return settings_custom_banner_title_font_colour;
    }

    public int getSettings_custom_banner_subtitle_font_colour() {
        return settings_custom_banner_subtitle_font_colour;
    }

    public int getSettings_custom_banner_body_font_color() {
        return settings_custom_banner_body_font_color;
    }

    public Typeface getSettings_custom_banner_title_font() {
        return settings_custom_banner_title_font;
    }

    public Typeface getSettings_custom_banner_subtitle_font() {
        return settings_custom_banner_subtitle_font;
    }

    public Typeface getSettings_custom_banner_body_font() {
        return settings_custom_banner_body_font;
    }

    public int getSettings_custom_banner_action_button_tint_color() {
        return settings_custom_banner_action_button_tint_color;
    }
    public int getSettings_custom_banner_action_button_background_color() {
        return settings_custom_banner_action_button_background_color;
    }

    public Typeface getSettings_custom_banner_action_button_font() {
        return settings_custom_banner_action_button_font;
    }

    /**
     * Text-resize control colours and title font.
     */
    public int getSettings_textresize_title_font_colour() {
        return settings_textresize_title_font_colour;
    }
    public Typeface getSettings_textresize_title_font() {
        return settings_textresize_title_font;
    }
    public int getSettings_textresize_slider_tint_colour() {
        return settings_textresize_slider_tint_colour;
    }
    public int getSettings_textresize_slider_thumb_colour() {
        return settings_textresize_slider_thumb_colour;
    }
    public int getSettings_textresize_image_tint_colour() {
        return settings_textresize_image_tint_colour;
    }

    /**
     * Both text-resize images are loaded with loadIconPath, so they are required and their files
     * were checked at construction.
     */
    public Drawable getSettings_textresize_smaller_image() { return getIcon(drawablePaths.get("settings_textresize_smaller_image")); }

    public Drawable getSettings_textresize_larger_image() {
        return getIcon(drawablePaths.get("settings_textresize_larger_image"));
    }

    public Typeface getSettings_toolbar_titleFont() {
        return settings_toolbar_titleFont;
    }

    /**
     * Notification colours and font.
     */
    public int getNotification_font_colour() {
        return notification_font_colour;
    }
    public int getNotification_icon_colour() {
        return notification_icon_colour;
    }
    public int getNotification_backgroundColour() {
        return notification_backgroundColour;
    }
    public Typeface getNotification_font() {
        return notification_font;
    }

    /**
     * The sign-in logo was loaded with optional false, so its path exists and the bundle reported
     * the file present.
     */
    public Drawable getSign_in_logo() {
        return getImageDrawable(drawablePaths.get("sign_in_logo"), false);
    }
    public int getSign_in_background_colour() {
        return sign_in_background_colour;
    }
    public int getSign_in_cancel_button_text_colour() {
        return sign_in_cancel_button_text_colour;
    }
    public int getSign_in_cancel_button_background_colour() {
        return sign_in_cancel_button_background_colour;
    }
    public int getSign_in_cancel_button_border_colour() {
        return sign_in_cancel_button_border_colour;
    }
    public Typeface sign_in_cancel_button_font() {
        return sign_in_cancel_button_font;
    }
    public int getSign_in_explanation_label_text_colour() {
        return sign_in_explanation_label_text_colour;
    }
    public int getSign_in_forgotten_password_button_text_colour() {
        return sign_in_forgotten_password_button_text_colour;
    }
    public Typeface getSign_in_forgotten_password_button_font() {
        return sign_in_forgotten_password_button_font;
    }
    public int getSign_in_need_help_heading_text_colour() { return sign_in_need_help_heading_text_colour; }
    public Typeface getSign_in_need_help_heading_font() { return sign_in_need_help_heading_font; }
    public int getSign_in_need_help_button_text_colour() {
        return sign_in_need_help_button_text_colour;
    }
    public Typeface getSign_in_need_help_button_font() {
        return sign_in_need_help_heading_font; // the theme has no separate font for this button
    }
    public int getSign_in_prompt_label_text_colour() {
        return sign_in_prompt_label_text_colour;
    }
    public Typeface getSign_in_prompt_label_font() {
        return sign_in_prompt_label_font;
    }
    public int getSign_in_server_message_label_text_colour() {
        return sign_in_server_message_label_text_colour;
    }
    public Typeface getSign_in_server_message_label_font() {
        return sign_in_server_message_label_font;
    }
    public int getSign_in_sign_in_button_background_colour() {
        return sign_in_sign_in_button_background_colour;
    }
    public int getSign_in_sign_in_button_text_colour() {
        return sign_in_sign_in_button_text_colour;
    }
    public Typeface getSign_in_sign_in_button_font() {
        return sign_in_sign_in_button_font;
    }
    public int getSign_in_field_text_colour() {
        return sign_in_field_text_colour;
    }
    public int getSign_in_field_background_colour() {
        return sign_in_field_background_colour;
    }
    public Typeface getSign_in_field_font() {
        return sign_in_field_font;
    }

    /**
     * The voucher logo is required and was checked to exist, like the sign-in logo.
     */
    public Drawable getVoucher_code_logo() {
        return getImageDrawable(drawablePaths.get("voucher_code_logo"), false);
    }
    public int getVoucher_code_background_colour() {
        return voucher_code_background_colour;
    }
    public int getVoucher_code_prompt_label_text_colour() {
        return voucher_code_prompt_label_text_colour;
    }
    public Typeface getVoucher_code_prompt_label_font() {
        return voucher_code_prompt_label_font;
    }
    public int getVoucher_code_subtitle_label_text_colour() { return voucher_code_subtitle_label_text_colour; }
    public Typeface getVoucher_code_subtitle_label_font() { return voucher_code_subtitle_label_font; }
    public int getVoucher_code_server_message_label_text_colour() {
        return voucher_code_server_message_label_text_colour;
    }
    public Typeface getVoucher_code_server_message_label_font() {
        return voucher_code_server_message_label_font;
    }
    public int getVoucher_code_submit_button_text_colour() {
        return voucher_code_submit_button_text_colour;
    }
    public int getVoucher_code_submit_button_background_colour() {
        return voucher_code_submit_button_background_colour;
    }
    public Typeface getVoucher_code_submit_button_font() {
        return voucher_code_submit_button_font;
    }
    public int getVoucher_code_cancel_button_text_colour() {
        return voucher_code_cancel_button_text_colour;
    }
    public int getVoucher_code_cancel_button_background_colour() {
        return voucher_code_cancel_button_background_colour;
    }
    public int getVoucher_code_need_help_heading_text_colour() { return voucher_code_need_help_heading_text_colour; }
    public Typeface getVoucher_code_need_help_heading_font() { return voucher_code_need_help_heading_font; }
    public int getVoucher_code_need_help_button_text_colour() {
        return voucher_code_need_help_button_text_colour;
    }
    public Typeface getVoucher_code_need_help_button_font() { return voucher_code_need_help_button_font; }
    public int getVoucher_code_forgotten_password_button_text_colour() {
        return voucher_code_forgotten_password_button_text_colour;
    }
    public Typeface getVoucher_code_forgotten_password_button_font() { return voucher_code_forgotten_password_button_font; }
    public Typeface getVoucher_code_cancel_button_font() { return voucher_code_cancel_button_font; }
    public int getVoucher_code_field_text_colour() {
        return voucher_code_field_text_colour;
    }
    public int getVoucher_code_field_background_colour() {
        return voucher_code_field_background_colour;
    }
    public Typeface getVoucher_code_field_font() {
        return voucher_code_field_font;
    }

    /**
     * Paywall colours parsed once at construction.
     */
    public int getPaywall_background_colour() { return paywall_background_colour; }
    public int getPaywall_cancel_button_tint_colour() { return paywall_cancel_button_tint_colour; }
    public int getPaywall_sign_in_button_background_colour() { return paywall_sign_in_button_background_colour; }
    public int getPaywall_sign_in_button_tint_colour() { return paywall_sign_in_button_tint_colour; }
    public int getPaywall_subscribe_button_background_colour() { return paywall_subscribe_button_background_colour; }
    public int getPaywall_subscribe_button_tint_colour() { return paywall_subscribe_button_tint_colour; }
    public int getPaywall_purchase_button_tint_colour() { return paywall_purchase_button_tint_colour; }
    public int getPaywall_purchase_button_background_colour() { return paywall_purchase_button_background_colour; }
    public int getPaywall_text_colour() { return paywall_text_colour; }
    public int getPaywall_banner_background_colour() { return paywall_banner_background_colour; }
    public int getPaywall_banner_description_text_colour() { return paywall_banner_description_text_colour; }
    public int getPaywall_banner_cta_text_colour() { return paywall_banner_cta_text_colour; }
    /**
     * Required paywall logo, checked to exist at construction.
     */
    public Drawable getPaywall_logo() {
        return getImageDrawable(drawablePaths.get("paywall_logo"), false);
    }
    public Typeface getPaywall_cancel_button_font() { return paywall_cancel_button_font; }
    public Typeface getPaywall_sign_in_button_font() { return paywall_sign_in_button_font; }
    public Typeface getPaywall_purchase_button_font() { return paywall_purchase_button_font; }
    public Typeface getPaywall_subscribe_button_font() { return paywall_subscribe_button_font; }
    public Typeface getPaywall_text_font() { return paywall_text_font; }
    public Typeface getPaywall_banner_description_font() { return paywall_banner_description_font; }
    public Typeface getPaywall_banner_cta_font() { return paywall_banner_cta_font; }

    /**
     * Subscribe screen values. The per-SKU getters further down take a SKU and fall back when it
     * is unknown.
     */
    public int getSubscribe_background_colour() { return subscribe_background_colour; }
    public int getSubscribe_cancel_button_background_colour() { return subscribe_cancel_button_background_colour; }
    public int getSubscribe_cancel_button_border_colour() { return subscribe_cancel_button_border_colour; }
    public int getSubscribe_cancel_button_tint_colour() { return subscribe_cancel_button_tint_colour; }
    public Typeface getSubscribe_cancel_button_font() { return subscribe_cancel_button_font; }
    public Typeface getSubscribe_sign_in_button_font() { return subscribe_sign_in_button_font; }
    public int getSubscribe_label_colour() { return subscribe_label_colour; }
    public Typeface getSubscribe_label_font() { return subscribe_label_font; }
    public int getSubscribe_sign_in_button_background_colour() { return subscribe_sign_in_button_background_colour; }
    public int getSubscribe_sign_in_button_tint_colour() { return subscribe_sign_in_button_tint_colour; }
    public int getSubscribe_subtitle_colour() { return subscribe_subtitle_colour; }
    public Typeface getSubscribe_subtitle_font() { return subscribe_subtitle_font; }
    public int getSubscribe_title_colour() { return subscribe_title_colour; }
    public Typeface getSubscribe_title_font() { return subscribe_title_font; }
    /**
     * Per-SKU colours come from colorSet, which guarantees an entry for every active config SKU.
     * An unknown SKU, or a stored value equal to 0x10101, yields the fallback 0. The null test
     * must come first, because comparing the Integer with an int literal unboxes it, which would
     * throw a NullPointerException on null.
     */
    public int getSubscribe_subscribe_background_colour(String sku) {
        Integer c = subscribe_subscribe_background_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0;
        } else {
            return c.intValue();
        }
    }
    /**
     * Same lookup as the background colour, with 0xFFFFFF as the fallback.
     */
    public int getSubscribe_subscribe_title_colour(String sku) {
        Integer c = subscribe_subscribe_title_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0xFFFFFF;
        } else {
            return c.intValue();
        }
    }
    /**
     * An unknown SKU gives Typeface.DEFAULT. The DEFAULT test is a reference comparison whose
     * branches return the same object, so it does not change the result.
     */
    public Typeface getSubscribe_subscribe_title_font(String sku) {
        Typeface f = subscribe_subscribe_title_fonts.get(sku);
        if (f == null || f == Typeface.DEFAULT) {
            return Typeface.DEFAULT;
        } else {
            return f;
        }
    }
    /**
     * There is no fallback: this returns null for a SKU absent from the theme's set, so callers
     * must check before calling apply or transform on it.
     */
    public FontStyle getSubscribe_subcribe_title_fontstyle(String sku) {
        return subscribe_subscribe_title_fontstyles.get(sku);
    }
    /**
     * Description colour per SKU, with the same null-or-0x10101 fallback rule as the title colour.
     */
    public int getSubscribe_subscribe_description_colour(String sku) {
        Integer c = subscribe_subscribe_description_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0xFFFFFF;
        } else {
            return c.intValue();
        }
    }
    public Typeface getSubscribe_subscribe_description_font(String sku) {
        Typeface f = subscribe_subscribe_description_fonts.get(sku);
        if (f == null || f == Typeface.DEFAULT) {
            return Typeface.DEFAULT;
        } else {
            return f;
        }
    }
    public FontStyle getSubscribe_subcribe_description_fontstyle(String sku) {
        return subscribe_subscribe_description_fontstyles.get(sku);
    }
    /**
     * Small-print colour per SKU, using the same fallback rule.
     */
    public int getSubscribe_subscribe_small_print_colour(String sku) {
        Integer c = subscribe_subscribe_small_print_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0xFFFFFF;
        } else {
            return c.intValue();
        }
    }
    public Typeface getSubscribe_subscribe_small_print_font(String sku) {
        Typeface f = subscribe_subscribe_small_print_fonts.get(sku);
        if (f == null || f == Typeface.DEFAULT) {
            return Typeface.DEFAULT;
        } else {
            return f;
        }
    }
    public FontStyle getSubscribe_subcribe_small_print_fontstyle(String sku) {
        return subscribe_subscribe_small_print_fontstyles.get(sku);
    }
    /**
     * The button background has its own fallback constant instead of 0 or 0xFFFFFF.
     */
    public int getSubscribe_subscribe_button_background_colour(String sku) {
        Integer c = subscribe_subscribe_button_background_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0x52CC;
        } else {
            return c.intValue();
        }
    }
    public int getSubscribe_subscribe_button_tint_colour(String sku) {
        Integer c = subscribe_subscribe_button_tint_colours.get(sku);
        if (c == null || c == 0x10101) {
            return 0xFFFFFF;
        } else {
            return c.intValue();
        }
    }
    public Typeface getSubscribe_subscribe_button_font(String sku) {
        Typeface f = subscribe_subscribe_button_fonts.get(sku);
        if (f == null || f == Typeface.DEFAULT) {
            return Typeface.DEFAULT;
        } else {
            return f;
        }
    }

    public int getContent_image_backgroundColour() {
        return content_image_backgroundColour;
    }
    public int getContent_image_caption_font_colour() {
        return content_image_caption_font_colour;
    }
    public int getContent_image_copyright_font_colour() {
        return content_image_copyright_font_colour;
    }

    /**
     * Navigator colours. Its background tiling and image live in other members.
     */
    public int getNavigator_background_colour() {
        return navigator_background_colour;
    }
    public int getNavigator_selected_tint_colour() {
        return navigator_selected_tint_colour;
    }

    public int getNavigator_title_text_colour() {
        return navigator_title_text_colour;
    }
    public Typeface getNavigator_title_font() {
        return navigator_title_font;
    }
    /**
     * Returned directly. It is never null, because fontStyle throws when the object is missing.
     */
    public FontStyle getNavigator_title_fontstyle() { return navigator_title_fontstyle; }

    /**
     * Same tile rule as the other backgrounds, driven by navigator_background_tiled.
     */
    public ImageView.ScaleType getNavigator_backgroundImageScaleType() {
        return (navigator_background_tiled ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);
    }

    public Typeface getContent_image_caption_font() {
        return content_image_caption_font;
    }
    public Typeface getContent_image_copyright_font() {
        return content_image_copyright_font;
    }

    /**
     * With no interstitial_ad object, the URL stays null and the colour 0. When the type drops
     * back to none because the file is empty, the colour and URL keep the values already read.
     */
    public InterstitialAdTypes get_interstitial_ad_type() { return interstitial_ad_type; }
    public int getInterstitial_ad_background_colour() { return interstitial_ad_background_colour; }
    public String getInterstitial_ad_animation_url() {return interstitial_ad_animation_url;}

    /**
     * Help screen page indicator colours, shared by all help screens rather than stored per
     * HelpScreenTheme.
     */
    public int getHelp_screen_page_indicator_selected_colour() { return help_screen_page_indicator_selected_colour; }

    public int getHelp_screen_page_indicator_tint_colour() { return help_screen_page_indicator_tint_colour; }

    /**
     * Reads and validates everything in one pass. config must already hold its subscription SKU
     * lists and help screens, because colorSet, fontSet, fontStyleSet and loadHelpScreenTheme read
     * them.
     */
    public BoltTheme(BoltBundle bundle, BoltConfig config, String themePath) throws IllegalArgumentException {
        // Assigned before any helper runs, because colour(), font(), the set readers and
        // loadHelpScreenTheme all use these fields.
        this.bundle = bundle;
        this.config = config;

        // Fails early with the path in the message rather than handing missing content to the
        // parser.
        if (!bundle.fileExists(themePath)) {
            throw new IllegalArgumentException(String.format("No theme file found at %s", themePath));
        }

        // The file must contain a theme object with the styling keys and a fonts object that maps
        // font names to typeface names. Both are kept in fields for the helpers below.
        JSONObject json = JSONUtils.parse(bundle.getFileAsString(themePath));
        this.theme = json.optJSONObject("theme");
        if (this.theme == null) {
            throw new IllegalArgumentException("Theme malformed - no 'theme' key");
        }
        this.fonts = json.optJSONObject("fonts");
        if (this.fonts == null) {
            throw new IllegalArgumentException("Theme malformed - no 'fonts' key");
        }

        // From here each field is read in sequence. The first helper that throws aborts
        // construction, so later keys are never looked at when an earlier one is bad.
        analytics_consent_background_colour = colour("analytics_consent_background_colour");
        analytics_consent_title_font_colour = colour("analytics_consent_title_font_colour");
        analytics_consent_body_font_colour = colour("analytics_consent_body_font_colour");
        analytics_consent_switch_label_font_colour = colour("analytics_consent_switch_label_font_colour");
        analytics_consent_close_button_tint_colour = colour("analytics_consent_close_button_tint_colour");
        analytics_consent_close_button_background_colour = colour("analytics_consent_close_button_background_colour");
        analytics_consent_toggle_onTint = colour("analytics_consent_toggle_onTint");
        analytics_consent_title_font = font("analytics_consent_title_font");
        analytics_consent_body_font = font("analytics_consent_body_font");
        analytics_consent_switch_label_font = font("analytics_consent_switch_label_font");
        analytics_consent_close_button_font = font("analytics_consent_close_button_font");

        audioplayer_toolbar_backgroundColour = colour("audioplayer_toolbar_backgroundColour");
        audioplayer_toolbar_tintColour = colour("audioplayer_toolbar_tintColour");
        audioplayer_backgroundcolor = colour("audioplayer_backgroundcolor");
        audioplayer_control_backgroundcolor = colour("audioplayer_control_backgroundcolor");
        audioplayer_control_buttons_tintcolor = colour("audioplayer_control_buttons_tintcolor");
        audioplayer_control_nexttrackbutton_tintcolor = colour("audioplayer_control_nexttrackbutton_tintcolor");
        audioplayer_control_sharebutton_tintcolor = colour("audioplayer_control_sharebutton_tintcolor");
        audioplayer_control_pausebutton_tintcolor = colour("audioplayer_control_pausebutton_tintcolor");
        audioplayer_control_playbackrate_outlinecolor = colour("audioplayer_control_playbackrate_outlinecolor");
        audioplayer_control_playbackrate_textcolor = colour("audioplayer_control_playbackrate_textcolor");
        audioplayer_control_playbutton_tintcolor = colour("audioplayer_control_playbutton_tintcolor");
        audioplayer_control_previoustrack_tintcolor = colour("audioplayer_control_previoustrack_tintcolor");
        audioplayer_control_downloadbutton_tintcolor = colour("audioplayer_control_downloadbutton_tintcolor");
        audioplayer_control_check_tintcolor = colour("audioplayer_control_check_tintcolor");
        audioplayer_control_skipaheadbutton_tintcolor = colour("audioplayer_control_skipaheadbutton_tintcolor");
        audioplayer_control_skipbehindbutton_tintcolor = colour("audioplayer_control_skipbehindbutton_tintcolor");
        audioplayer_control_slider_imagetintcolor = colour("audioplayer_control_slider_imagetintcolor");
        audioplayer_control_slider_maximumtracktintcolor = colour("audioplayer_control_slider_maximumtracktintcolor");
        audioplayer_control_slider_minimumtracktintcolor = colour("audioplayer_control_slider_minimumtracktintcolor");
        audioplayer_control_slider_thumbtintcolor = colour("audioplayer_control_slider_thumbtintcolor");
        audioplayer_control_slider_tintcolor = colour("audioplayer_control_slider_tintcolor");
        audioplayer_control_timeelapsed_textcolor = colour("audioplayer_control_timeelapsed_textcolor");
        audioplayer_control_tracklength_textcolor = colour("audioplayer_control_tracklength_textcolor");
        audioplayer_headerview_backgroundcolor = colour("audioplayer_headerview_backgroundcolor");
        audioplayer_headerview_controls_backgroundcolor = colour("audioplayer_headerview_controls_backgroundcolor");
        audioplayer_headerview_controls_clearallbutton_textcolor = colour("audioplayer_headerview_controls_clearallbutton_textcolor");
        audioplayer_headerview_nowplaying_title_textcolor = colour("audioplayer_headerview_nowplaying_title_textcolor");
        audioplayer_headerview_nowplaying_track_subtitle_textcolor = colour("audioplayer_headerview_nowplaying_track_subtitle_textcolor");
        audioplayer_headerview_nowplaying_track_title_textcolor = colour("audioplayer_headerview_nowplaying_track_title_textcolor");
        audioplayer_headerview_nowplaying_track_url_textcolor = colour("audioplayer_headerview_nowplaying_track_url_textcolor");
        audioplayer_headerview_separatorbottom_backgroundcolor = colour("audioplayer_headerview_separatorbottom_backgroundcolor");
        audioplayer_headerview_separatorcolor = colour("audioplayer_headerview_separatorcolor");
        audioplayer_headerview_separatortop_backgroundcolor = colour("audioplayer_headerview_separatortop_backgroundcolor");
        audioplayer_section_textcolor = colour("audioplayer_section_textcolor");
        audioplayer_separatorcolor = colour("audioplayer_separatorcolor");
        audioplayer_track_subtitle_textcolor = colour("audioplayer_track_subtitle_textcolor");
        audioplayer_track_title_textcolor = colour("audioplayer_track_title_textcolor");
        audioplayer_tracklist_backgroundcolor = colour("audioplayer_tracklist_backgroundcolor");
        audioplayer_tracklist_cell_backgroundcolor = colour("audioplayer_tracklist_cell_backgroundcolor");
        audioplayer_tracklist_cell_downloadbutton_tintcolor = colour("audioplayer_tracklist_cell_downloadbutton_tintcolor");
        audioplayer_tracklist_cell_dragbutton_tintcolor = colour("audioplayer_tracklist_cell_dragbutton_tintcolor");
        audioplayer_tracklist_cell_separatorcolor = colour("audioplayer_tracklist_cell_separatorcolor");
        audioplayer_tracklist_cell_subtitle_textcolor = colour("audioplayer_tracklist_cell_subtitle_textcolor");
        audioplayer_tracklist_cell_title_textcolor = colour("audioplayer_tracklist_cell_title_textcolor");
        audioplayer_tracklist_header_backgroundcolor = colour("audioplayer_tracklist_header_backgroundcolor");
        audioplayer_tracklist_header_title_textcolor = colour("audioplayer_tracklist_header_title_textcolor");
        audioplayer_tracklist_header_subtitle_textcolor = colour("audioplayer_tracklist_header_subtitle_textcolor");
        audioplayer_tracklist_header_downloadbutton_tintcolor = colour("audioplayer_tracklist_header_downloadbutton_tintcolor");
        audioplayer_tracklist_header_downloadbutton_ontintcolor = colour("audioplayer_tracklist_header_downloadbutton_ontintcolor");
        audioplayer_tracklist_notracks_title_textcolor = colour("audioplayer_tracklist_notracks_title_textcolor");
        audioplayer_actions_header_title_textcolor = colour("audioplayer_actions_header_title_textcolor");
        audioplayer_actions_header_subtitle_textcolor = colour("audioplayer_actions_header_subtitle_textcolor");
        audioplayer_actions_header_duration_textcolor = colour("audioplayer_actions_header_duration_textcolor");
        audioplayer_actions_backgroundcolor = colour("audioplayer_actions_backgroundcolor");
        audioplayer_actions_button_backgroundcolor = colour("audioplayer_actions_button_backgroundcolor");
        audioplayer_actions_button_textcolor = colour("audioplayer_actions_button_textcolor");

        audioplayer_toolbar_titleFont = font("audioplayer_toolbar_titleFont");
        audioplayer_control_playbackrate_font = font("audioplayer_control_playbackrate_font");
        audioplayer_control_timeelapsed_font = font("audioplayer_control_timeelapsed_font");
        audioplayer_control_tracklength_font = font("audioplayer_control_tracklength_font");
        audioplayer_headerview_controls_clearallbutton_font = font("audioplayer_headerview_controls_clearallbutton_font");
        audioplayer_headerview_nowplaying_title_font = font("audioplayer_headerview_nowplaying_title_font");
        // fontStyle throws when this object is absent, so the style is required even though it
        // sits among font() calls.
        audioplayer_headerview_nowplaying_title_fontstyle = fontStyle(theme, "audioplayer_headerview_nowplaying_title_fontstyle");
        audioplayer_headerview_nowplaying_track_subtitle_font = font("audioplayer_headerview_nowplaying_track_subtitle_font");
        audioplayer_headerview_nowplaying_track_title_font = font("audioplayer_headerview_nowplaying_track_title_font");
        audioplayer_headerview_nowplaying_track_url_font = font("audioplayer_headerview_nowplaying_track_url_font");
        audioplayer_section_font = font("audioplayer_section_font");
        audioplayer_track_title_font = font("audioplayer_track_title_font");
        audioplayer_tracklist_cell_subtitle_font = font("audioplayer_tracklist_cell_subtitle_font");
        audioplayer_tracklist_cell_title_font = font("audioplayer_tracklist_cell_title_font");
        audioplayer_tracklist_header_title_font = font("audioplayer_tracklist_header_title_font");
        audioplayer_tracklist_header_title_fontstyle = fontStyle(theme, "audioplayer_tracklist_header_title_fontstyle");
        audioplayer_tracklist_header_subtitle_font = font("audioplayer_tracklist_header_subtitle_font");
        audioplayer_tracklist_notracks_title_font = font("audioplayer_tracklist_notracks_title_font");
        audioplayer_actions_header_title_font = font("audioplayer_actions_header_title_font");
        audioplayer_actions_header_subtitle_font = font("audioplayer_actions_header_subtitle_font");
        audioplayer_actions_header_duration_font = font("audioplayer_actions_header_duration_font");
        audioplayer_actions_button_font = font("audioplayer_actions_button_font");

        // Sizes are optional. A missing or non-numeric key stores NaN, which the getters replace
        // with fixed fallbacks.
        audioplayer_control_playbackrate_fontsize = fontSize("audioplayer_control_playbackrate_fontsize");
        audioplayer_control_timeelapsed_fontsize = fontSize("audioplayer_control_timeelapsed_fontsize");
        audioplayer_control_tracklength_fontsize = fontSize("audioplayer_control_tracklength_fontsize");
        audioplayer_headerview_controls_clearallbutton_fontsize = fontSize("audioplayer_headerview_controls_clearallbutton_fontsize");
        audioplayer_headerview_nowplaying_track_subtitle_fontsize = fontSize("audioplayer_headerview_nowplaying_track_subtitle_fontsize");
        audioplayer_headerview_nowplaying_track_title_fontsize = fontSize("audioplayer_headerview_nowplaying_track_title_fontsize");
        audioplayer_headerview_nowplaying_track_url_fontsize = fontSize("audioplayer_headerview_nowplaying_track_url_fontsize");
        audioplayer_section_fontsize = fontSize("audioplayer_section_fontsize");
        audioplayer_track_title_fontsize = fontSize("audioplayer_track_title_fontsize");
        audioplayer_tracklist_cell_subtitle_fontsize = fontSize("audioplayer_tracklist_cell_subtitle_fontsize");
        audioplayer_tracklist_cell_title_fontsize = fontSize("audioplayer_tracklist_cell_title_fontsize");
        audioplayer_tracklist_header_subtitle_fontsize = fontSize("audioplayer_tracklist_header_subtitle_fontsize");
        audioplayer_tracklist_notracks_title_fontsize = fontSize("audioplayer_tracklist_notracks_title_fontsize");
        audioplayer_actions_header_title_fontsize = fontSize("audioplayer_actions_header_title_fontsize");
        audioplayer_actions_header_subtitle_fontsize = fontSize("audioplayer_actions_header_subtitle_fontsize");
        audioplayer_actions_header_duration_fontsize = fontSize("audioplayer_actions_header_duration_fontsize");

        miniplayer_backgroundColor = colour("miniplayer_backgroundColor");
        miniplayer_progress_indicator_color = colour("miniplayer_progress_indicator_color");
        miniplayer_progress_indicator_backgroundcolor = colour("miniplayer_progress_indicator_backgroundcolor");
        miniplayer_track_title_textColor = colour("miniplayer_track_title_textColor");
        miniplayer_iconColor = colour("miniplayer_iconColor");
        miniplayer_track_title_font = font("miniplayer_track_title_font");

        timeline_set_backgroundColour = colour("timeline_set_backgroundColour");
        timeline_set_title_font = font("timeline_set_title_font");
        timeline_set_title_font_colour = colour("timeline_set_title_font_colour");
        timeline_set_summary_font = font("timeline_set_summary_font");
        timeline_set_summary_font_colour = colour("timeline_set_summary_font_colour");
        timeline_set_confirm_button_font = font("timeline_set_confirm_button_font");
        timeline_set_confirm_button_font_colour = colour("timeline_set_confirm_button_font_colour");
        timeline_set_confirm_button_backgroundColour = colour("timeline_set_confirm_button_backgroundColour");
        timeline_set_confirm_button_border_colour = colour("timeline_set_confirm_button_border_colour");
        timeline_set_option_button_font = font("timeline_set_option_button_font");
        timeline_set_option_button_font_colour = colour("timeline_set_option_button_font_colour");
        timeline_set_option_button_backgroundColour = colour("timeline_set_option_button_backgroundColour");
        timeline_set_option_button_border_colour = colour("timeline_set_option_button_border_colour");
        timeline_set_option_button_selected_font_colour = colour("timeline_set_option_button_selected_font_colour");
        timeline_set_option_button_selected_backgroundColour = colour("timeline_set_option_button_selected_backgroundColour");
        timeline_set_option_button_selected_border_colour = colour("timeline_set_option_button_selected_border_colour");

        // Load up all the icon paths - the drawables are created on demand
        loadImagePath("audioplayer_control_nexttrackbutton_image", true);
        loadImagePath("audioplayer_control_pausebutton_image", true);
        loadImagePath("audioplayer_control_playbutton_image", true);
        loadImagePath("audioplayer_control_previoustrack_image", true);
        loadImagePath("audioplayer_control_skipaheadbutton_image", true);
        loadImagePath("audioplayer_control_skipbehindbutton_image", true);
        loadImagePath("audioplayer_control_downloadbutton_image", true);
        loadImagePath("audioplayer_control_check_image", true);
        loadImagePath("audioplayer_control_sharebutton_image", true);
        loadImagePath("audioplayer_headerview_nowplaying_default_image", true);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_header_downloadbutton_onimage", true);
        loadImagePath("audioplayer_tracklist_cell_default_image", true);
        loadImagePath("audioplayer_tracklist_cell_downloadbutton_image", true);
        loadImagePath("audioplayer_tracklist_cell_dragbutton_image", true);
        loadImagePath("audioplayer_actions_header_icon", true);
        loadImagePath("audioplayer_actions_playnow_icon", true);
        loadImagePath("audioplayer_actions_playnext_icon", true);
        loadImagePath("audioplayer_actions_addtoqueue_icon", true);
        loadImagePath("audioplayer_actions_gotoparent_icon", true);
        loadImagePath("audioplayer_actions_shareurl_icon", true);
        loadImagePath("audioplayer_actions_gotoqueue_icon", true);
        loadImagePath("analytics_consent_header_image", true);
        loadImagePath("miniplayer_default_image", true);
        loadImagePath("miniplayer_skipbehind_icon", true);
        loadImagePath("miniplayer_play_icon", true);
        loadImagePath("miniplayer_pause_icon", true);

        // Content, web, markdown and toolbar values for the main screens.
        content_pdf_selection_colour = colour("content_pdf_selection_colour");
        content_backgroundColour = colour("content_backgroundColour");
        content_toolbar_backgroundColour = colour("content_toolbar_backgroundColour");
        content_toolbar_tintColour = colour("content_toolbar_tintColour");
        content_toolbar_titleFont = font("content_toolbar_titleFont");
        custom_web_toolbar_backgroundColour = colour("custom_web_toolbar_backgroundColour");
        custom_web_toolbar_tintColour = colour("custom_web_toolbar_tintColour");
        custom_web_toolbar_titleFont = font("custom_web_toolbar_titleFont");
        markdown_link_textColour = colour("markdown_link_textColour");
        timeline_backgroundColour = colour("timeline_backgroundColour");
        saved_toolbar_backgroundColour = colour("saved_toolbar_backgroundColour");
        saved_toolbar_tintColour = colour("saved_toolbar_tintColour");
        saved_toolbar_titleFont = font("saved_toolbar_titleFont");

        timeline_toolbar_backgroundColour = colour("timeline_toolbar_backgroundColour");
        timeline_tabbar_backgroundColour = colour("timeline_tabbar_backgroundColour");
        timeline_tabbar_selectedTintColour = colour("timeline_tabbar_selectedTintColour");
        timeline_tabbar_tintColour = colour("timeline_tabbar_tintColour");
        timeline_toolbar_tintColour = colour("timeline_toolbar_tintColour");

        timeline_error_intro_text_colour = colour("timeline_error_intro_text_colour");
        timeline_error_intro_font = font("timeline_error_intro_font");
        timeline_error_description_text_colour = colour("timeline_error_description_text_colour");
        timeline_error_description_font = font("timeline_error_description_font");
        timeline_error_retry_button_background_colour = colour("timeline_error_retry_button_background_colour");
        timeline_error_retry_button_tint_colour = colour("timeline_error_retry_button_tint_colour");
        timeline_error_retry_button_font = font("timeline_error_retry_button_font");

        timelinepicker_backgroundColour = colour("timelinepicker_backgroundColour");
        timelinepicker_font_colour = colour("timelinepicker_font_colour");
        timelinepicker_selected_font_colour = colour("timelinepicker_selected_font_colour");
        timelinepicker_tintColour = colour("timelinepicker_tintColour");
        timelinepicker_font = font("timelinepicker_font");
        timelinepicker_fontstyle = fontStyle(theme, "timelinepicker_fontstyle");
        timelinepicker_selected_font = font("timelinepicker_selected_font");
        timelinepicker_selected_fontstyle = fontStyle(theme, "timelinepicker_selected_fontstyle");

        timeline_pull_to_refresh_icon_colour = colour("timeline_pull_to_refresh_icon_colour");
        timeline_pull_to_refresh_background_colour = colour("timeline_pull_to_refresh_background_colour");

        settings_backgroundColour = colour("settings_backgroundColour");
        settings_toolbar_tintColour = colour("settings_toolbar_tintColour");
        settings_toolbar_backgroundColour = colour("settings_toolbar_backgroundColour");
        settings_toolbar_titleFont = font("settings_toolbar_titleFont");

        settings_list_row_backgroundColour = colour("settings_list_row_backgroundColour");
        settings_list_row_tint_colour = colour("settings_list_row_tint_colour");
        settings_list_row_font_colour = colour("settings_list_row_font_colour");
        settings_list_row_font = font("settings_list_row_font");
        settings_list_sectionHeader_font_colour = colour("settings_list_sectionHeader_font_colour");
        settings_list_separator_colour = colour("settings_list_separator_colour");
        settings_list_sectionHeader_font = font("settings_list_sectionHeader_font");

        settings_custom_banner_backgroundColour = colour("settings_custom_banner_backgroundColour");
        settings_custom_banner_title_font_colour = colour("settings_custom_banner_title_font_colour");
        settings_custom_banner_subtitle_font_colour = colour("settings_custom_banner_subtitle_font_colour");
        settings_custom_banner_body_font_color = colour("settings_custom_banner_body_font_color");
        settings_custom_banner_title_font = font("settings_custom_banner_title_font");
        settings_custom_banner_subtitle_font = font("settings_custom_banner_subtitle_font");
        settings_custom_banner_body_font = font("settings_custom_banner_body_font");
        settings_custom_banner_action_button_tint_color = colour("settings_custom_banner_action_button_tint_color");
        settings_custom_banner_action_button_background_color = colour("settings_custom_banner_action_button_background_color");
        settings_custom_banner_action_button_font = font("settings_custom_banner_action_button_font");

        settings_textresize_title_font_colour = colour("settings_textresize_title_font_colour");
        settings_textresize_title_font = font("settings_textresize_title_font");
        settings_textresize_slider_tint_colour = colour("settings_textresize_slider_tint_colour");
        settings_textresize_slider_thumb_colour = colour("settings_textresize_slider_thumb_colour");
        settings_textresize_image_tint_colour = colour("settings_textresize_image_tint_colour");

        // Unlike loadImagePath, loadIconPath makes these two images mandatory and checks that each
        // file exists.
        loadIconPath(theme, "settings_textresize_smaller_image");
        loadIconPath(theme, "settings_textresize_larger_image");

        saved_backgroundColour = colour("saved_backgroundColour");

        notification_font_colour = colour("notification_font_colour");
        notification_backgroundColour = colour("notification_backgroundColour");
        notification_icon_colour = colour("notification_icon_colour");
        notification_font = font("notification_font");

        sign_in_background_colour = colour("sign_in_background_colour");
        sign_in_cancel_button_text_colour = colour("sign_in_cancel_button_text_colour");
        sign_in_cancel_button_background_colour = colour("sign_in_cancel_button_background_colour");
        sign_in_cancel_button_border_colour = colour("sign_in_cancel_button_border_colour");
        sign_in_cancel_button_font = font("sign_in_cancel_button_font");
        sign_in_explanation_label_text_colour = colour("sign_in_explanation_label_text_colour");
        sign_in_forgotten_password_button_text_colour = colour("sign_in_forgotten_password_button_text_colour");
        sign_in_forgotten_password_button_font = font("sign_in_forgotten_password_button_font");
        sign_in_need_help_heading_text_colour = colour("sign_in_need_help_heading_text_colour");
        sign_in_need_help_heading_font = font("sign_in_need_help_heading_font");
        sign_in_need_help_button_text_colour = colour("sign_in_need_help_button_text_colour");
        sign_in_field_background_colour = colour("sign_in_field_background_colour");
        sign_in_field_font = font("sign_in_field_font");
        sign_in_field_text_colour = colour("sign_in_field_text_colour");
        sign_in_prompt_label_text_colour = colour("sign_in_prompt_label_text_colour");
        sign_in_prompt_label_font = font("sign_in_prompt_label_font");
        sign_in_server_message_label_text_colour = colour("sign_in_server_message_label_text_colour");
        sign_in_server_message_label_font = font("sign_in_server_message_label_font");
        sign_in_sign_in_button_background_colour = colour("sign_in_sign_in_button_background_colour");
        sign_in_sign_in_button_text_colour = colour("sign_in_sign_in_button_text_colour");
        sign_in_sign_in_button_font = font("sign_in_sign_in_button_font");

        voucher_code_background_colour = colour("voucher_code_background_colour");
        voucher_code_prompt_label_text_colour = colour("voucher_code_prompt_label_text_colour");
        voucher_code_prompt_label_font = font("voucher_code_prompt_label_font");
        voucher_code_subtitle_label_text_colour = colour("voucher_code_subtitle_label_text_colour");
        voucher_code_subtitle_label_font = font("voucher_code_subtitle_label_font");
        voucher_code_server_message_label_text_colour = colour("voucher_code_server_message_label_text_colour");
        voucher_code_server_message_label_font = font("voucher_code_server_message_label_font");
        voucher_code_submit_button_text_colour = colour("voucher_code_submit_button_text_colour");
        voucher_code_submit_button_background_colour = colour("voucher_code_submit_button_background_colour");
        voucher_code_submit_button_font = font("voucher_code_submit_button_font");
        voucher_code_cancel_button_text_colour = colour("voucher_code_cancel_button_text_colour");
        voucher_code_cancel_button_background_colour = colour("voucher_code_cancel_button_background_colour");
        voucher_code_need_help_heading_text_colour = colour("voucher_code_need_help_heading_text_colour");
        voucher_code_need_help_heading_font = font("voucher_code_need_help_heading_font");
        voucher_code_need_help_button_text_colour = colour("voucher_code_need_help_button_text_colour");
        voucher_code_need_help_button_font = font("voucher_code_need_help_button_font");
        voucher_code_forgotten_password_button_text_colour = colour("voucher_code_forgotten_password_button_text_colour");
        voucher_code_forgotten_password_button_font = font("voucher_code_forgotten_password_button_font");
        voucher_code_cancel_button_font = font("voucher_code_cancel_button_font");
        voucher_code_field_text_colour = colour("voucher_code_field_text_colour");
        voucher_code_field_background_colour = colour("voucher_code_field_background_colour");
        voucher_code_field_font = font("voucher_code_field_font");

        // With optional false, an empty path or a file missing from the bundle throws.
        loadImagePath("voucher_code_logo", false);
        loadImagePath("sign_in_logo", false);

        paywall_background_colour = colour("paywall_background_colour");
        paywall_cancel_button_tint_colour = colour("paywall_cancel_button_tint_colour");
        paywall_sign_in_button_background_colour = colour("paywall_sign_in_button_background_colour");
        paywall_sign_in_button_tint_colour = colour("paywall_sign_in_button_tint_colour");
        paywall_purchase_button_background_colour = colour("paywall_purchase_button_background_colour");
        paywall_purchase_button_tint_colour = colour("paywall_purchase_button_tint_colour");
        paywall_subscribe_button_background_colour = colour("paywall_subscribe_button_background_colour");
        paywall_subscribe_button_tint_colour = colour("paywall_subscribe_button_tint_colour");
        paywall_text_colour = colour("paywall_text_colour");
        paywall_banner_background_colour = colour("paywall_banner_background_colour");
        paywall_banner_description_text_colour = colour("paywall_banner_description_text_colour");
        paywall_banner_cta_text_colour = colour("paywall_banner_cta_text_colour");

        loadImagePath("paywall_logo", false);
        paywall_cancel_button_font = font("paywall_cancel_button_font");
        paywall_sign_in_button_font = font("paywall_sign_in_button_font");
        paywall_purchase_button_font = font("paywall_purchase_button_font");
        paywall_subscribe_button_font = font("paywall_subscribe_button_font");
        paywall_text_font = font("paywall_text_font");
        paywall_banner_description_font = font("paywall_banner_description_font");
        paywall_banner_cta_font = font("paywall_banner_cta_font");

        subscribe_background_colour = colour("subscribe_background_colour");
        subscribe_cancel_button_tint_colour = colour("subscribe_cancel_button_tint_colour");
        subscribe_cancel_button_background_colour = colour("subscribe_cancel_button_background_colour");
        subscribe_cancel_button_font = font("subscribe_cancel_button_font");
        subscribe_cancel_button_border_colour = colour("subscribe_cancel_button_border_colour");
        subscribe_label_colour = colour("subscribe_label_colour");
        subscribe_label_font = font("subscribe_label_font");
        subscribe_label_fontstyle = fontStyle(theme, "subscribe_label_fontstyle");
        subscribe_sign_in_button_background_colour = colour("subscribe_sign_in_button_background_colour");
        subscribe_sign_in_button_tint_colour = colour("subscribe_sign_in_button_tint_colour");
        subscribe_sign_in_button_font = font("subscribe_sign_in_button_font");
        subscribe_subtitle_colour = colour("subscribe_subtitle_colour");
        subscribe_subtitle_font = font("subscribe_subtitle_font");
        subscribe_subtitle_fontstyle = fontStyle(theme, "subscribe_subtitle_fontstyle");
        subscribe_title_colour = colour("subscribe_title_colour");
        subscribe_title_font = font("subscribe_title_font");
        subscribe_title_fontstyle = fontStyle(theme, "subscribe_title_fontstyle");
        // Each per-SKU set must name every active Google and Amazon child subscription SKU from
        // config. Keys for other SKUs are accepted and kept.
        subscribe_subscribe_background_colours = colorSet("subscribe_subscribe_background_colours");
        subscribe_subscribe_title_colours = colorSet("subscribe_subscribe_title_colours");
        subscribe_subscribe_title_fonts = fontSet("subscribe_subscribe_title_fonts");
        subscribe_subscribe_title_fontstyles = fontStyleSet("subscribe_subscribe_title_fontstyles");
        subscribe_subscribe_description_colours = colorSet("subscribe_subscribe_description_colours");
        subscribe_subscribe_description_fonts = fontSet("subscribe_subscribe_description_fonts");
        subscribe_subscribe_description_fontstyles = fontStyleSet("subscribe_subscribe_description_fontstyles");
        subscribe_subscribe_small_print_colours = colorSet("subscribe_subscribe_small_print_colours");
        subscribe_subscribe_small_print_fonts = fontSet("subscribe_subscribe_small_print_fonts");
        subscribe_subscribe_small_print_fontstyles = fontStyleSet("subscribe_subscribe_small_print_fontstyles");
        subscribe_subscribe_button_background_colours = colorSet("subscribe_subscribe_button_background_colours");
        subscribe_subscribe_button_tint_colours = colorSet("subscribe_subscribe_button_tint_colours");
        subscribe_subscribe_button_fonts = fontSet("subscribe_subscribe_button_fonts");

        content_image_backgroundColour = colour("content_image_backgroundColour");
        content_image_caption_font_colour = colour("content_image_caption_font_colour");
        content_image_caption_font = font("content_image_caption_font");
        content_image_copyright_font_colour = colour("content_image_copyright_font_colour");
        content_image_copyright_font = font("content_image_copyright_font");

        navigator_background_colour = colour("navigator_background_colour");
        navigator_selected_tint_colour = colour("navigator_selected_tint_colour");
        // optBoolean returns false when the key is absent or not convertible to a boolean, which
        // means no tiling and CENTER_CROP.
        navigator_background_tiled = theme.optBoolean("navigator_background_tiled"); // This is OPTIONAL
        navigator_title_text_colour = colour("navigator_title_text_colour");
        navigator_title_font = font("navigator_title_font");
        navigator_title_fontstyle = fontStyle(theme, "navigator_title_fontstyle");
        content_backgroundTiled = theme.optBoolean("content_backgroundTiled"); // This is OPTIONAL
        timeline_backgroundTiled = theme.optBoolean("timeline_backgroundTiled"); // This is OPTIONAL
        saved_backgroundTiled = theme.optBoolean("saved_backgroundTiled"); // This is OPTIONAL

        // Only the navigator placeholder is required here; the other six images are optional and
        // their files are not checked.
        loadImagePath("navigator_background_image", true);
        loadImagePath("navigator_placeholder_image", false);
        loadImagePath("content_toolbar_logo", true);
        loadImagePath("content_backgroundImage", true);
        loadImagePath("timeline_toolbar_logo", true);
        loadImagePath("timeline_backgroundImage", true);
        loadImagePath("saved_backgroundImage", true);

        // Required icons: each needs a non-empty path whose file exists.
        loadIconPath(theme, "content_unsave_iconImage");
        loadIconPath(theme, "content_save_iconImage");
        loadIconPath(theme, "content_share_iconImage");
        loadIconPath(theme, "content_navigate_iconImage");

        // Requires the menu_iconImages object and validates each of its paths, storing them in
        // drawablePaths under their own entry names. loadImageSetPaths later copies the same
        // entries into the public menu_iconImages map.
        loadIconSetPaths("menu_iconImages");

        JSONObject interstitial_ad = theme.optJSONObject("interstitial_ad"); // This is OPTIONAL
        if (interstitial_ad != null) {
            // optString gives "" for a missing type, so only a type of exactly "lottie" enables
            // the interstitial.
            String type = interstitial_ad.optString("type", "");
            if (type.equals("lottie")) {
                interstitial_ad_type = InterstitialAdTypes.lottie;
                // The colour string is passed with the label interstitial_ad/backgroundColour,
                // which names where it came from.
                interstitial_ad_background_colour = ColourUtils.colourFromString("interstitial_ad/backgroundColour", JSONUtils.string(interstitial_ad, "backgroundColour"));
                interstitial_ad_animation_url = JSONUtils.string(interstitial_ad, "animation_url");

                // check that we have a file
                if (TextUtils.isEmpty(interstitial_ad_animation_url) || TextUtils.isEmpty(bundle.getFileAsString(interstitial_ad_animation_url))) {
                    // Falling back to none leaves the colour and URL already assigned.
                    interstitial_ad_type = InterstitialAdTypes.none;
                }
            }
        }

        // Reads every help_screen_theme entry and cross-checks config.helpScreens against it.
        loadHelpScreenTheme();
        help_screen_page_indicator_selected_colour = colour("help_screen_page_indicator_selected_colour");
        help_screen_page_indicator_tint_colour = colour("help_screen_page_indicator_tint_colour");
        // These sets are optional, and an absent object leaves its map empty. A present non-empty
        // image path must exist, and a present colour entry must not be empty.
        loadImageSetPaths("help_screenImages", help_screenImages);
        loadImageSetPaths("help_screenBackgroundImages", help_screenBackgroundImages);
        loadImageSetPaths("menu_iconImages", menu_iconImages);
        loadImageSetPaths("selected_menu_iconImages", selected_menu_iconImages);
        loadColourSetPaths("menu_iconColours", menu_iconColours);
        loadColourSetPaths("selected_menu_iconColours", selected_menu_iconColours);
        loadColourSetPaths("menu_textColours", menu_textColours);
        loadColourSetPaths("selected_menu_textColours", selected_menu_textColours);
        loadImageSetPaths("toolbar_buttonIcons", toolbar_buttonIcons);

        // Storefront entries are optional and read last.
        loadStorefront();
    }

    /**
     * Asks the bundle for a bitmap on every call. With tiled true, the bitmap repeats on both axes
     * instead of being stretched. The repeat mode is set only on a non-null result, and null is
     * returned as is.
     */
    private Drawable getImageDrawable(String path, boolean tiled) {
        BitmapDrawable d = bundle.getImageDrawable(path);
        if(d != null && tiled) {
            d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        return d;
    }

    /**
     * Source of theme files, images and typefaces. It is used during construction and again by
     * every image getter.
     */
    private final BoltBundle bundle;
    /**
     * Public and reassignable. Its SKU lists and help screens are read only during construction.
     */
    public BoltConfig config;
    /**
     * The parsed theme object, kept for the loaders and helpers that read keys from it.
     */
    private final JSONObject theme;
    /**
     * Maps font names used in the theme to typeface names that the bundle can create.
     */
    private final JSONObject fonts;

    private final int analytics_consent_background_colour;
    private final int analytics_consent_title_font_colour;
    private final int analytics_consent_body_font_colour;
    private final int analytics_consent_switch_label_font_colour;
    private final int analytics_consent_close_button_tint_colour;
    private final int analytics_consent_close_button_background_colour;
    private final int analytics_consent_toggle_onTint;
    private final Typeface analytics_consent_title_font;
    private final Typeface analytics_consent_body_font;
    private final Typeface analytics_consent_switch_label_font;
    private final Typeface analytics_consent_close_button_font;

    private final int audioplayer_toolbar_backgroundColour;
    private final int audioplayer_toolbar_tintColour;
    private final int audioplayer_backgroundcolor;
    private final int audioplayer_control_backgroundcolor;
    private final int audioplayer_control_buttons_tintcolor;
    private final int audioplayer_control_nexttrackbutton_tintcolor;
    private final int audioplayer_control_sharebutton_tintcolor;
    private final int audioplayer_control_pausebutton_tintcolor;
    private final int audioplayer_control_playbackrate_outlinecolor;
    private final int audioplayer_control_playbackrate_textcolor;
    private final int audioplayer_control_playbutton_tintcolor;
    private final int audioplayer_control_previoustrack_tintcolor;
    private final int audioplayer_control_downloadbutton_tintcolor;
    private final int audioplayer_control_check_tintcolor;
    private final int audioplayer_control_skipaheadbutton_tintcolor;
    private final int audioplayer_control_skipbehindbutton_tintcolor;
    private final int audioplayer_control_slider_imagetintcolor;
    private final int audioplayer_control_slider_maximumtracktintcolor;
    private final int audioplayer_control_slider_minimumtracktintcolor;
    private final int audioplayer_control_slider_thumbtintcolor;
    private final int audioplayer_control_slider_tintcolor;
    private final int audioplayer_control_timeelapsed_textcolor;
    private final int audioplayer_control_tracklength_textcolor;
    private final int audioplayer_headerview_backgroundcolor;
    private final int audioplayer_headerview_controls_backgroundcolor;
    private final int audioplayer_headerview_controls_clearallbutton_textcolor;
    private final int audioplayer_headerview_nowplaying_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_subtitle_textcolor;
    private final int audioplayer_headerview_nowplaying_track_title_textcolor;
    private final int audioplayer_headerview_nowplaying_track_url_textcolor;
    private final int audioplayer_headerview_separatorbottom_backgroundcolor;
    private final int audioplayer_headerview_separatorcolor;
    private final int audioplayer_headerview_separatortop_backgroundcolor;
    private final int audioplayer_section_textcolor;
    private final int audioplayer_separatorcolor;
    private final int audioplayer_track_subtitle_textcolor;
    private final int audioplayer_track_title_textcolor;
    private final int audioplayer_tracklist_backgroundcolor;
    private final int audioplayer_tracklist_cell_backgroundcolor;
    private final int audioplayer_tracklist_cell_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_cell_dragbutton_tintcolor;
    private final int audioplayer_tracklist_cell_separatorcolor;
    private final int audioplayer_tracklist_cell_subtitle_textcolor;
    private final int audioplayer_tracklist_cell_title_textcolor;
    private final int audioplayer_tracklist_header_backgroundcolor;
    private final int audioplayer_tracklist_header_title_textcolor;
    private final int audioplayer_tracklist_header_subtitle_textcolor;
    private final int audioplayer_tracklist_header_downloadbutton_tintcolor;
    private final int audioplayer_tracklist_header_downloadbutton_ontintcolor;
    private final int audioplayer_tracklist_notracks_title_textcolor;
    private final int audioplayer_actions_header_title_textcolor;
    private final int audioplayer_actions_header_subtitle_textcolor;
    private final int audioplayer_actions_header_duration_textcolor;
    private final int audioplayer_actions_backgroundcolor;
    private final int audioplayer_actions_button_backgroundcolor;
    private final int audioplayer_actions_button_textcolor;

    private final Typeface audioplayer_toolbar_titleFont;
    private final Typeface audioplayer_control_playbackrate_font;
    private final Typeface audioplayer_control_timeelapsed_font;
    private final Typeface audioplayer_control_tracklength_font;
    private final Typeface audioplayer_headerview_controls_clearallbutton_font;
    private final Typeface audioplayer_headerview_nowplaying_title_font;
    /**
     * FontStyle values are public fields without getters; fontStyle guarantees they are non-null.
     */
    public final BoltTheme.FontStyle audioplayer_headerview_nowplaying_title_fontstyle;
    private final Typeface audioplayer_headerview_nowplaying_track_subtitle_font;
    private final Typeface audioplayer_headerview_nowplaying_track_title_font;
    private final Typeface audioplayer_headerview_nowplaying_track_url_font;
    private final Typeface audioplayer_section_font;
    private final Typeface audioplayer_track_title_font;
    private final Typeface audioplayer_tracklist_cell_subtitle_font;
    private final Typeface audioplayer_tracklist_cell_title_font;
    private final Typeface audioplayer_tracklist_header_title_font;
    public final BoltTheme.FontStyle audioplayer_tracklist_header_title_fontstyle;
    private final Typeface audioplayer_tracklist_header_subtitle_font;
    private final Typeface audioplayer_tracklist_notracks_title_font;
    private final Typeface audioplayer_actions_header_title_font;
    private final Typeface audioplayer_actions_header_subtitle_font;
    private final Typeface audioplayer_actions_header_duration_font;
    private final Typeface audioplayer_actions_button_font;

    /**
     * NaN here means the theme gave no size. See the matching getters for the fallbacks.
     */
    private final float audioplayer_control_playbackrate_fontsize;
    private final float audioplayer_control_timeelapsed_fontsize;
    private final float audioplayer_control_tracklength_fontsize;
    private final float audioplayer_headerview_controls_clearallbutton_fontsize;
    private final float audioplayer_headerview_nowplaying_track_subtitle_fontsize;
    private final float audioplayer_headerview_nowplaying_track_title_fontsize;
    private final float audioplayer_headerview_nowplaying_track_url_fontsize;
    private final float audioplayer_section_fontsize;
    private final float audioplayer_track_title_fontsize;
    private final float audioplayer_tracklist_cell_subtitle_fontsize;
    private final float audioplayer_tracklist_cell_title_fontsize;
    private final float audioplayer_tracklist_header_subtitle_fontsize;
    private final float audioplayer_tracklist_notracks_title_fontsize;
    private final float audioplayer_actions_header_title_fontsize;
    private final float audioplayer_actions_header_subtitle_fontsize;
    private final float audioplayer_actions_header_duration_fontsize;

    private final int miniplayer_backgroundColor;
    private final int miniplayer_progress_indicator_color;
    private final int miniplayer_progress_indicator_backgroundcolor;
    private final int miniplayer_track_title_textColor;
    private final int miniplayer_iconColor;

    private final Typeface miniplayer_track_title_font;

    private final int timeline_set_backgroundColour;
    private final Typeface timeline_set_title_font;
    private final int timeline_set_title_font_colour;
    private final Typeface timeline_set_summary_font;
    private final int timeline_set_summary_font_colour;
    private final Typeface timeline_set_confirm_button_font;
    private final int timeline_set_confirm_button_font_colour;
    private final int timeline_set_confirm_button_backgroundColour;
    private final int timeline_set_confirm_button_border_colour;
    private final Typeface timeline_set_option_button_font;
    private final int timeline_set_option_button_font_colour;
    private final int timeline_set_option_button_backgroundColour;
    private final int timeline_set_option_button_border_colour;
    private final int timeline_set_option_button_selected_font_colour;
    private final int timeline_set_option_button_selected_backgroundColour;
    private final int timeline_set_option_button_selected_border_colour;

    private final int content_pdf_selection_colour;
    private final int content_backgroundColour;
    private final int content_toolbar_backgroundColour;
    private final int content_toolbar_tintColour;
    private final Typeface content_toolbar_titleFont;
    private final int custom_web_toolbar_backgroundColour;
    private final int custom_web_toolbar_tintColour;
    private final Typeface custom_web_toolbar_titleFont;
    private final int markdown_link_textColour;
    private final int timeline_backgroundColour;
    private final int saved_toolbar_backgroundColour;
    private final int saved_toolbar_tintColour;
    private final Typeface saved_toolbar_titleFont;
    private final int timeline_toolbar_backgroundColour;
    private final int timeline_tabbar_backgroundColour;
    private final int timeline_tabbar_selectedTintColour;
    private final int timeline_tabbar_tintColour;
    private final int timeline_toolbar_tintColour;

    private final int timeline_error_intro_text_colour;
    private final Typeface timeline_error_intro_font;
    private final int timeline_error_description_text_colour;
    private final Typeface timeline_error_description_font;
    private final int timeline_error_retry_button_background_colour;
    private final int timeline_error_retry_button_tint_colour;
    private final Typeface timeline_error_retry_button_font;

    private final int timelinepicker_backgroundColour;
    private final int timelinepicker_font_colour;
    private final int timelinepicker_selected_font_colour;
    private final int timelinepicker_tintColour;
    private final Typeface timelinepicker_font;
    public final BoltTheme.FontStyle timelinepicker_fontstyle;
    private final Typeface timelinepicker_selected_font;
    public final BoltTheme.FontStyle timelinepicker_selected_fontstyle;

    private final int timeline_pull_to_refresh_icon_colour;
    private final int timeline_pull_to_refresh_background_colour;

    private final int settings_backgroundColour;
    private final int settings_toolbar_tintColour;
    private final int settings_toolbar_backgroundColour;
    private final Typeface settings_toolbar_titleFont;
    private final int settings_list_row_backgroundColour;
    private final int settings_list_row_tint_colour;
    private final int settings_list_row_font_colour;
    private final Typeface settings_list_row_font;
    private final int settings_list_sectionHeader_font_colour;
    private final int settings_list_separator_colour;
    private final Typeface settings_list_sectionHeader_font;

    private final int settings_custom_banner_backgroundColour;
    private final int settings_custom_banner_title_font_colour;
    private final int settings_custom_banner_subtitle_font_colour;
    private final int settings_custom_banner_body_font_color;
    private final Typeface settings_custom_banner_title_font;
    private final Typeface settings_custom_banner_subtitle_font;
    private final Typeface settings_custom_banner_body_font;
    private final int settings_custom_banner_action_button_tint_color;
    private final int settings_custom_banner_action_button_background_color;
    private final Typeface settings_custom_banner_action_button_font;

    private final int settings_textresize_title_font_colour;
    private final Typeface settings_textresize_title_font;
    private final int settings_textresize_slider_tint_colour;
    private final int settings_textresize_slider_thumb_colour;
    private final int settings_textresize_image_tint_colour;

    private final int saved_backgroundColour;

    private final int notification_font_colour;
    private final int notification_backgroundColour;
    private final int notification_icon_colour;
    private final Typeface notification_font;

    private final int sign_in_background_colour;
    private final int sign_in_cancel_button_text_colour;
    private final int sign_in_cancel_button_background_colour;
    private final int sign_in_cancel_button_border_colour;
    private final Typeface sign_in_cancel_button_font;
    private final int sign_in_explanation_label_text_colour;
    private final int sign_in_forgotten_password_button_text_colour;
    private final Typeface sign_in_forgotten_password_button_font;
    private final int sign_in_need_help_heading_text_colour;
    private final Typeface sign_in_need_help_heading_font;
    private final int sign_in_need_help_button_text_colour;
    private final int sign_in_field_background_colour;
    private final Typeface sign_in_field_font;
    private final int sign_in_field_text_colour;
    private final int sign_in_prompt_label_text_colour;
    private final Typeface sign_in_prompt_label_font;
    private final int sign_in_server_message_label_text_colour;
    private final Typeface sign_in_server_message_label_font;
    private final int sign_in_sign_in_button_background_colour;
    private final int sign_in_sign_in_button_text_colour;
    private final Typeface sign_in_sign_in_button_font;

    private final int voucher_code_background_colour;
    private final int voucher_code_prompt_label_text_colour;
    private final Typeface voucher_code_prompt_label_font;
    private final int voucher_code_subtitle_label_text_colour;
    private final Typeface voucher_code_subtitle_label_font;
    private final int voucher_code_server_message_label_text_colour;
    private final Typeface voucher_code_server_message_label_font;
    private final int voucher_code_submit_button_text_colour;
    private final int voucher_code_submit_button_background_colour;
    private final Typeface voucher_code_submit_button_font;
    private final int voucher_code_cancel_button_text_colour;
    private final int voucher_code_cancel_button_background_colour;
    private final int voucher_code_need_help_heading_text_colour;
    private final Typeface voucher_code_need_help_heading_font;
    private final int voucher_code_need_help_button_text_colour;
    private final Typeface voucher_code_need_help_button_font;
    private final int voucher_code_forgotten_password_button_text_colour;
    private final Typeface voucher_code_forgotten_password_button_font;
    private final Typeface voucher_code_cancel_button_font;
    private final int voucher_code_field_text_colour;
    private final int voucher_code_field_background_colour;
    private final Typeface voucher_code_field_font;

    private final int paywall_background_colour;
    private final int paywall_cancel_button_tint_colour;
    private final int paywall_sign_in_button_background_colour;
    private final int paywall_sign_in_button_tint_colour;
    private final int paywall_purchase_button_background_colour;
    private final int paywall_purchase_button_tint_colour;
    private final int paywall_subscribe_button_background_colour;
    private final int paywall_subscribe_button_tint_colour;
    private final int paywall_text_colour;
    private final int paywall_banner_background_colour;
    private final int paywall_banner_description_text_colour;
    private final int paywall_banner_cta_text_colour;
    private final Typeface paywall_cancel_button_font;
    private final Typeface paywall_sign_in_button_font;
    private final Typeface paywall_purchase_button_font;
    private final Typeface paywall_subscribe_button_font;
    private final Typeface paywall_text_font;
    private final Typeface paywall_banner_description_font;
    private final Typeface paywall_banner_cta_font;

    private final int subscribe_background_colour;
    private final int subscribe_cancel_button_tint_colour;
    private final int subscribe_cancel_button_background_colour;
    private final Typeface subscribe_cancel_button_font;
    private final int subscribe_cancel_button_border_colour;
    private final int subscribe_label_colour;
    private final Typeface subscribe_label_font;
    public final BoltTheme.FontStyle subscribe_label_fontstyle;
    private final int subscribe_sign_in_button_background_colour;
    private final int subscribe_sign_in_button_tint_colour;
    private final Typeface subscribe_sign_in_button_font;
    private final int subscribe_subtitle_colour;
    private final Typeface subscribe_subtitle_font;
    public final BoltTheme.FontStyle subscribe_subtitle_fontstyle;
    private final int subscribe_title_colour;
    private final Typeface subscribe_title_font;
    public final BoltTheme.FontStyle subscribe_title_fontstyle;
    private final HashMap<String, Integer> subscribe_subscribe_background_colours;
    private final HashMap<String, Integer> subscribe_subscribe_title_colours;
    private final HashMap<String, Typeface> subscribe_subscribe_title_fonts;
    private final HashMap<String, FontStyle> subscribe_subscribe_title_fontstyles;
    private final HashMap<String, Integer> subscribe_subscribe_description_colours;
    private final HashMap<String, Typeface> subscribe_subscribe_description_fonts;
    private final HashMap<String, FontStyle> subscribe_subscribe_description_fontstyles;
    private final HashMap<String, Integer> subscribe_subscribe_small_print_colours;
    private final HashMap<String, Typeface> subscribe_subscribe_small_print_fonts;
    private final HashMap<String, FontStyle> subscribe_subscribe_small_print_fontstyles;
    private final HashMap<String, Integer> subscribe_subscribe_button_background_colours;
    private final HashMap<String, Integer> subscribe_subscribe_button_tint_colours;
    private final HashMap<String, Typeface> subscribe_subscribe_button_fonts;

    private final int content_image_backgroundColour;
    private final int content_image_caption_font_colour;
    private final Typeface content_image_caption_font;
    private final int content_image_copyright_font_colour;
    private final Typeface content_image_copyright_font;

    private final int navigator_background_colour;
    private final int navigator_selected_tint_colour;
    /**
     * Tiling flags read with optBoolean. Each one chooses both the tile mode and the scale type
     * for its background.
     */
    private final boolean navigator_background_tiled;
    private final int navigator_title_text_colour;
    private final Typeface navigator_title_font;
    public final BoltTheme.FontStyle navigator_title_fontstyle;

    private final boolean content_backgroundTiled;
    private final boolean timeline_backgroundTiled;
    private final boolean saved_backgroundTiled;

    /**
     * Not final, because they are assigned only when an interstitial_ad object of type lottie is
     * present.
     */
    private int interstitial_ad_background_colour;
    private String interstitial_ad_animation_url;
    private InterstitialAdTypes interstitial_ad_type = InterstitialAdTypes.none;

    private final int help_screen_page_indicator_selected_colour;
    private final int help_screen_page_indicator_tint_colour;

    // Current cache of all filenames (and filenames only, we do lookups on demand)
    private final HashMap<String, String> drawablePaths = new HashMap<>();

    // Check that the path exists, and cache the key and path for later
    // If the theme does not have an entry for the given key, throw IllegalArgumentException
    // If the bundle cannot open the path, throw IllegalArgumentException
    private void loadIconPath(JSONObject parent, String key) throws IllegalArgumentException {
        // JSONUtils.string reads the value from the given parent, which is either the theme or a
        // nested icon set.
        String path = JSONUtils.string(parent, key);
        if (!TextUtils.isEmpty(path)) {
            if (bundle.fileExists(path)) {
                // Stored under the bare key, not the parent's name, so icons from a set share the
                // key space with top-level images.
                drawablePaths.put(key, path);
            } else {
                throw new IllegalArgumentException("Icon " + path + " from key " + key + " doesn't exist");
            }
        } else {
            throw new IllegalArgumentException("Icon " + path + " from key " + key + " is invalid");
        }
    }

    // Optional images may be missing and are not checked for existence
    private void loadImagePath(String key, boolean optional) throws IllegalArgumentException {
        // Always reads from the top-level theme object, never from a nested one.
        String path = JSONUtils.string(this.theme, key);
        if (!TextUtils.isEmpty(path)) {
            // Required images are checked against the bundle. Optional ones are recorded without a
            // check, so a later getter may use a path with no file behind it.
            if (!optional && !bundle.fileExists(path)) {
                throw new IllegalArgumentException("Image " + path + " from key " + key + " doesn't exist");
            } else {
                drawablePaths.put(key, path);
            }
        } else {
            // An empty or absent optional image is skipped silently, and drawablePaths then has no
            // entry for the key.
            if (!optional) {
                throw new IllegalArgumentException("Image from key " + key + " is invalid");
            }
        }
    }

    /**
     * Copies name-to-path entries from an optional theme object into the given map. Empty paths
     * are skipped, but a non-empty path that does not exist aborts construction. An entry already
     * in the map under the same name is replaced.
     */
    private void loadImageSetPaths(String key, HashMap<String, String> path_map) {
        JSONObject iconKeys = theme.optJSONObject(key);
        if (iconKeys != null) {
            Iterator<String> pathKeys = iconKeys.keys();
            while (pathKeys.hasNext()) {
                String pathKey = pathKeys.next();
                // optString returns "" for a missing key, so such an entry falls into the skip
                // branch below.
                String path = iconKeys.optString(pathKey);
                if (!TextUtils.isEmpty(path)) {
                    if (bundle.fileExists(path)) {
                        path_map.put(pathKey, path);
                    } else {
                        throw new IllegalArgumentException("Image " + path + " from key " + key + " doesn't exist");
                    }
                }
            }
        }
    }

    /**
     * Parses an optional object of name-to-colour strings into the given map. Each value is parsed
     * once here, and the map then holds ints.
     */
    private void loadColourSetPaths(String key, HashMap<String, Integer> colour_map) {
        JSONObject iconKeys = theme.optJSONObject(key);
        if (iconKeys != null) {
            Iterator<String> colourKeys = iconKeys.keys();
            while (colourKeys.hasNext()) {
                String colourKey = colourKeys.next();
                String colourString = iconKeys.optString(colourKey);
                if (!TextUtils.isEmpty(colourString)) {
                    // The entry name, not the set name, is passed to ColourUtils as the label.
                    colour_map.put(colourKey, ColourUtils.colourFromString(colourKey, colourString));
                } else {
                    // Unlike empty image paths, which are skipped, an empty colour string aborts
                    // construction.
                    throw new IllegalArgumentException("Colour from key " + colourKey + " is empty");
                }
            }
        }
    }

    /**
     * Unlike loadImageSetPaths, the set itself is mandatory and every entry must pass
     * loadIconPath's checks. Results go only into drawablePaths.
     */
    private void loadIconSetPaths(String key) throws IllegalArgumentException {
        JSONObject theKeys = theme.optJSONObject(key);
        if (theKeys == null) {
            throw new IllegalArgumentException("Icon set " + key + " is missing");
        }

        Iterator<String> pathKeys = theKeys.keys();
        while (pathKeys.hasNext()) {
            String pathKey = pathKeys.next();
            // The entry name becomes the drawablePaths key. An entry named like a top-level image
            // key would replace that image's path, since both use the same map.
            loadIconPath(theKeys, pathKey);
        }
    }

    /**
     * Loads an app resource drawable through the application context with no theme, then tints it
     * with no separate disabled state.
     */
    public Drawable getTintedIcon(int drawableRes, int colour) {
        Resources r = App.getContext().getResources();
        Drawable drawable;
        drawable = ResourcesCompat.getDrawable(r, drawableRes, null);
        return getTintedDrawable(drawable, colour);
    }

    /**
     * Returns a tinted copy of the drawable, or null when it is null. With withDisabled true, the
     * tint depends on the enabled state.
     */
    public Drawable getTintedDrawable(Drawable drawable, int colour, boolean withDisabled) {
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource. wrap prepares it for DrawableCompat
            // tinting.
            Drawable clonedDrawable = DrawableCompat.wrap(drawable.mutate());
            if (withDisabled) {
                // Keeps the RGB channels and sets alpha to 128. For example, 0xFF3366CC gives
                // argb(128, 0x33, 0x66, 0xCC), which is 0x803366CC. The colour's own alpha is
                // ignored.
                int disabledColour = Color.argb(128, (colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF);
                // The state list is matched in order: an enabled view matches the first set, and
                // the empty set matches anything else. The empty set must stay last, or it would
                // shadow the enabled entry.
                DrawableCompat.setTintList(clonedDrawable, new ColorStateList(
                        new int[][]{
                                new int[]{ android.R.attr.state_enabled}, // enabled
                                new int[0] // disabled by default
                        },

                        new int[] {
                                colour,
                                disabledColour
                        }
                ));
            } else {
                DrawableCompat.setTint(clonedDrawable, colour);
            }
            // This is the wrapped drawable, not the argument, so callers must use the returned
            // object.
            return clonedDrawable;
        }

        return null;
    }

    /**
     * Plain tint with no disabled state.
     */
    public Drawable getTintedDrawable(Drawable drawable, int colour) {
        return getTintedDrawable(drawable, colour, false);
    }

    /**
     * Wraps text in a span that applies the given typeface to the whole string.
     */
    public static SpannableString styledStringWithFont(String text, Typeface typeface) {
        // Null text becomes an empty string, so callers never get a null result.
        SpannableString result = new SpannableString(text != null ? text : "");
        // The span covers every character. With SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at
        // either end is not styled.
        result.setSpan(new CustomTypefaceSpan(typeface), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Two-step lookup: the theme value is a font name, the fonts object maps that name to a
     * typeface name, and the bundle creates the Typeface. For example, a key holding "heading" is
     * looked up in fonts, and that entry's typeface name goes to createTypeface.
     */
    private Typeface font(JSONObject parent, String key) throws IllegalArgumentException {
        String fontKey = JSONUtils.string(parent, key);
        String typefaceName = JSONUtils.string(fonts, fontKey);
        Typeface typeface = bundle.createTypeface(typefaceName);
        if (typeface != null) {
            return typeface;
        } else {
            // A null typeface aborts construction. The message names the key, the font name and
            // the typeface name, so each step can be checked.
            throw new IllegalArgumentException("Font " + fontKey + " (typeface " + typefaceName + ") from key " + key + " is invalid");
        }
    }

    /**
     * Shorthand for keys in the top-level theme object.
     */
    private Typeface font(String key) throws IllegalArgumentException {
        return this.font(this.theme, key);
    }

    /**
     * Reads an optional numeric size, returning NaN when it is absent.
     */
    private float fontSize(String key) throws IllegalArgumentException {
        // optDouble with no default returns NaN for a missing or non-numeric value, which is the
        // marker the getters test for.
        double mult =this.theme.optDouble(key);
        if (!Double.isNaN(mult)) {
            // Converting through BigDecimal uses the double's decimal text, so a theme value of
            // 1.2 becomes the float nearest 1.2.
            return BigDecimal.valueOf(mult).floatValue();
        }
        return Float.NaN;
    }

    /**
     * Text styling parsed by fontStyle: alignment, a size multiplier, OpenType feature names and
     * text transforms. apply and transform must both be called to use every part.
     */
    public static class FontStyle {
        /**
         * Holds a Gravity value. 0 means no alignment was given, and apply then leaves the view's
         * gravity alone.
         */
        public int alignment;
        /**
         * Multiplier for a caller-supplied base size. 0 means no size was given.
         */
        public double size;
        public String[] features = {};
        public String[] transforms = {};

        /**
         * Sets gravity, font feature settings and text size on the view. default_size is the base
         * size in sp that the multiplier scales.
         */
        public void apply(TextView view, int default_size) {
            if (alignment != 0) {
                view.setGravity(alignment);
            }

            // Builds a comma-separated feature list. Only "smallcaps" is translated, to the
            // OpenType tag "smcp"; other names add nothing.
            StringBuilder fontFeatureSettings = new StringBuilder();
            for (String feature : features) {
                if (fontFeatureSettings.length() > 0)
                    fontFeatureSettings.append(", ");
                switch (feature) {
                    case "smallcaps":
                        fontFeatureSettings.append("smcp");
                        break;
                }
            }
            // Font feature settings are set only when something was built, so an empty list leaves
            // any existing settings on the view.
            if (fontFeatureSettings.length() > 0) {
                view.setFontFeatureSettings(fontFeatureSettings.toString());
            }

            // Resizes only when both the base and the multiplier are positive. For example, a base
            // of 14 and a size of 1.2 give 16.8, rounded to 17 sp. A style without size keeps the
            // view's size.
            if ((0 < default_size) && (0.0 < size)) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.round(default_size * size));
            }
        }

        /**
         * Rewrites the view's current text through the transforms. It does nothing when there are
         * no transforms.
         */
        public void transform(TextView view) {
            if (transforms.length > 0) {
                if (view.getText() != null) {
                    // setAllCaps(true) would uppercase the displayed text regardless of its
                    // content, so it is turned off first to let a lowercase transform show.
                    view.setAllCaps(false);
                    // toString() drops any spans on the current text, so calling this after
                    // setting spanned text, such as from styledStringWithFont, loses that styling.
                    view.setText(transform(view.getText().toString()));
                }
            }
        }

        /**
         * Applies transforms in array order, so the last case change wins. For example,
         * ["uppercase", "lowercase"] turns "Hi" into "hi". Null input returns null.
         */
        public String transform(String input) {
            String output = input;
            if (output != null) {
                // Unrecognised transform names are ignored. toUpperCase and toLowerCase use the
                // default locale.
                for (String transform : transforms) {
                    switch (transform) {
                        case "uppercase":
                            output = output.toUpperCase();
                            break;
                        case "lowercase":
                            output = output.toLowerCase();
                            break;
                    }
                }
            }
            return output;
        }
    }

    /**
     * Parses a font-style object under the key in the given parent, which is the theme, a
     * help-screen entry or a per-SKU set.
     */
    private FontStyle fontStyle(JSONObject theme, String key) throws IllegalArgumentException {
        JSONObject fontstyle = theme.optJSONObject(key);
        if (fontstyle == null) {
            throw new IllegalArgumentException("Font style " + key + " unexpectedly missing");
        }

        // JSONUtils.string supplies the alignment name that the switch below maps to a Gravity
        // constant.
        String alignment = JSONUtils.string(fontstyle, "alignment");
        double size = 0.0;
        // Without a size key, size stays 0.0. A size that is present but not a number reads as
        // -1.0 and is rejected by the range check below.
        if (fontstyle.has("size")) {
            size = fontstyle.optDouble("size", -1.0);
        }

        FontStyle result = new FontStyle();
        // An empty alignment leaves result.alignment at 0. Leading and trailing map to START and
        // END, so they follow the layout direction. Any other word throws.
        switch (alignment) {
            case "":
                break;
            case "leading":
                result.alignment = Gravity.START;
                break;
            case "trailing":
                result.alignment = Gravity.END;
                break;
            case "center":
                result.alignment = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                throw new IllegalArgumentException("Font style " + key + " unrecognized alignment " + alignment);
        }
        // Accepts 0 and above; 0 means no size. Negative values, including the -1.0 for a
        // non-numeric size, throw.
        if (0.0 <= size) {
            result.size = size;
        } else {
            throw new IllegalArgumentException("Font style " + key + " invalid size");
        }
        // Both arrays pass through JSONUtils.toStringArray with a message naming this style.
        result.features = JSONUtils.toStringArray(fontstyle.optJSONArray("features"), "Font style " + key + "invalid features");
        result.transforms = JSONUtils.toStringArray(fontstyle.optJSONArray("transforms"), "Font style " + key + "invalid transforms");
        return result;
    }

    /**
     * Reads one typeface per SKU from the set named by key, resolving each through the fonts table
     * like font() does.
     */
    private HashMap<String, Typeface> fontSet(String key) throws IllegalArgumentException {
        JSONObject fontSet = theme.optJSONObject(key);
        if (fontSet == null) {
            throw new IllegalArgumentException("Font set " + key + " unexpectedly missing");
        }

        // Starts with every active Google and Amazon child SKU from config. Each key found in the
        // set is removed, and whatever remains was not themed.
        HashSet<String> missing = new HashSet<>(config.activeGoogleSubscriptionSkus);
        missing.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, Typeface> result = new HashMap<>();
        Iterator<String> iter = fontSet.keys();
        while(iter.hasNext()) {
            String sku = iter.next();
            // Extra SKUs not in config are still added to the result, and removing them from
            // missing has no effect.
            missing.remove(sku);
            String fontKey = fontSet.optString(sku);
            String typefaceName = JSONUtils.string(fonts, fontKey);
            Typeface typeface = bundle.createTypeface(typefaceName);
            if (typeface != null) {
                result.put(sku, typeface);
            } else {
                // One unresolvable typeface aborts the whole set.
                throw new IllegalArgumentException("Font " + fontKey + " (typeface " + typefaceName + ") from key " + key + " is invalid");
            }
        }

        // For example, with config SKUs {a, b} and set keys {a, c}, the result holds a and c, but
        // b is left in missing and the constructor throws. When several are missing, HashSet
        // iteration picks which one is named.
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Font set " + key + " missing subscription " + missing.iterator().next());
        }

        return result;
    }

    /**
     * Same SKU coverage rule as fontSet, but each value must be a font-style object.
     */
    private HashMap<String, FontStyle> fontStyleSet(String key) throws IllegalArgumentException {
        JSONObject fontstyleSet = theme.optJSONObject(key);
        if (fontstyleSet == null) {
            throw new IllegalArgumentException("Fontstyle set " + key + " unexpectedly missing");
        }

        HashSet<String> missing = new HashSet<>(config.activeGoogleSubscriptionSkus);
        missing.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, FontStyle> result = new HashMap<>();
        Iterator<String> iter = fontstyleSet.keys();
        while(iter.hasNext()) {
            String sku = iter.next();
            missing.remove(sku);
            // fontStyle is given the set as its parent, so each SKU's value must be an object, or
            // fontStyle throws.
            result.put(sku, fontStyle(fontstyleSet, sku));
        }

        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Font style set " + key + " missing subscription " + missing.iterator().next());
        }

        return result;
    }

    /**
     * The key doubles as the label passed to ColourUtils, so messages from it name the theme key.
     */
    private int colour(JSONObject parent, String key) throws IllegalArgumentException {
        return ColourUtils.colourFromString(key, JSONUtils.string(parent, key));
    }

    private int colour(String key) throws IllegalArgumentException {
        return this.colour(this.theme, key);
    }

    /**
     * Same SKU coverage rule as fontSet, with each value parsed into a colour int.
     */
    private HashMap<String, Integer> colorSet(String key) throws IllegalArgumentException {
        JSONObject colorSet = theme.optJSONObject(key);
        if (colorSet == null) {
            throw new IllegalArgumentException("Colour set " + key + " unexpectedly missing");
        }

        HashSet<String> missing = new HashSet<>(config.activeGoogleSubscriptionSkus);
        missing.addAll(config.activeAmazonChildSubscriptionSkus);

        HashMap<String, Integer> result = new HashMap<>();
        Iterator<String> iter = colorSet.keys();
        while(iter.hasNext()) {
            String sku = iter.next();
            missing.remove(sku);
            // The SKU is used as the label when parsing, not the set name.
            result.put(sku, ColourUtils.colourFromString(sku, colorSet.optString(sku)));
        }

        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Colour set " + key + " missing subscription " + missing.iterator().next());
        }

        return result;
    }

    /**
     * Styling for one storefront, plus per-filter-group overrides. Filled by loadStorefront and
     * keyed by the storefront's name in the theme.
     */
    public static class Storefront {

        public int background_colour;
        public int toolbar_background_colour;
        public int toolbar_tint_colour;
        /**
         * Kept when the theme has no toolbar_divider_colour for this storefront, and inherited by
         * its filter groups.
         */
        public int toolbar_divider_colour = 0x010101;
        public String toolbar_logo_image;
        public Typeface filterpicker_font;
        public Typeface filterpicker_selected_font;
        /**
         * Filter groups keyed by their name in the theme's filtergroups object.
         */
        public final Map<String, FilterGroup> filtergroups = new HashMap<>();

        /**
         * Each group has its own required colours. Its toolbar values start as copies of the
         * storefront's and are replaced only by keys present in the group.
         */
        public static class FilterGroup {
            public int background_colour;
            public int font_colour;
            public int selected_font_colour;
            public int tint_colour;
            public int toolbar_background_colour;
            public int toolbar_tint_colour;
            public int toolbar_divider_colour;
            public String toolbar_logo_image;
        }
    }

    /**
     * Storefronts keyed by name. The map is empty when the theme has no storefront object.
     */
    public final Map<String, Storefront> storefront = new HashMap<>();

    /**
     * Reads the optional storefront object. Inside each entry, background_colour,
     * toolbar_background_colour, toolbar_tint_colour and both filter-picker fonts are read
     * unconditionally, while the divider, logo and filter groups are optional.
     */
    private void loadStorefront() throws IllegalArgumentException {
        JSONObject storefrontSet = theme.optJSONObject("storefront");
        // Cleared first, so entries are only those from the current theme.
        storefront.clear();
        if (storefrontSet != null) {
            Iterator<String> keys = storefrontSet.keys();
            while(keys.hasNext()) {
                String contentKey = keys.next();
                // This local variable hides the storefront field, which is why the result is
                // stored through this.storefront below.
                JSONObject storefront = storefrontSet.optJSONObject(contentKey);
                Storefront sf = new Storefront();
                sf.background_colour = colour(storefront, "background_colour");
                sf.toolbar_background_colour = colour(storefront, "toolbar_background_colour");
                sf.toolbar_tint_colour = colour(storefront, "toolbar_tint_colour");
                if (storefront.has("toolbar_divider_colour")) {
                    sf.toolbar_divider_colour = colour(storefront, "toolbar_divider_colour");
                }
                // optString gives "" when the logo is absent, so the field holds an empty string
                // rather than null.
                sf.toolbar_logo_image = storefront.optString("toolbar_logo_image");
                sf.filterpicker_font = font(storefront, "filterpicker_font");
                sf.filterpicker_selected_font = font(storefront, "filterpicker_selected_font");
                JSONObject filtergroupSet = storefront.optJSONObject("filtergroups");
                if (filtergroupSet != null) {
                    Iterator<String> filtergroupKeys = filtergroupSet.keys();
                    while (filtergroupKeys.hasNext()) {
                        String filtergroupKey = filtergroupKeys.next();
                        JSONObject filtergroup = filtergroupSet.optJSONObject(filtergroupKey);
                        Storefront.FilterGroup fg = new Storefront.FilterGroup();
                        fg.background_colour = colour(filtergroup, "background_colour");
                        fg.font_colour = colour(filtergroup, "font_colour");
                        fg.selected_font_colour = colour(filtergroup, "selected_font_colour");
                        fg.tint_colour = colour(filtergroup, "tint_colour");
                        // Inheritance happens at load time. For example, a storefront toolbar
                        // colour of blue with a group that omits toolbar_background_colour gives
                        // the group blue. A group that sets it keeps its own.
                        fg.toolbar_background_colour = sf.toolbar_background_colour;
                        if (filtergroup.has("toolbar_background_colour")) {
                            fg.toolbar_background_colour = colour(filtergroup, "toolbar_background_colour");
                        }
                        fg.toolbar_tint_colour = sf.toolbar_tint_colour;
                        if (filtergroup.has("toolbar_tint_colour")) {
                            fg.toolbar_tint_colour = colour(filtergroup, "toolbar_tint_colour");
                        }
                        fg.toolbar_divider_colour = sf.toolbar_divider_colour;
                        if (filtergroup.has("toolbar_divider_colour")) {
                            fg.toolbar_divider_colour = colour(filtergroup, "toolbar_divider_colour");
                        }
                        fg.toolbar_logo_image = sf.toolbar_logo_image;
                        if (filtergroup.has("toolbar_logo_image")) {
                            fg.toolbar_logo_image = filtergroup.optString("toolbar_logo_image");
                        }

                        sf.filtergroups.put(filtergroupKey, fg);
                    }
                }
                // Added only after all its filter groups are read, so a failure part-way through
                // leaves this storefront out.
                this.storefront.put(contentKey, sf);
            }
        }
    }

    /**
     * Reads every help-screen theme entry, then makes sure each help screen in config of type
     * help_screen has one. Unlike the storefront, the top-level object is required.
     */
    private void loadHelpScreenTheme() throws IllegalArgumentException {
        // Cleared first, so lookups see only entries from this theme.
        help_screen_theme.clear();
        JSONObject helpscreenSet = theme.optJSONObject("help_screen_theme");
        if (helpscreenSet == null) {
            throw new IllegalArgumentException("missing 'help_screen_theme' object in theme.json");
        }
        Iterator<String> keys = helpscreenSet.keys();
        while(keys.hasNext()) {
            String helpscreenKey = keys.next();
            // Every field of each entry is read unconditionally: any font that cannot be resolved
            // or font-style object that is missing throws.
            JSONObject helpscreen = helpscreenSet.optJSONObject(helpscreenKey);
            HelpScreenTheme hst = new HelpScreenTheme();
            hst.help_screen_backgroundColour = colour(helpscreen, "help_screen_backgroundColour");
            hst.help_screen_title_font_colour = colour(helpscreen, "help_screen_title_font_colour");
            hst.help_screen_title_font = font(helpscreen, "help_screen_title_font");
            hst.help_screen_title_fontstyle = fontStyle(helpscreen, "help_screen_title_fontstyle");
            hst.help_screen_body_font_colour = colour(helpscreen, "help_screen_body_font_colour");
            hst.help_screen_body_font = font(helpscreen, "help_screen_body_font");
            hst.help_screen_body_fontstyle = fontStyle(helpscreen, "help_screen_body_fontstyle");
            hst.help_screen_action_button_background_colour = colour(helpscreen, "help_screen_action_button_background_colour");
            hst.help_screen_action_button_border_colour = colour(helpscreen, "help_screen_action_button_border_colour");
            hst.help_screen_action_button_tint_colour = colour(helpscreen, "help_screen_action_button_tint_colour");
            hst.help_screen_action_button_font = font(helpscreen, "help_screen_action_button_font");
            hst.help_screen_next_button_background_colour = colour(helpscreen, "help_screen_next_button_background_colour");
            hst.help_screen_next_button_border_colour = colour(helpscreen, "help_screen_next_button_border_colour");
            hst.help_screen_next_button_tint_colour = colour(helpscreen, "help_screen_next_button_tint_colour");
            hst.help_screen_next_button_font = font(helpscreen, "help_screen_next_button_font");
            hst.help_screen_skip_button_background_colour = colour(helpscreen, "help_screen_skip_button_background_colour");
            hst.help_screen_skip_button_tint_colour = colour(helpscreen, "help_screen_skip_button_tint_colour");
            hst.help_screen_skip_button_font = font(helpscreen, "help_screen_skip_button_font");
            help_screen_theme.put(helpscreenKey,hst);
        }

        // Uses config.helpScreens, which must be populated before the theme is built.
        ArrayList<BoltConfig.HelpScreen> helpScreens = config.helpScreens;
        for (int index = 0; index<helpScreens.size(); index++) {
            BoltConfig.HelpScreen helpscreen = helpScreens.get(index);
            // Screens of other types need no theme entry, and theme entries with no matching
            // screen are kept without error.
            if (helpscreen.type == BoltConfig.HelpScreen.Type.help_screen &&
                    help_screen_theme.get(helpscreen.name) == null) {
                throw new IllegalArgumentException("missing help screen name key '" + helpscreen.name + "' in 'help_screen_theme' object");
            }
        }
    }

}
