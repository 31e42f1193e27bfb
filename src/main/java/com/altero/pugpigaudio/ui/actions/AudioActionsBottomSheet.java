/*
 * Shows a bottom-sheet dialog that acts on a list of audio items, with play now, play next, add to
 * queue and go-to-queue buttons. When exactly one item is given it also fills a header and may
 * show URL and share buttons. The item list survives recreation: onSaveInstanceState flattens it
 * into three parallel string lists, and onCreate rebuilds it. onCreateView looks up every view by
 * resource name, notifies the UI event listener, and wires the clicks; each queue action passes
 * the items to AudioPlayerService, logs one analytics event per item and dismisses. onStart forces
 * the sheet fully open.
 */
package com.altero.pugpigaudio.ui.actions;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.JSONUtil;
import com.altero.pugpigaudio.util.ResourceUtil;
import com.altero.pugpigaudio.util.TimeUtil;
import com.altero.pugpigaudio.util.UriUtil;
import com.altero.pugpigaudio.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * BottomSheet to implement a dialog for playback, queue, and share actions for one or more audio items.
 */
public class AudioActionsBottomSheet extends BottomSheetDialogFragment implements AudioActions {

    /**
     * Bundle keys for three parallel lists; index i in each list describes the same item.
     */
    private static final String STATE_IDS = "ids";
    private static final String STATE_URIS = "uris";
    private static final String STATE_METADATA = "metadata";

    /**
     * Items the buttons act on; after recreation onCreate appends the restored items to the empty
     * list made by the no-argument constructor.
     */
    private final ArrayList<AudioItem> audioItems;

    private View rootView;

    private View headerContainer;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private ImageView headerIcon;
    private TextView headerDuration;

    private MaterialButton playNowButton;
    private MaterialButton playNextButton;
    private MaterialButton addToQueueButton;
    private MaterialButton urlButton;
    private MaterialButton goToQueueButton;
    private MaterialButton shareButton;

    /**
     * The list reference is kept as given, so the click handlers and onAudioAdded see whatever it
     * holds when they run.
     */
    public AudioActionsBottomSheet(ArrayList<AudioItem> audioItems) {
        this.audioItems = audioItems;
    }

    /**
     * Used by the fragment manager to restore the sheet; onCreate reads the items back from the
     * saved state.
     */
    public AudioActionsBottomSheet() {
        this(new ArrayList<>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on recreation; with no saved state the list stays as the constructor left it.
        if (savedInstanceState != null) {
            var ids = savedInstanceState.getStringArrayList(STATE_IDS);
            var uris = savedInstanceState.getStringArrayList(STATE_URIS);
            var metadata = savedInstanceState.getStringArrayList(STATE_METADATA);
            // A missing ids key means nothing is restored; the uris and metadata lists are indexed
            // by the same i, so they must be at least as long as ids, as onSaveInstanceState
            // writes them (two items saved give i = 0 and 1 in all three lists).
            for (int i = 0; ids != null && i < ids.size(); i++) {
                audioItems.add(new AudioItem(ids.get(i), Uri.parse(uris.get(i)), JSONUtil.fromString(metadata.get(i))));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each item is split into id, URI string and metadata string in the same order, so
        // onCreate can pair them back up by index.
        var ids = new ArrayList<String>();
        var uris = new ArrayList<String>();
        var metadata = new ArrayList<String>();
        for (AudioItem audioItem : audioItems) {
            ids.add(audioItem.getId());
            uris.add(audioItem.getSourceUri().toString());
            metadata.add(audioItem.getMetadata().toString());
        }
        outState.putStringArrayList(STATE_IDS, ids);
        outState.putStringArrayList(STATE_URIS, uris);
        outState.putStringArrayList(STATE_METADATA, metadata);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The layout and all ids below are resolved by name through ResourceUtil rather than
        // generated R fields.
        var view = inflater.inflate(ResourceUtil.getLayoutId("view_audio_actions_bottom_sheet"), container, false);
        // Kept for getContentView; it stays null until the view has been created.
        rootView = view.getRootView();

        // Header Views
        headerContainer = view.findViewById(ResourceUtil.getId("header_container"));
        headerTitle = view.findViewById(ResourceUtil.getId("header_title"));
        headerSubtitle = view.findViewById(ResourceUtil.getId("header_subtitle"));
        headerIcon = view.findViewById(ResourceUtil.getId("header_icon"));
        headerDuration = view.findViewById(ResourceUtil.getId("header_duration"));

        // Button Views
        playNowButton = view.findViewById(ResourceUtil.getId("play_now"));
        playNextButton = view.findViewById(ResourceUtil.getId("play_next"));
        addToQueueButton = view.findViewById(ResourceUtil.getId("add_to_queue"));
        urlButton = view.findViewById(ResourceUtil.getId("user_url"));
        shareButton = view.findViewById(ResourceUtil.getId("share"));
        goToQueueButton = view.findViewById(ResourceUtil.getId("go_to_queue"));

        // Dispatch bottom sheet creation event
        PugpigAudioPlayer.getUIEventListener().onActionsBottomSheetCreated(this);


        // Set up header if there is only one Audio Item.
        var existsSingles = audioItems.size() == 1;
        // With zero or several items the header, URL and share views keep whatever visibility the
        // layout gives them.
        if (existsSingles) {
            var audioItem = audioItems.get(0);
            headerContainer.setVisibility(View.VISIBLE);
            headerTitle.setText(audioItem.getTitle());
            headerSubtitle.setText(audioItem.getSubtitle());
            // The item's duration is passed as seconds to the formatter.
            headerDuration.setText(TimeUtil.getReadableAbbreviatedTime(audioItem.getDuration(), TimeUnit.SECONDS));

            // Handle any optional set buttons
            var userDefinedUrl = audioItem.getUserDefineUrl();
            // A null or empty URL leaves both the URL and share buttons untouched, so share can
            // only appear when a URL exists.
            if (!TextUtils.isEmpty(userDefinedUrl)) {
                urlButton.setVisibility(View.VISIBLE);
                urlButton.setOnClickListener(view1 -> {
                    // Just dispatch the event, and let the parent decide how to handle it.
                    PugpigAudioPlayer.getUIEventListener().handleUrl(getContext(), userDefinedUrl);
                    dismiss();
                });

                // Share is offered only if the URL passes isShareable, but the whole audio item is
                // shared, not just the URL.
                if (UriUtil.isShareable(userDefinedUrl)) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(view1 -> {
                        ViewUtils.shareAudio(getContext(), audioItem);
                        dismiss();
                    });
                }
            }
        }

        // Add button actions
        var activity = getActivity();
        // If the fragment has no activity at view creation, the three queue buttons get no click
        // handlers at all.
        if (activity != null) {
            // The two booleans differ per button: true/true here, true/false for play next and
            // false/false for add to queue.
            playNowButton.setOnClickListener(view1 -> {
                AudioPlayerService.addTracks(activity, audioItems, true, true);
                onAudioAdded();
                dismiss();
            });

            playNextButton.setOnClickListener(view1 -> {
                AudioPlayerService.addTracks(activity, audioItems, true, false);
                onAudioAdded();
                dismiss();
            });

            addToQueueButton.setOnClickListener(view1 -> {
                AudioPlayerService.addTracks(activity, audioItems, false, false);
                onAudioAdded();
                dismiss();
            });
        }

        // Wired whether or not an activity exists; navigation is left to the UI event listener.
        goToQueueButton.setOnClickListener(view1 -> {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
            dismiss();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The sheet's behavior belongs to the parent of this fragment's view, so the cast and
        // getParent reach the container it is attached to.
        var viewGroup = (ViewGroup) getView();
        if (viewGroup != null) {
            // make the BottomSheetDialog expand to its max height immediately after showing.
            BottomSheetBehavior.from((View) viewGroup.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Logs one add-to-queue event per item, so a three-item sheet records three events.
     */
    public void onAudioAdded() {
        for (AudioItem audioItem : audioItems) {
            PugpigAudioPlayer.getAnalyticsManager().trackAudioAddToQueue(audioItem);
        }
    }

    // region AudioActions
    @Override
    public View getContentView() {
        // Root of the inflated hierarchy, captured in onCreateView; null if asked for earlier.
        return rootView;
    }

    public View getHeaderContainer() {
        return headerContainer;
    }

    public TextView getHeaderTitle() {
        return headerTitle;
    }

    public TextView getHeaderSubtitle() {
        return headerSubtitle;
    }

    public ImageView getHeaderIcon() {
        return headerIcon;
    }

    public TextView getHeaderDuration() {
        return headerDuration;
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

    public MaterialButton getUrlButton() {
        return urlButton;
    }

    @Override
    public MaterialButton getGoToQueueButton() {
        return goToQueueButton;
    }

    public MaterialButton getShareButton() {
        return shareButton;
    }

    // endregion

}
