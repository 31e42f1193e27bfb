/*
 * Holds the header row of the history section, inflated by layout name. It binds no data: each
 * bind only passes the holder to the UI event listener, which can restyle the container, title and
 * separator through the getters.
 */
package com.altero.pugpigaudio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.ResourceUtil;

public class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {

    final LinearLayout container;
    final TextView title;
    final View separator;

    public HistoryHeaderViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(ResourceUtil.getLayoutId("view_audio_header_history"), parent, false));

        container = itemView.findViewById(ResourceUtil.getId("header_container"));
        title = itemView.findViewById(ResourceUtil.getId("header_title"));
        separator = itemView.findViewById(ResourceUtil.getId("header_separator"));
    }

    /**
     * Runs on every bind, so a listener's styling is applied again after the row is recycled.
     */
    public void onBind() {
        PugpigAudioPlayer.getUIEventListener().onHistoryHeaderCreated(this);
    }

    public LinearLayout getContainer() {
        return container;
    }

    public TextView getTitle() {
        return title;
    }

    public View getSeparator() {
        return separator;
    }
}
