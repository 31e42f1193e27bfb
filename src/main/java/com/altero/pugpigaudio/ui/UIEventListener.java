package com.altero.pugpigaudio.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.RunnableWith;

/**
 * Hooks through which the host app styles the audio views, supplies texts and images, and
 * handles navigation. The "created" hooks are called once the views exist.
 */
public interface UIEventListener {
    void onHistoryHeaderCreated(HistoryHeaderViewHolder viewHolder);

    void onQueueHeaderCreated(QueueHeaderViewHolder viewHolder);

    /**
     * Receives the number of queued items and their total duration, already formatted for display.
     */
    @Nullable
    String getQueuedHeaderSubtitle(int audioItemsCount, String formattedTotalDuration);

    /**
     * The adapter calls this each time it creates the empty-queue row. It is the only place that
     * row is set up, because the row is never bound.
     */
    void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder viewHolder);

    void onQueuedAudioCreated(AudioViewHolder viewHolder);

    void onHistoryAudioCreated(AudioViewHolder viewHolder);

    /**
     * Null means the queue is cleared without asking.
     */
    @Nullable
    AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText();

    /**
     * Null means a tapped track plays at once and the queue is kept.
     */
    @Nullable
    AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText();

    /**
     * Read once when the list adapter is built. It is shown in list rows while an item's image is
     * missing or still loading.
     */
    @Nullable
    Drawable getFallbackAudioViewHolderImage();

    @Nullable
    Drawable getFallbackNowPlayingMiniImage();

    /**
     * Read once when the full player's view is created. It is shown when the item has no image
     * URI, and while its image loads.
     */
    @Nullable
    Drawable getFallbackNowPlayingImage();

    /**
     * Opened when the playback notification is tapped.
     */
    @Nullable
    PendingIntent getAudioNotificationPendingIntent();

    /**
     * Called after every playback state update, with the rate the button now shows. The value is
     * never 0.
     */
    void onPlaybackRateUpdated(MaterialButton btnPlaybackRate, float value);

    /**
     * Must call completion exactly once, with null when there is no image.
     */
    void retrieveBitmapFromUri(String imageUrl, @Nullable Size formatSize, RunnableWith<Bitmap> completion);

    /**
     * Called when the now-playing link button is tapped, with the current item's URL.
     */
    void handleUrl(Context context, String url);

    void onOpenAudioPlayer(Context context);

    /**
     * Called near the end of view creation, after the views are found but before the first
     * playback state is applied.
     */
    void onAudioPlayerCreated(AudioPlayerFragment fragment);

    void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment);

    void onActionsBottomSheetCreated(AudioActionsBottomSheet bottomSheet);

    void onActionsPopupCreated(AudioActionsPopupWindow popupWindow);
}
