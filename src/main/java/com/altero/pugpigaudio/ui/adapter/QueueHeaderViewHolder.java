/*
 * Drives the queue header row: a subtitle with the item count and total time, an offline-download
 * toggle and a clear-all button. Each onBind recomputes everything from the list passed in and
 * replaces the click handlers. The toggle flips the stored offline flag in AudioPlayerCache and
 * redraws the icons through updateDownloadButton. It then either downloads every queued item or
 * stops active downloads, and reports the new state to the EventListener.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class QueueHeaderViewHolder extends RecyclerView.ViewHolder {

    final EventListener eventListener;

    final View root;
    final TextView title;
    final FrameLayout downloadToggle;
    final ImageView downloadIcon;
    final ImageView checkIcon;
    final TextView subtitle;
    final View separator;
    final Button clearButton;

    public QueueHeaderViewHolder(EventListener eventListener, ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(ResourceUtil.getLayoutId("view_audio_header_queue"), parent, false));

        this.eventListener = eventListener;
        // Root of the hierarchy this row's view is in.
        root = itemView.getRootView();
        title = itemView.findViewById(ResourceUtil.getId("title"));
        downloadToggle = itemView.findViewById(ResourceUtil.getId("download_toggle"));
        downloadIcon = itemView.findViewById(ResourceUtil.getId("download_icon"));
        checkIcon = itemView.findViewById(ResourceUtil.getId("check_icon"));
        subtitle = itemView.findViewById(ResourceUtil.getId("subtitle"));
        separator = itemView.findViewById(ResourceUtil.getId("separator"));
        clearButton = itemView.findViewById(ResourceUtil.getId("clear_all_button"));
    }

    public void onBind(ArrayList<AudioItem> queueItems) {
        PugpigAudioPlayer.getUIEventListener().onQueueHeaderCreated(this);

        // Total up audio times.
        long queueTimeInSeconds = 0;
        if (!queueItems.isEmpty()) {
            for (AudioItem item : queueItems) {
                // Durations of zero or below count as nothing; durations of 120, -1 and 60 seconds
                // total 180 seconds.
                long duration = item.getDuration();
                // If any items have an unknown duration, ignore them.
                queueTimeInSeconds += duration > 0 ? duration : 0;
            }
        }

        // Set subtitle to display total items and total time.
        subtitle.setText(
                PugpigAudioPlayer.getUIEventListener().getQueuedHeaderSubtitle(
                        queueItems.size(),
                        TimeUtil.getReadableAbbreviatedTime(queueTimeInSeconds, TimeUnit.SECONDS)
                )
        );
        // An empty subtitle from the listener is hidden with INVISIBLE, so it still takes up its
        // space in the layout.
        subtitle.setVisibility(TextUtils.isEmpty(subtitle.getText()) ? View.INVISIBLE : View.VISIBLE);

        // Set state of offline downloads
        updateDownloadButton();

        // Replaced on each bind; the lambda keeps this bind's queueItems list.
        downloadToggle.setOnClickListener(v -> {
            // Flips the stored offline setting, which updateDownloadButton reads back.
            var enabled = !AudioPlayerCache.availableOfflineEnabled();
            AudioPlayerCache.writeAvailableOffline(enabled);
            updateDownloadButton();
            // The reported state is read from the check icon after the redraw, which shows
            // whatever value the cache now returns.
            enabled = checkIcon.getVisibility() == View.VISIBLE;
            PugpigAudioPlayer.getAnalyticsManager().trackAudioOfflineToggle(enabled);

            // Download all current audio items for offline use.
            if (enabled) {
                for (AudioItem queueItem : queueItems) {
                    // Only items in the queue at bind time are downloaded here.
                    AudioDownloadManager.download(queueItem);
                }
            } else {
                AudioDownloadManager.stopActiveDownloads();
            }

            // The owner is told after downloads have been started or stopped.
            eventListener.onDownloadToggled(enabled);
        });

        // Setup Clear Button
        if (!queueItems.isEmpty()) {
            // With an empty queue the handler is removed as well as the button disabled, so no old
            // list stays attached.
            clearButton.setEnabled(true);
            clearButton.setOnClickListener(v -> eventListener.onClearQueueSelected(queueItems));
        } else {
            clearButton.setEnabled(false);
            clearButton.setOnClickListener(null);
        }
    }

    /**
     * Exactly one of the two icons is visible: the check icon when offline mode is stored as on,
     * otherwise the download icon.
     */
    private void updateDownloadButton() {
        if (AudioPlayerCache.availableOfflineEnabled()) {
            downloadIcon.setVisibility(View.GONE);
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            downloadIcon.setVisibility(View.VISIBLE);
            checkIcon.setVisibility(View.GONE);
        }
    }

    public View getRoot() {
        return root;
    }

    public TextView getTitle() {
        return title;
    }

    public FrameLayout getDownloadToggle() {
        return downloadToggle;
    }

    public ImageView getDownloadIcon() {
        return downloadIcon;
    }

    public ImageView getCheckIcon() {
        return checkIcon;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public Button getClearButton() {
        return clearButton;
    }

    public View getSeparator() {
        return separator;
    }

    /**
     * Implemented by the owner of the header to carry out clearing and to react to the toggle.
     */
    interface EventListener {
        void onClearQueueSelected(ArrayList<AudioItem> queueItems);
        void onDownloadToggled(boolean enabled);
    }
}
