/*
 * Presents the story list as an expanded bottom sheet with a horizontal list that starts scrolled
 * to the current story. Items and the current position go straight to an adapter built with the
 * fragment, so they can be set before any view exists. Every show variant calls onOpen on the
 * listener, and dismiss or cancel calls onClose. Picking an item reports the story and its
 * position, then dismisses the sheet, so onSelected is followed by onClose.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.NavigatorAdapter;

import java.util.List;

public class NavigatorFragment extends BottomSheetDialogFragment {

    public interface EventListener {
        void onSelected(Story story, int position);
        void onOpen();
        void onClose();
    }

    /**
     * Created with the fragment, so setItems and setCurrentPosition work before onCreateView.
     */
    private final NavigatorAdapter adapter = new NavigatorAdapter(this::onItemSelected);
    private EventListener eventListener;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_navigator, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.navigator_recyclerview);
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Posted so the scroll happens after the list has been laid out with its adapter and
        // items.
        recyclerView.post(() -> layoutManager.scrollToPosition(adapter.getCurrentPosition()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        BoltTheme theme = App.getTheme();

        view.setBackgroundColor(theme.getNavigator_background_colour());

        ImageView backgroundImage = view.findViewById(R.id.background_image);
        Drawable selectedBackgroundImage = theme.getNavigator_background_image();

        // Without a themed background image the image view is hidden, leaving only the background
        // colour.
        if (selectedBackgroundImage != null) {
            backgroundImage.setBackground(selectedBackgroundImage);
            backgroundImage.setScaleType(theme.getNavigator_backgroundImageScaleType());
        }
        else {
            backgroundImage.setVisibility(View.GONE);
        }

        return view;
    }

    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        onShow();
    }

    /**
     * Notifies before delegating because the superclass call's result is returned here.
     */
    public int show(FragmentTransaction transaction, String tag) {
        onShow();
        return super.show(transaction, tag);
    }

    public void showNow(FragmentManager manager, String tag) {
        super.showNow(manager, tag);
        onShow();
    }

    /**
     * Only dismissals through this method report onClose; cancelling is handled separately below.
     */
    public void dismiss(){
        super.dismiss();
        onClose();
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // Opens the sheet fully expanded rather than at its default state.
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }


    /**
     * Selection is reported before dismissing, so the listener sees onSelected and then onClose.
     */
    private void onItemSelected(Story story, int position) {
        if (eventListener != null) {
            eventListener.onSelected(story, position);
        }
        dismiss();
    }

    /**
     * Each listener callback is skipped when no listener is set.
     */
    private void onShow() {
        if (eventListener != null) {
            eventListener.onOpen();
        }
    }

    private void onClose() {
        if (eventListener != null) {
            eventListener.onClose();
        }
    }

    public void setItems(List<Story> items, int currentPosition) {
        adapter.setItems(items, currentPosition);
    }

    public void setCurrentPosition(Story story) {
        adapter.setCurrentPosition(story);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
