/*
 * Applies the app's theme and localised wording to the audio player UI. Each creation callback
 * gets a newly built widget group: the full player, the mini-player, list rows, list headers, the
 * empty-queue message or an actions menu. It pushes colours, fonts, sizes, images and
 * accessibility descriptions from App.getTheme() onto those widgets. All styling goes through the
 * private helpers at the end, which call one another in layers: text first, then colour, font and
 * size, then a content description copied from the text when none is set. Other hooks supply
 * fallback artwork, dialog wording, the queue header subtitle, intents that open the player,
 * bitmap loading and link handling.
 */
package com.altero.pugpigbolt.audio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Size;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActions;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.MarkdownLinkParser;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Has no fields, so one instance can serve every screen. The theme and strings are looked up again
 * on each call, so a change in what App.getTheme() or the string tables return shows up the next
 * time a view is created.
 */
public class BoltAudioUIEventListener implements UIEventListener {

    /**
     * Every fragment getter is used without a null check, so the fragment must have built all
     * these views before this callback runs.
     */
    @Override
    public void onAudioPlayerCreated(@NonNull AudioPlayerFragment audioPlayerFragment) {
        // Fetched once and reused for every widget below, so the whole player is styled from one
        // theme object even if App.getTheme() would return another one later.
        final BoltTheme theme = App.getTheme();

        // container
        audioPlayerFragment.getAudioPlayerContainer().setBackgroundColor(theme.getAudioplayer_backgroundcolor());

        // header view separators
        audioPlayerFragment.getTopHeaderSeparator().setBackgroundColor(theme.getAudioplayer_headerview_separatortop_backgroundcolor());

        // The top and bottom separators take separate theme colours, so they can differ.
        audioPlayerFragment.getBottomHeaderSeparator().setBackgroundColor(theme.getAudioplayer_headerview_separatorbottom_backgroundcolor());

        // header text views
        themeTextView(audioPlayerFragment.getNowPlayingHeading(),
                StringUtils.getNamedLocalisableString("audioplayer_now_playing_title"),
                theme.getAudioplayer_headerview_nowplaying_title_textcolor(),
                theme.getAudioplayer_headerview_nowplaying_title_font(),
                theme.audioplayer_headerview_nowplaying_title_fontstyle,
                12);
        // The track title and subtitle get no text here. The last themeTextView helper therefore
        // copies whatever text the layout holds into the content description, but only if the view
        // has none yet.
        themeTextView(audioPlayerFragment.getNowPlayingTitle(),
                theme.getAudioplayer_headerview_nowplaying_track_title_textcolor(),
                theme.getAudioplayer_headerview_nowplaying_track_title_font(),
                theme.getAudioplayer_headerview_nowplaying_track_title_fontsize());
        // Uses the subtitle colour, font and size so it is visually secondary to the title above.
        themeTextView(audioPlayerFragment.getNowPlayingSubtitle(),
                theme.getAudioplayer_headerview_nowplaying_track_subtitle_textcolor(),
                theme.getAudioplayer_headerview_nowplaying_track_subtitle_font(),
                theme.getAudioplayer_headerview_nowplaying_track_subtitle_fontsize());

        // empty message
        themeTextView(audioPlayerFragment.getNowPlayingEmptyMessage(),
                StringUtils.getNamedLocalisableString("audioplayer_now_playing_nothing"),
                theme.getAudioplayer_headerview_nowplaying_track_title_textcolor(),
                theme.getAudioplayer_headerview_nowplaying_track_title_font(),
                theme.getAudioplayer_headerview_nowplaying_track_title_fontsize());

        // This MaterialButton overload reuses the button text as its content description and sizes
        // the button's icon from the font size.
        themeMaterialButton(audioPlayerFragment.getNowPlayingUserUrl(),
                StringUtils.getNamedLocalisableString("audioplayer_now_playing_track_url_button"),
                theme.getAudioplayer_headerview_nowplaying_track_url_textcolor(),
                theme.getAudioplayer_headerview_nowplaying_track_url_font(),
                theme.getAudioplayer_headerview_nowplaying_track_url_fontsize());

        // header image
        themeImageView(audioPlayerFragment.getNowPlayingImage(),
                StringUtils.getNamedLocalisableString("audioplayer_description_now_playing_image"));

        // tracklist background
        audioPlayerFragment.getAudioItemList().setBackgroundColor(theme.getAudioplayer_tracklist_backgroundcolor());

        // control container
        audioPlayerFragment.getControlsContainer().setBackgroundColor(theme.getAudioplayer_control_backgroundcolor());

        // seek bar
        SeekBar seekBar = audioPlayerFragment.getSeekBar();
        // A seek bar has no visible label, so this description is the only thing accessibility
        // services can announce for it.
        seekBar.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_control_slider"));
        // A ColorStateList built with valueOf has a single colour, so the progress tint stays the
        // same in every state, including pressed and disabled.
        seekBar.setProgressTintList(ColorStateList.valueOf(theme.getAudioplayer_control_slider_tintcolor()));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(theme.getAudioplayer_control_slider_tintcolor()));
        // The thumb is a Drawable, not a tint list, so it is coloured with a filter. SRC_ATOP
        // keeps the thumb's own alpha and paints the theme colour over its opaque pixels, which
        // preserves the shape.
        seekBar.getThumb().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.getAudioplayer_control_slider_thumbtintcolor(), BlendModeCompat.SRC_ATOP));
        
        // time elapsed - track length
        themeTextView(audioPlayerFragment.getTimeElapsed(),
                StringUtils.getNamedLocalisableString("audioplayer_description_time_elapsed"),
                theme.getAudioplayer_control_timeelapsed_textcolor(),
                theme.getAudioplayer_control_timeelapsed_font(),
                theme.getAudioplayer_control_timeelapsed_fontsize());
        // Styled the same way as time elapsed, but with its own colour, font and size, so the two
        // ends of the slider can look different.
        themeTextView(audioPlayerFragment.getTrackLength(),
                StringUtils.getNamedLocalisableString("audioplayer_description_track_length"),
                theme.getAudioplayer_control_tracklength_textcolor(),
                theme.getAudioplayer_control_tracklength_font(),
                theme.getAudioplayer_control_tracklength_fontsize());

        // playback speed
        themeMaterialButton(audioPlayerFragment.getPlaybackRateButton(),
                theme.getAudioplayer_control_playbackrate_textcolor(),
                theme.getAudioplayer_control_playbackrate_font(),
                theme.getAudioplayer_control_playbackrate_fontsize(),
                ColorStateList.valueOf(theme.getAudioplayer_control_playbackrate_outlinecolor()));

        // download icon
        themeImageButton(audioPlayerFragment.getDownloadButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_download"),
                theme.getAudioplayer_control_downloadbutton_image(),
                theme.getAudioplayer_control_downloadbutton_tintcolor());

        // downloading icon
        themeImageView(audioPlayerFragment.getDownloadingIndicator(),
                null,
                null,
                theme.getAudioplayer_control_downloadbutton_tintcolor());

        // downloaded icon
        themeImageView(audioPlayerFragment.getDownloadedIndicator(),
                null,
                theme.getAudioplayer_control_check_image(),
                theme.getAudioplayer_control_check_tintcolor());

        // previous track
        themeImageButton(audioPlayerFragment.getPreviousTrackButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_previous"),
                theme.getAudioplayer_control_previoustrack_image(),
                theme.getAudioplayer_control_previoustrack_tintcolor());

        // skip behind
        themeImageButton(audioPlayerFragment.getSkipBehindButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_skip_behind"),
                theme.getAudioplayer_control_skipbehindbutton_image(),
                theme.getAudioplayer_control_skipbehindbutton_tintcolor());

        // play
        themeImageButton(audioPlayerFragment.getPlayButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_play"),
                theme.getAudioplayer_control_playbutton_image(),
                theme.getAudioplayer_control_playbutton_tintcolor());

        // pause
        themeImageButton(audioPlayerFragment.getPauseButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_pause"),
                theme.getAudioplayer_control_pausebutton_image(),
                theme.getAudioplayer_control_pausebutton_tintcolor());

        // skip ahead
        themeImageButton(audioPlayerFragment.getSkipAheadButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_skip_ahead"),
                theme.getAudioplayer_control_skipaheadbutton_image(),
                theme.getAudioplayer_control_skipaheadbutton_tintcolor());

        // next track
        themeImageButton(audioPlayerFragment.getNextTrackButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_next"),
                theme.getAudioplayer_control_nexttrackbutton_image(),
                theme.getAudioplayer_control_nexttrackbutton_tintcolor());

        // share
        themeImageButton(audioPlayerFragment.getShareButton(),
                StringUtils.getNamedLocalisableString("audioplayer_description_control_share"),
                theme.getAudioplayer_control_sharebutton_image(),
                theme.getAudioplayer_control_sharebutton_tintcolor());

        // buffering spinner
        ProgressBar progressBar = audioPlayerFragment.getBufferingSpinner();
        // An indeterminate spinner shows no value, so this description is its only accessible
        // meaning.
        progressBar.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_control_loading_spinner"));
        // Reuses the play button's tint so the spinner matches that control's colour. SRC_IN
        // replaces the drawable's colours while keeping its alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.getAudioplayer_control_playbutton_tintcolor(), BlendModeCompat.SRC_IN));
    }

    /**
     * The Nullable annotation means the theme may supply no default artwork, and the caller must
     * cope with a null image.
     */
    @Nullable
    @Override
    public Drawable getFallbackNowPlayingImage() {
        return App.getTheme().getAudioplayer_headerview_nowplaying_default_image();
    }

    /**
     * Styles the compact player. Each widget is dereferenced directly, so the fragment must have
     * created its views first.
     */
    @Override
    public void onMiniAudioPlayerCreated(@NonNull MiniAudioPlayerFragment miniAudioPlayerFragment) {
        final BoltTheme theme = App.getTheme();

        // container
        miniAudioPlayerFragment.getMiniPlayerView().setBackgroundColor(theme.getMiniplayer_backgroundColor());

        // progress
        final ProgressBar progressBar = miniAudioPlayerFragment.getProgressBar();
        // The tint colours the filled part of the bar.
        progressBar.setProgressTintList(ColorStateList.valueOf(theme.getMiniplayer_progress_indicator_color()));
        // setBackgroundColor paints the whole view behind the bar, which acts as the unfilled
        // track colour.
        progressBar.setBackgroundColor(theme.getMiniplayer_progress_indicator_backgroundcolor());

        // title
        themeTextView(miniAudioPlayerFragment.getTitle(),
                theme.getMiniplayer_track_title_textColor(),
                theme.getMiniplayer_track_title_font(),
                16);

        // controls
        int iconColor = theme.getMiniplayer_iconColor();

        // The mini-player buttons pass a null content description, which replaces any description
        // set in the layout. All three share one icon colour, and a null theme icon leaves the
        // layout's drawable in place.
        themeImageButton(miniAudioPlayerFragment.getPlayButton(),
                null,
                theme.getMiniplayer_play_icon(),
                iconColor);

        // The pause button uses the same icon colour as play, so swapping between them does not
        // change the colour.
        themeImageButton(miniAudioPlayerFragment.getPauseButton(),
                null,
                theme.getMiniplayer_pause_icon(),
                iconColor);

        // Only the skip-behind control is themed here. The shown code themes no skip-ahead button
        // for the mini-player.
        themeImageButton(miniAudioPlayerFragment.getSkipBehindButton(),
                null,
                theme.getMiniplayer_skipbehind_icon(),
                iconColor);
    }

    /**
     * Fallback artwork for the mini-player. It may be null, like the full player's fallback.
     */
    @Nullable
    @Override
    public Drawable getFallbackNowPlayingMiniImage() {
        // Read from the theme on each call, so a changed theme is picked up on the next lookup.
        return App.getTheme().getMiniplayer_default_image();
    }

    /**
     * History rows get only the shared row styling plus a description that marks them as history
     * entries.
     */
    @Override
    public void onHistoryAudioCreated(@NonNull AudioViewHolder audioViewHolder) {
        // Shared styling runs first. It sets no row-level description, so the line below cannot be
        // overwritten by it.
        themeAudioViewHolder(audioViewHolder);

        // content description
        audioViewHolder.itemView.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_history"));
    }

    /**
     * Queued rows add download, downloading and drag-handle icons on top of the shared styling
     * that history rows also get.
     */
    @Override
    public void onQueuedAudioCreated(@NonNull AudioViewHolder audioViewHolder) {
        // Runs before the row-specific icons, so the shared part is identical for queued and
        // history rows.
        themeAudioViewHolder(audioViewHolder);

        // Fetched after the shared helper, which reads its own copy of the theme.
        final BoltTheme theme = App.getTheme();

        // content description
        audioViewHolder.itemView.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_up_next"));

        // download icon
        themeImageView(audioViewHolder.getDownload(),
                StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_download_icon"),
                theme.getAudioplayer_tracklist_cell_downloadbutton_image(),
                theme.getAudioplayer_tracklist_cell_downloadbutton_tintcolor());

        // downloading icon
        themeImageView(audioViewHolder.getDownloading(),
                StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_downloading_icon"),
                null,
                theme.getAudioplayer_tracklist_cell_downloadbutton_tintcolor());

        // drag handle
        themeImageView(audioViewHolder.getHandle(),
                audioViewHolder.getHandle().getContentDescription(),                                    // keep the view's existing value
                theme.getAudioplayer_tracklist_cell_dragbutton_image(),
                theme.getAudioplayer_tracklist_cell_dragbutton_tintcolor());
    }

    /**
     * Shared styling for queued and history rows: background, text styles, separator colour and
     * image description.
     */
    private void themeAudioViewHolder(AudioViewHolder audioViewHolder) {
        // Each call reads the theme again instead of receiving it from the caller.
        final BoltTheme theme = App.getTheme();

        // background color
        audioViewHolder.getContainer().setBackgroundColor(theme.getAudioplayer_tracklist_cell_backgroundcolor());

        // track title
        themeTextView(audioViewHolder.getTitle(),
                theme.getAudioplayer_tracklist_cell_title_textcolor(),
                theme.getAudioplayer_tracklist_cell_title_font(),
                theme.getAudioplayer_tracklist_cell_title_fontsize());

        // track subtitle
        themeTextView(audioViewHolder.getSubtitle(),
                theme.getAudioplayer_tracklist_cell_subtitle_textcolor(),
                theme.getAudioplayer_tracklist_cell_subtitle_font(),
                theme.getAudioplayer_tracklist_cell_subtitle_fontsize());

        // separator
        audioViewHolder.getSeparator().setTextColor(theme.getAudioplayer_tracklist_cell_separatorcolor());

        // duration
        themeTextView(audioViewHolder.getDuration(),
                theme.getAudioplayer_tracklist_cell_subtitle_textcolor(),
                theme.getAudioplayer_tracklist_cell_subtitle_font(),
                theme.getAudioplayer_tracklist_cell_subtitle_fontsize());

        // image view
        themeImageView(audioViewHolder.getImage(),
                StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_image"));
    }

    /**
     * Styles the "up next" header. Its subtitle text comes later from getQueuedHeaderSubtitle, so
     * only its look is set here.
     */
    @Override
    public void onQueueHeaderCreated(@NonNull QueueHeaderViewHolder queueHeaderViewHolder) {
        // A single theme is used for the header's background, separator, texts, clear button and
        // icons.
        final BoltTheme theme = App.getTheme();

        // content description
        queueHeaderViewHolder.itemView.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_header_up_next"));

        // root
        queueHeaderViewHolder.getRoot().setBackgroundColor(theme.getAudioplayer_tracklist_header_backgroundcolor());

        // separator
        queueHeaderViewHolder.getSeparator().setBackgroundColor(theme.getAudioplayer_headerview_separatorcolor());

        // title
        themeTextView(queueHeaderViewHolder.getTitle(),
                StringUtils.getNamedLocalisableString("audioplayer_header_title_up_next"),
                theme.getAudioplayer_tracklist_header_title_textcolor(),
                theme.getAudioplayer_tracklist_header_title_font(),
                theme.audioplayer_tracklist_header_title_fontstyle,
                12);

        // subtitle
        themeTextView(queueHeaderViewHolder.getSubtitle(),
                theme.getAudioplayer_tracklist_header_subtitle_textcolor(),
                theme.getAudioplayer_tracklist_header_subtitle_font(),
                theme.getAudioplayer_tracklist_header_subtitle_fontsize());

        // clear queue button
        themeButton(queueHeaderViewHolder.getClearButton(),
                StringUtils.getNamedLocalisableString("audioplayer_clear_all_label"),
                StringUtils.getNamedLocalisableString("audioplayer_description_clear_all_button"),
                theme.getAudioplayer_headerview_controls_clearallbutton_textcolor(),
                theme.getAudioplayer_headerview_controls_clearallbutton_font(),
                theme.getAudioplayer_headerview_controls_clearallbutton_fontsize());

        // download icon
        themeImageView(queueHeaderViewHolder.getDownloadIcon(),
                StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_header_downloadbutton"),
                theme.getAudioplayer_tracklist_header_downloadbutton_image(),
                theme.getAudioplayer_tracklist_header_downloadbutton_tintcolor());

        // check icon
        themeImageView(queueHeaderViewHolder.getCheckIcon(),
                StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_header_downloadbutton_on"),
                theme.getAudioplayer_tracklist_header_downloadbutton_onimage(),
                theme.getAudioplayer_tracklist_header_downloadbutton_ontintcolor());
    }

    /**
     * The history header has only a background, a separator and a title. It has no subtitle,
     * buttons or icons, unlike the queue header.
     */
    @Override
    public void onHistoryHeaderCreated(@NonNull HistoryHeaderViewHolder holder) {
        // Uses the same header background and title style as the queue header, so both sections
        // look alike.
        final BoltTheme theme = App.getTheme();

        // content description
        holder.itemView.setContentDescription(StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_header_history"));

        // header container
        holder.getContainer().setBackgroundColor(theme.getAudioplayer_tracklist_header_backgroundcolor());

        // separator
        holder.getSeparator().setBackgroundColor(theme.getAudioplayer_headerview_separatorcolor());

        // title
        themeTextView(holder.getTitle(),
                StringUtils.getNamedLocalisableString("audioplayer_header_title_history"),
                theme.getAudioplayer_tracklist_header_title_textcolor(),
                theme.getAudioplayer_tracklist_header_title_font(),
                theme.audioplayer_tracklist_header_title_fontstyle,
                12);
    }

    /**
     * Fallback artwork for list rows. It may be null when the theme has no default image.
     */
    @Nullable
    @Override
    public Drawable getFallbackAudioViewHolderImage() {
        // Like the other fallbacks, this is resolved from the current theme on every call.
        return App.getTheme().getAudioplayer_tracklist_cell_default_image();
    }

    /**
     * Builds the header subtitle from the track count and a length string the caller has already
     * formatted.
     */
    @Override
    public String getQueuedHeaderSubtitle(int numTracks, String lengthStr) {
        // An empty queue, or any count below one, gives an empty subtitle, so no count or length
        // is shown.
        if (numTracks < 1) {
            // An empty string, not null, so callers can set it as text directly.
            return "";
        }

        // Appends the quantity string that R.plurals.plural_rule yields for numTracks to the key
        // prefix, so the language's plural rules choose which named string is used. For example,
        // if it yields "other", the key becomes audioplayer_number_of_tracks_other.
        String numberLocalisedKey = String.format("audioplayer_number_of_tracks_%s",
                StringUtils.getLocalisableQuantityString(R.plurals.plural_rule, numTracks));
        // The chosen string is a format pattern that receives the count. For example, a pattern
        // such as "%d tracks" with 3 gives "3 tracks".
        String numberStr = String.format(StringUtils.getNamedLocalisableString(numberLocalisedKey), numTracks);
        // The up-next pattern takes the count text first and the length text second. For example,
        // "%s, %s" with "3 tracks" and "12:40" gives "3 tracks, 12:40".
        return String.format(StringUtils.getNamedLocalisableString("audioplayer_header_subtitle_up_next"),
                numberStr, lengthStr);
    }

    /**
     * The empty-queue message can contain markdown links. Each tapped link is sent to handleUrl
     * with the row view's context.
     */
    @Override
    public void onEmptyQueueCreated(@NonNull AudioItemAdapter.EmptyQueueHolder emptyQueueHolder) {
        // The theme is read once for the message's colour, font and size.
        final BoltTheme theme = App.getTheme();

        // This overload sets the text and then LinkMovementMethod. Without the movement method,
        // links in the spanned text would not respond to taps.
        themeTextView(emptyQueueHolder.getMessage(),
                MarkdownLinkParser.spannedStringFromMarkdownString(
                        StringUtils.getNamedLocalisableString("audioplayer_no_tracks_up_next_title"),
                        url -> handleUrl(emptyQueueHolder.itemView.getContext(), url)),
                LinkMovementMethod.getInstance(),
                theme.getAudioplayer_tracklist_notracks_title_textcolor(),
                theme.getAudioplayer_tracklist_notracks_title_font(),
                theme.getAudioplayer_tracklist_notracks_title_fontsize());
    }

    /**
     * Runs when the playback speed changes, so the button's spoken description follows the current
     * rate.
     */
    @Override
    public void onPlaybackRateUpdated(MaterialButton button, float rate) {
        // The rate is a format argument of the string resource. For example, with a pattern such
        // as "Playback speed %.1fx", a rate of 1.5 gives "Playback speed 1.5x".
        button.setContentDescription(StringUtils.getLocalisableString(R.string.audioplayer_description_control_playback_rate, rate));
    }

    /**
     * The popup window gets only the styling it shares with the bottom sheet.
     */
    @Override
    public void onActionsPopupCreated(AudioActionsPopupWindow audioActionsPopup) {
        // Passed as AudioActions, the type both menus are accepted as.
        onPopupActionCreated(audioActionsPopup);
    }

    /**
     * The bottom sheet gets the shared menu styling first, then a header and two extra buttons
     * that the popup does not have.
     */
    @Override
    public void onActionsBottomSheetCreated(AudioActionsBottomSheet audioActionsBottomSheet) {
        // Runs first, so the content view background and shared buttons are set before the
        // sheet-only parts.
        onPopupActionCreated(audioActionsBottomSheet);

        // Read again here because onPopupActionCreated keeps its values local.
        final BoltTheme theme = App.getTheme();
        // Background, text colour and font are shared by both extra buttons, matching the shared
        // menu buttons.
        final int backgroundColor = theme.getAudioplayer_actions_button_backgroundcolor();
        // Also used as the icon tint inside themeMaterialButton.
        final int textColor = theme.getAudioplayer_actions_button_textcolor();
        // The font only; these buttons get no explicit text size.
        final Typeface font = theme.getAudioplayer_actions_button_font();

        // header
        themeTextView(audioActionsBottomSheet.getHeaderTitle(),
                theme.getAudioplayer_actions_header_title_textcolor(),
                theme.getAudioplayer_actions_header_title_font(),
                theme.getAudioplayer_actions_header_title_fontsize());
        // The header subtitle has its own colour, font and size, separate from the title.
        themeTextView(audioActionsBottomSheet.getHeaderSubtitle(),
                theme.getAudioplayer_actions_header_subtitle_textcolor(),
                theme.getAudioplayer_actions_header_subtitle_font(),
                theme.getAudioplayer_actions_header_subtitle_fontsize());
        // The duration line is styled independently from the subtitle.
        themeTextView(audioActionsBottomSheet.getHeaderDuration(),
                theme.getAudioplayer_actions_header_duration_textcolor(),
                theme.getAudioplayer_actions_header_duration_font(),
                theme.getAudioplayer_actions_header_duration_fontsize());

        // The theme may provide no header icon.
        final Drawable icon = theme.getAudioplayer_actions_header_icon();
        // A null icon leaves whatever image the sheet already shows.
        if (icon != null) {
            // Replaces the header image only when the theme has one.
            audioActionsBottomSheet.getHeaderIcon().setImageDrawable(icon);
        }

        // buttons
        themeMaterialButton(audioActionsBottomSheet.getShareButton(),
                StringUtils.getNamedLocalisableString("audioplayer_share_url"),
                theme.getAudioplayer_actions_shareurl_icon(),
                textColor,
                backgroundColor,
                font);
        // Styled like the share button, with its own label and icon.
        themeMaterialButton(audioActionsBottomSheet.getUrlButton(),
                StringUtils.getNamedLocalisableString("audioplayer_go_to_parent"),
                theme.getAudioplayer_actions_gotoparent_icon(),
                textColor,
                backgroundColor,
                font);
    }

    /**
     * Shared styling for both action menus: the content view background and the play now, play
     * next, add to queue and go to queue buttons.
     */
    public void onPopupActionCreated(AudioActions audioActions) {
        // A fresh theme lookup, independent of any caller's copy.
        final BoltTheme theme = App.getTheme();

        // view background
        audioActions.getContentView().setBackgroundColor(theme.getAudioplayer_actions_backgroundcolor());

        // The same background, text colour and font go to every button below, so the menu has one
        // consistent button look.
        final int backgroundColor = theme.getAudioplayer_actions_button_backgroundcolor();
        // Also tints each button icon, through the third themeMaterialButton overload.
        final int textColor = theme.getAudioplayer_actions_button_textcolor();
        // No text size is set for menu buttons, so the layout's size stays.
        final Typeface font = theme.getAudioplayer_actions_button_font();

        // play now button
        themeMaterialButton(audioActions.getPlayNowButton(),
                StringUtils.getNamedLocalisableString("audioplayer_play_article_now"),
                theme.getAudioplayer_actions_playnow_icon(),
                textColor,
                backgroundColor,
                font);

        // play next button
        themeMaterialButton(audioActions.getPlayNextButton(),
                StringUtils.getNamedLocalisableString("audioplayer_play_article_next"),
                theme.getAudioplayer_actions_playnext_icon(),
                textColor,
                backgroundColor,
                font);

        // add to queue button
        themeMaterialButton(audioActions.getAddToQueueButton(),
                StringUtils.getNamedLocalisableString("audioplayer_add_article_to_queue"),
                theme.getAudioplayer_actions_addtoqueue_icon(),
                textColor,
                backgroundColor,
                font);
        themeMaterialButton(audioActions.getAddToQueueButton(),
                StringUtils.getNamedLocalisableString("audioplayer_add_article_to_queue"),
                theme.getAudioplayer_actions_addtoqueue_icon(),
                textColor,
                backgroundColor,
                font);

        // go to queue button
        themeMaterialButton(audioActions.getGoToQueueButton(),
                StringUtils.getNamedLocalisableString("audioplayer_go_to_queue"),
                theme.getAudioplayer_actions_gotoqueue_icon(),
                textColor,
                backgroundColor,
                font);
    }

    /**
     * Opens the full player with an explicit intent that carries no extras, started from whatever
     * context the caller passes.
     */
    @Override
    public void onOpenAudioPlayer(@NonNull Context context) {
        // Launched directly, with no intent flags set.
        context.startActivity(new Intent(context, AudioPlayerActivity.class));
    }

    /**
     * The notification's tap action, which opens the player activity.
     */
    @Override
    public PendingIntent getAudioNotificationPendingIntent() {
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent and
        // creates a new one, so older copies stop working. FLAG_IMMUTABLE stops receivers from
        // changing the intent and is required on newer Android versions. The application context
        // is used because no activity is passed in.
        return PendingIntent.getActivity(
                App.getContext(),
                0,
                new Intent(App.getContext(), AudioPlayerActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Wording for the confirmation shown before clearing the queue.
     */
    @Override
    public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText() {
        // Each method looks up its string when it is called, not when this object is created.
        return new AudioPlayerFragment.AlertDialogText() {
            // The message uses the alert title string as its body.
            @Override
            public String message() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_clear_all_alert_title");
            }

            // Confirm label.
            @Override
            public String positive() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_clear_all_alert_confirm");
            }

            // Cancel label.
            @Override
            public String negative() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_clear_all_alert_cancel");
            }
        };
    }

    /**
     * Wording for the dialog shown when a track is chosen from the list.
     */
    @Override
    public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText() {
        // Like the clear-all dialog text, each string is looked up when its method is called.
        return new AudioPlayerFragment.AlertDialogText() {
            // The question shown to the user.
            @Override
            public String message() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_alert_message");
            }

            // Positive button: keep the queue.
            @Override
            public String positive() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_alert_keep_queue");
            }

            // Negative button: clear the queue.
            @Override
            public String negative() {
                // Looked up by name on every call.
                return StringUtils.getNamedLocalisableString("audioplayer_description_tracklist_cell_alert_clear_queue");
            }
        };
    }

    /**
     * Loading goes through the active bundle's drawable lookup. The completion receives a bitmap,
     * or null when no drawable comes back.
     */
    @Override
    public void retrieveBitmapFromUri(@NonNull String uri,
                                      @Nullable Size sizeToFill,
                                      @NonNull RunnableWith<Bitmap> completion) {
        // sizeToFill may be null and is passed on unchanged.
        BoltBundle.activeBundle.getBitmapDrawable(uri, sizeToFill, bitmapDrawable -> {
            // A null drawable is turned into a null bitmap instead of being dereferenced, so the
            // completion must accept null.
            completion.run(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
        });
    }

    /**
     * Every link from the audio UI, including links in the empty-queue message, is handled here.
     */
    @Override
    public void handleUrl(@NonNull Context context,
                          @NonNull String url) {
        // The string is parsed into a Uri and passed to the app's deep-link handler with the flag
        // false.
        App.handleDeepLink(context, Uri.parse(url), false);
    }

    // region Themability

    private void themeButton(Button button,
                             String text,
                             String contentDescription,
                             int textColor,
                             Typeface font,
                             float textSize) {
        // The text is set explicitly. The content description comes from a separate argument and
        // can differ from the text.
        button.setText(text);
        // This lets the visible label and the spoken label differ, as the clear-all button does.
        button.setContentDescription(contentDescription);
        // Applies the text colour.
        button.setTextColor(textColor);
        // Applies the font.
        button.setTypeface(font);
        // COMPLEX_UNIT_SP is also the unit of the one-argument setTextSize used by the other
        // helpers, so sizes agree across them.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize); // sp
    }

    /**
     * The content description is always set, so null clears it. The image is replaced only when
     * one is given, and the tint is always applied.
     */
    private void themeImageButton(ImageButton button,
                                  String contentDescription,
                                  Drawable image,
                                  int tintColor) {
        // content description
        button.setContentDescription(contentDescription);

        // image
        if (image != null) {
            // A null image leaves the layout's drawable in place.
            button.setImageDrawable(image);
        }

        // tint
        button.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * For labelled buttons whose icon is sized from the font size.
     */
    private void themeMaterialButton(MaterialButton button,
                                     String text,
                                     int textColor,
                                     Typeface font,
                                     float textSize) {
        // The text is set before everything else.
        button.setText(text);
        // The visible text doubles as the content description.
        button.setContentDescription(text);
        // Applies the text colour.
        button.setTextColor(textColor);
        // Applies the font.
        button.setTypeface(font);
        // The one-argument setTextSize uses sp.
        button.setTextSize(textSize);
        // The size is cast to int, which truncates, before conversion through Display.dpToPixels.
        // For example, a size of 14.7 gives the same icon size as 14.
        button.setIconSize(Display.dpToPixels((int)textSize));
        // The icon uses the text colour, so the icon and label match.
        button.setIconTint(ColorStateList.valueOf(textColor));
    }

    /**
     * For a button whose text is left alone. Only colour, font, size and outline colour change.
     */
    private void themeMaterialButton(MaterialButton button,
                                     int textColor,
                                     Typeface font,
                                     float textSize,
                                     ColorStateList strokeColor) {
        // Applies the text colour.
        button.setTextColor(textColor);
        // Applies the font.
        button.setTypeface(font);
        // The one-argument setTextSize uses sp.
        button.setTextSize(textSize);
        // The outline colour comes from a single-colour ColorStateList, so it is the same in every
        // state.
        button.setStrokeColor(strokeColor);
    }

    /**
     * For action-menu buttons: label, optional icon, colours and font, with no text size.
     */
    private void themeMaterialButton(MaterialButton button,
                                     String text,
                                     Drawable icon,
                                     int textColor,
                                     int backgroundColor,
                                     Typeface font) {
        // The label is set first.
        button.setText(text);
        // The label doubles as the content description.
        button.setContentDescription(text);
        // With a null icon, the button keeps its existing icon and icon tint.
        if (icon != null) {
            // The tint is set before the icon so the new icon is drawn in the text colour.
            button.setIconTint(ColorStateList.valueOf(textColor));
            // Sets the icon after its tint.
            button.setIcon(icon);
        }
        // The label colour matches the icon tint set above.
        button.setTextColor(textColor);
        // The background tint list colours the button's fill.
        button.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        // The font only; the text size is unchanged.
        button.setTypeface(font);
    }

    /**
     * Sets the description and image through the overloads below, then always applies a SRC_ATOP
     * tint, even when no image was given.
     */
    private void themeImageView(ImageView imageView,
                                CharSequence contentDescription,
                                Drawable image,
                                int tintColor) {
        // content description and image
        themeImageView(imageView, contentDescription, image);

        // tint
        imageView.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP));
    }

    /**
     * Sets the description, then replaces the image only when one is given.
     */
    private void themeImageView(ImageView imageView,
                                CharSequence contentDescription,
                                Drawable image) {
        // content description
        themeImageView(imageView, contentDescription);

        // image
        if (image != null) {
            // A null image leaves the current drawable in place.
            imageView.setImageDrawable(image);
        }
    }

    /**
     * Always sets the description, so null clears it. The drag handle passes its own current
     * description to keep it.
     */
    private void themeImageView(ImageView imageView,
                                CharSequence contentDescription) {
        // content description
        imageView.setContentDescription(contentDescription);
    }

    /**
     * Adds a movement method on top of the plain text styling.
     */
    private void themeTextView(TextView textView,
                               CharSequence text,
                               MovementMethod movementMethod,
                               int textColor,
                               Typeface font,
                               float textSize) {
        // Sets the text and style first.
        themeTextView(textView, text, textColor, font, textSize);
        // Set after the text. LinkMovementMethod lets link spans in that text respond to taps.
        textView.setMovementMethod(movementMethod);
    }

    /**
     * For headings that use a theme font style.
     */
    private void themeTextView(TextView textView,
                               String text,
                               int textColor,
                               Typeface font,
                               BoltTheme.FontStyle fontStyle,
                               int fontSize) {
        // The text is transformed by the style before it is shown, so the displayed text and the
        // copied description both use the transformed form.
        final CharSequence transformedText = fontStyle.transform(text);
        // The int font size becomes the float size for the base styling.
        themeTextView(textView, transformedText, textColor, font, fontSize);
        // Runs last, so anything the style sets on the view overrides the colour, font and size
        // just applied.
        fontStyle.apply(textView, fontSize);
    }

    /**
     * Sets the text first, then the style.
     */
    private void themeTextView(TextView textView,
                               CharSequence text,
                               int textColor,
                               Typeface font,
                               float textSize) {
        // Set before styling so the fallback description in the next helper copies this new text,
        // not the layout's.
        textView.setText(text);
        // Applies colour, font, size and the description fallback.
        themeTextView(textView, textColor, font, textSize);
    }

    /**
     * Base helper that every text overload reaches.
     */
    private void themeTextView(TextView textView,
                               int textColor,
                               Typeface font,
                               float textSize) {
        // Applies the text colour.
        textView.setTextColor(textColor);
        // Applies the font.
        textView.setTypeface(font);
        // The one-argument setTextSize uses sp.
        textView.setTextSize(textSize);
        // Fills only a missing or empty description. Views given an explicit one keep it, and the
        // rest read their current text.
        if (TextUtils.isEmpty(textView.getContentDescription())) {
            // When reached through the overloads that take no text, this copies whatever text the
            // layout held at creation time.
            textView.setContentDescription(textView.getText());
        }
    }

    // endregion Themability

}
