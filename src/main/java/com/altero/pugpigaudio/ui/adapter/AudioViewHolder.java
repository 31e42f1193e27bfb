/*
 * Binds one audio item into a list row of one of two view types. Queue rows show a download
 * control whose icon follows the item's download state, while history rows hide the download and
 * drag-handle views. onBind stores the item for click handling, asks AudioDownloadManager for the
 * state asynchronously, and loads artwork through a shared LruCache or the UI event listener. It
 * then sets the visibility of the duration, subtitle and separator. Because rows are recycled, the
 * late callbacks first check that the row still shows the same item or image URI before touching
 * its views.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.Display;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;

import java.util.concurrent.TimeUnit;

/**
 * A click anywhere on the row reports the currently bound item to the adapter's listener.
 */
public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * 40dp converted to pixels once, when the class loads; used as both width and height of the
     * requested artwork.
     */
    private static final int BITMAP_SIZE = Display.dpToPixels(40);

    // View types
    private static final int ITEM_HISTORY = 0;
    /**
     * Compared against getItemViewType(); a row of any other type gets neither the queue nor the
     * history setup.
     */
    private static final int ITEM_QUEUE = 1;

    private final AudioItemAdapter.EventListener eventListener;

    /**
     * Null until the first onBind, so onClick does nothing before then.
     */
    private AudioItem audioItem = null;

    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;
    private final TextView separator;
    private final TextView duration;
    private final Space handleSpace;
    private final ImageView handle;

    private final FrameLayout downloadFrame;
    private final ImageView download;
    private final ImageView downloading;

    AudioViewHolder(ViewGroup parent, AudioItemAdapter.EventListener eventListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(ResourceUtil.getLayoutId("view_audio_item"), parent, false));
        this.eventListener = eventListener;

        itemView.setOnClickListener(this);

        image = itemView.findViewById(ResourceUtil.getId("image"));
        title = itemView.findViewById(ResourceUtil.getId("title"));
        subtitle = itemView.findViewById(ResourceUtil.getId("subtitle"));
        separator = itemView.findViewById(ResourceUtil.getId("separator"));
        duration = itemView.findViewById(ResourceUtil.getId("duration"));
        handleSpace = itemView.findViewById(ResourceUtil.getId("handle_space"));
        handle = itemView.findViewById(ResourceUtil.getId("handle"));

        downloadFrame = itemView.findViewById(ResourceUtil.getId("download_frame"));
        download = itemView.findViewById(ResourceUtil.getId("download"));
        downloading = itemView.findViewById(ResourceUtil.getId("downloading"));

        // The downloading icon must hold an AnimationDrawable or this cast throws. Its animation
        // is started once here and keeps running; later code only toggles its visibility.
        var drawable = (AnimationDrawable) downloading.getDrawable();
        drawable.setCallback(downloading);
        drawable.setVisible(true, true);
        drawable.start();
    }

    @Override
    public void onClick(View v) {
        if (audioItem != null) {
            eventListener.onItemClicked(audioItem);
        }
    }

    // region Drawing

    protected void onBind(AudioItem item, LruCache<String, Bitmap> cache, Drawable placeholder) {
        this.audioItem = item;

        if (getItemViewType() == ITEM_QUEUE) {
            // Add download listeners
            download.setOnClickListener(v -> AudioDownloadManager.download(item));
            downloading.setOnClickListener(v -> AudioDownloadManager.remove(item));

            // Dispatch an event to style the view if needed
            PugpigAudioPlayer.getUIEventListener().onQueuedAudioCreated(this);

            // The id is captured now; the callback compares it with the item bound at the time the
            // state arrives. If a row bound to A is rebound to B before A's state returns, A's
            // result is dropped.
            var id = item.getId();
            AudioDownloadManager.stateForAudioItem(item, state -> {
                if (!id.equals(audioItem.getId())){
                    // View has already been rebound.
                    return;
                }

                // Negative states and any unlisted value show the download icon, 0 and 2 show the
                // downloading icon, and 3 hides both.
                if (state < 0){
                    showDownloadIcon();
                } else {
                    switch (state){
                        case 0:
                        case 2:
                            showDownloadingIcon();
                            break;
                        case 3:
                            hideDownloadIcons();
                            break;
                        default:
                            showDownloadIcon();
                    }
                }
            });

        } else if (getItemViewType() == ITEM_HISTORY) {
            // Remove download elements, since they're all history items
            hideDownloadIcons();
            // History rows also drop the drag handle and the space reserved for it.
            handleSpace.setVisibility(View.GONE);
            handle.setVisibility(View.GONE);

            PugpigAudioPlayer.getUIEventListener().onHistoryAudioCreated(this);
        }

        title.setText(item.getTitle());

        // A null image URI is treated like an empty one and goes to the placeholder branch.
        String imageUri = item.getImageUri() != null ? item.getImageUri().toString() : null;
        if (!TextUtils.isEmpty(imageUri)) {
            var bitmap = cache.get(imageUri);
            if (bitmap == null) {
                // The tag records which URI this view is waiting for; the callback draws only if
                // the tag still matches, so a recycled row never shows the previous item's
                // artwork. The fetched bitmap is still cached either way.
                image.setTag(imageUri);
                // Falls back to the drawable named audio_waves when the adapter passes no
                // placeholder.
                image.setImageDrawable(placeholder != null ? placeholder : ResourceUtil.getDrawable("audio_waves"));
                int size = BITMAP_SIZE;
                // Until the bitmap arrives the view shows the placeholder; a null result leaves it
                // there.
                PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(imageUri, new Size(size,  size), newBitmap -> {
                    if (newBitmap != null) {
                        cache.put(imageUri, newBitmap);
                        if (imageUri.equals(image.getTag())) {
                            image.setImageBitmap(newBitmap);
                        }
                    }
                });

            } else {
                // Clearing the tag stops any fetch still pending from an earlier bind from
                // replacing this bitmap.
                image.setTag(null);
                image.setImageBitmap(bitmap);
            }
        } else {
            image.setTag(null);
            image.setImageDrawable(placeholder != null ? placeholder : ResourceUtil.getDrawable("audio_waves"));
        }

        long durationInSeconds = item.getDuration();
        // -1 marks an unknown duration and hides the text; any other value, including 0, is
        // formatted and shown.
        if (durationInSeconds != -1) {
            duration.setText(TimeUtil.getReadableAbbreviatedTime(durationInSeconds, TimeUnit.SECONDS));
            duration.setVisibility(View.VISIBLE);
        } else {
            duration.setVisibility(View.GONE);
        }

        String sub = item.getSubtitle();
        if (!TextUtils.isEmpty(sub)) {
            subtitle.setText(sub);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        // Show the separator only if both duration and subtitle are visible.
        separator.setVisibility( duration.getVisibility() == View.VISIBLE
                && subtitle.getVisibility() == View.VISIBLE
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Shows the frame with only the animated downloading icon.
     */
    protected void showDownloadingIcon() {
        downloadFrame.setVisibility(View.VISIBLE);
        download.setVisibility(View.GONE);
        downloading.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the frame with only the download icon, which starts a download when clicked.
     */
    protected void showDownloadIcon() {
        downloadFrame.setVisibility(View.VISIBLE);
        download.setVisibility(View.VISIBLE);
        downloading.setVisibility(View.GONE);
    }

    /**
     * Used both for state 3 and for every history row.
     */
    protected void hideDownloadIcons() {
        downloadFrame.setVisibility(View.GONE);
        download.setVisibility(View.GONE);
        downloading.setVisibility(View.GONE);
    }

    // endregion Drawing

    // region Getters and Setters
    public View getContainer() {
        // The whole row view, exposed so UI listeners can restyle it.
        return itemView;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public TextView getDuration() {
        return duration;
    }

    public TextView getSeparator() {
        return separator;
    }

    public ImageView getHandle() {
        return handle;
    }

    public ImageView getDownload() {
        return download;
    }

    public ImageView getDownloading() {
        return downloading;
    }

    // endregion
}
