/*
 * Finds the title, message and retry views once from the given root, then fades that root in from
 * transparent or hides it at once.
 */
package com.altero.pugpigbolt.ui.views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpigbolt.R;

/**
 * Holds the views of a loading-error panel (layout view_loading_error) and shows or hides it.
 */
public class LoadingErrorViewHelper {

    public final TextView title;
    public final TextView message;
    public final Button retryButton;

    private final View errorView;

    public LoadingErrorViewHelper(View errorView) {
        this.errorView = errorView;
        title = errorView.findViewById(R.id.loading_error_title);
        message = errorView.findViewById(R.id.loading_error_message);
        retryButton = errorView.findViewById(R.id.loading_error_retry);
    }

    /**
     * Alpha is reset to 0 on each call, so a panel that is already visible replays its fade.
     */
    public void fadeIn() {
        errorView.setAlpha(0.0f);
        errorView.setVisibility(View.VISIBLE);
        errorView.animate().alpha(1.0f).start();
    }

    public void hide() {
        errorView.animate().cancel();
        errorView.setVisibility(View.GONE);
    }

    /**
     * True as soon as fadeIn starts, even while alpha is still near 0.
     */
    public boolean isVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }
}
