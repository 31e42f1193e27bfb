/*
 * Offers the same four queue actions as the bottom sheet in a popup window, without a header, URL
 * or share button. The constructor inflates the layout and measures it, so its size is known
 * before it is shown. It then wires each button and notifies the UI event listener last, so
 * listeners see a fully built popup. Each queue action sends the items to AudioPlayerService, logs
 * one analytics event per item and dismisses the popup.
 */
package com.altero.pugpigaudio.ui.actions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.util.ArrayList;

/**
 * The AudioActionsPopupWindow provides a menu for playback and queue actions for one or more
 * audio items.
 */
public class AudioActionsPopupWindow extends PopupWindow implements AudioActions {

    private final ArrayList<AudioItem> audioItems;

    private final MaterialButton playNowButton;
    private final MaterialButton playNextButton;
    private final MaterialButton addToQueueButton;
    private final MaterialButton goToQueueButton;

    public AudioActionsPopupWindow(Activity activity, ArrayList<AudioItem> audioItems) {
        // Inflated with no parent and passed to PopupWindow at wrap-content size; the final true
        // makes the popup focusable.
        super(activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_actions_popup"), null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Measure the content view
        var content = getContentView();
        // Measuring with UNSPECIFIED in both directions lets the content report its natural size
        // before the popup is shown.
        content.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

        this.audioItems = audioItems;

        // Add button actions
        playNowButton = content.findViewById(ResourceUtil.getId("play_now"));
        playNowButton.setOnClickListener(view -> {
            // Same flags as the bottom sheet: true/true here, true/false for play next and
            // false/false for add to queue.
            AudioPlayerService.addTracks(activity, audioItems, true, true);
            onAudioAdded();
            dismiss();
        });

        playNextButton = content.findViewById(ResourceUtil.getId("play_next"));
        playNextButton.setOnClickListener(view -> {
            AudioPlayerService.addTracks(activity, audioItems, true, false);
            onAudioAdded();
            dismiss();
        });

        addToQueueButton = content.findViewById(ResourceUtil.getId("add_to_queue"));
        addToQueueButton.setOnClickListener(view -> {
            AudioPlayerService.addTracks(activity, audioItems, false, false);
            onAudioAdded();
            dismiss();
        });



        goToQueueButton = content.findViewById(ResourceUtil.getId("go_to_queue"));
        goToQueueButton.setOnClickListener(view -> {
            // Hit the UI event dispatcher to process the event; it's up to the parent to decide
            // how to handle navigation.
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(activity);
            dismiss();
        });

        // Other settings
        setOutsideTouchable(true);
        // PopupWindow elevation is given in pixels, so this is 10px regardless of screen density.
        setElevation(10);

        // Dispatch popup creation event.
        PugpigAudioPlayer.getUIEventListener().onActionsPopupCreated(this);
    }

    public void onAudioAdded() {
        for (AudioItem audioItem : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    /**
     * Returns the same view as the inherited getContentView, the inflated popup layout.
     */
    public View getView() {
        return super.getContentView();
    }

    @Override
    public MaterialButton getPlayNowButton() {
        return playNowButton;
    }

    @Override
    public MaterialButton getPlayNextButton() {
        return playNextButton;
    }

    @Override
    public MaterialButton getAddToQueueButton() {
        return addToQueueButton;
    }

    @Override
    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }
}
