/*
 * Flattens the queue and the history into one scrolling list, working out from a position alone
 * which kind of row sits there. The row count, the view type and the history index all rest on
 * queueRows, so an empty queue still takes one row for its message and every history row shifts by
 * that. setItems swaps in both lists and redraws everything. onCreateViewHolder builds one holder
 * per view type, and onBindViewHolder feeds it the matching list entry, with one bitmap cache and
 * one placeholder shared by all item rows.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

/**
 * The full player's list: the queue header, the queued items (or an empty-queue message), then,
 * when anything has been played, the history header and the history items.
 */
public class AudioItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Also receives the queue header's clear and offline-toggle events.
     */
    public interface EventListener extends QueueHeaderViewHolder.EventListener {
        void onItemClicked(AudioItem item);
    }

    public static class EmptyQueueHolder extends RecyclerView.ViewHolder {
        private final TextView message;

        EmptyQueueHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(ResourceUtil.getLayoutId("view_audio_empty_queue"), parent, false));
            message = itemView.findViewById(ResourceUtil.getId("message"));
        }

        public TextView getMessage() {
            return message;
        }
    }

    // View types; the two item types are the ones AudioViewHolder checks.
    private static final int ITEM_HISTORY = 0;
    private static final int ITEM_QUEUE = 1;
    private static final int HEADER_QUEUE = 2;
    private static final int HEADER_HISTORY = 3;
    private static final int EMPTY_QUEUE = 4;

    private final EventListener eventListener;
    /**
     * Holds at most 50 bitmaps, because LruCache counts each entry as one by default. Every
     * AudioViewHolder shares it, so a row scrolled back into view can reuse an image already
     * loaded.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<>(50);
    private final Drawable placeholder;
    private ArrayList<AudioItem> queue = new ArrayList<>();
    private ArrayList<AudioItem> history = new ArrayList<>();

    public AudioItemAdapter(EventListener eventListener) {
        this.eventListener = eventListener;
        // Read once here, so a later change by the host is not picked up; the drawable may be
        // null.
        this.placeholder = PugpigAudioPlayer.getUIEventListener().getFallbackAudioViewHolderImage();
    }

    /**
     * The given lists are kept, not copied, and every row is redrawn; a change made to them later
     * shows only after another setItems or notify call.
     */
    public void setItems(ArrayList<AudioItem> queue, ArrayList<AudioItem> history) {
        this.queue = queue;
        this.history = history;
        notifyDataSetChanged();
    }

    /**
     * The number of rows the queue takes: its items, or one for the empty-queue message.
     */
    private int queueRows() {
        return Math.max(queue.size(), 1);
    }

    @Override
    public int getItemCount() {
        // With 3 queued and 2 played items this is 1 + 3 + 1 + 2 = 7. With both lists empty it is
        // 1 + 1 = 2, the header and the empty-queue message, since the history header appears only
        // when there is history.
        return 1 + queueRows() + (history.isEmpty() ? 0 : 1 + history.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return HEADER_QUEUE;
        }
        // Positions 1 to queueRows() belong to the queue, so an empty queue yields one EMPTY_QUEUE
        // row at position 1.
        if (position <= queueRows()) {
            return queue.isEmpty() ? EMPTY_QUEUE : ITEM_QUEUE;
        }
        // The row straight after the queue is the history header, and every row after that is a
        // history item.
        return position == queueRows() + 1 ? HEADER_HISTORY : ITEM_HISTORY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case HEADER_QUEUE:
                return new QueueHeaderViewHolder(eventListener, parent);
            case HEADER_HISTORY:
                return new HistoryHeaderViewHolder(parent);
            case EMPTY_QUEUE:
                EmptyQueueHolder holder = new EmptyQueueHolder(parent);
                // The holder's message is never bound later, so this hook is the only place the
                // host can set or style it.
                PugpigAudioPlayer.getUIEventListener().onEmptyQueueCreated(holder);
                return holder;
            // Both ITEM_QUEUE and ITEM_HISTORY get an AudioViewHolder; the view type it was made
            // for tells them apart.
            default:
                return new AudioViewHolder(parent, eventListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case HEADER_QUEUE:
                ((QueueHeaderViewHolder) holder).onBind(queue);
                break;
            case HEADER_HISTORY:
                ((HistoryHeaderViewHolder) holder).onBind();
                break;
            case ITEM_QUEUE:
                ((AudioViewHolder) holder).onBind(queue.get(position - 1), imageCache, placeholder);
                break;
            case ITEM_HISTORY:
                ((AudioViewHolder) holder).onBind(history.get(position - queueRows() - 2), imageCache, placeholder);
                break;
        }
    }
}
