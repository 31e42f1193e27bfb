/*
 * Handles console output and fullscreen video for one WebView inside one activity.
 * onShowCustomView stores the orientation and system-bar state, places the video view over the
 * screen and hides the bars. onHideCustomView undoes each step with the stored values, so the two
 * calls must alternate. The first console message also injects a script that makes later
 * console.log calls arrive as a JSON string of their arguments.
 */
package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;

class WebViewHelperWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final WebView webView;
    private final String name;

    /**
     * The fullscreen view and its callback are non-null only between a show and the following
     * hide.
     */
    private View videoView;
    private WebChromeClient.CustomViewCallback videoCallback;
    /**
     * Saved on show and restored on hide; only the bar field that matches the branch taken (insets
     * controller or legacy flags) is written.
     */
    private int originalOrientation;
    private int originalSystemBarsBehaviour;
    private int originalSystemUiVisibility;
    /**
     * Looked up lazily from R.id.video_background and kept once found; when the layout lacks that
     * view, the content view is used instead.
     */
    private ViewGroup dedicatedRootView;
    private boolean initialised = false;

    WebViewHelperWebChromeClient(Activity activity, WebView webView, String name){
        super();
        this.activity = activity;
        this.webView = webView;
        this.name = name;
    }

    /**
     * JSON.stringify(arguments) turns console.log('a', 2) into the single string {"0":"a","1":2}.
     */
    private String fixNativeConsoleLogJavascript(){
        //Handles multiple params & objects in JSON for log to native
        return "(function(){var o=console.log;console.log=function(){o.call(console,JSON.stringify(arguments));}})();";
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // The flag is set once per client, so the wrapper is injected only on the first console
        // message this client sees.
        if(!initialised) {
            initialised = true;
            webView.evaluateJavascript(fixNativeConsoleLogJavascript(), null);
        }
        // Errors log at warning level with their line and source, warnings also at warning level,
        // and everything else at debug; each entry is tagged with the client's name.
        if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
            App.getLog().w("%s: Console(%s) %s (Line %s of %s)", name, consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
        } else if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.WARNING)) {
            App.getLog().w("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        } else {
            App.getLog().d("%s: Console(%s) %s", name, consoleMessage.messageLevel(), consoleMessage.message());
        }
        // Returning true marks the message as handled, so WebView does not log it again itself.
        return true;
    }

    @Override
    public void onHideCustomView() {
        // Removes the video from whichever parent onShowCustomView placed it in.
        if (dedicatedRootView != null) {
            dedicatedRootView.removeView(videoView);
            dedicatedRootView.setVisibility(View.GONE);
        } else {
            ViewGroup contentView = (ViewGroup) (activity.findViewById(android.R.id.content) != null ? activity.findViewById(android.R.id.content) : activity.getWindow().getDecorView());
            contentView.removeView(videoView);
        }
        videoView = null;
        // Pause and resume the WebView after leaving fullscreen video
        webView.onPause();
        webView.onResume();

        // Restores the orientation and tells WebView the fullscreen view is gone, then clears the
        // callback so the next show starts fresh.
        activity.setRequestedOrientation(originalOrientation);
        videoCallback.onCustomViewHidden();
        videoCallback = null;

        WindowInsetsControllerCompat insetsControllerCompat = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        // Takes the same branch as onShowCustomView, so the saved bar state is restored.
        if(insetsControllerCompat != null) {
            insetsControllerCompat.setSystemBarsBehavior(originalSystemBarsBehaviour);
            insetsControllerCompat.show(WindowInsetsCompat.Type.systemBars());
        }else{
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(originalSystemUiVisibility);
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        ViewGroup contentView;
        // A second show while a video is up acts as a hide and ignores the new view.
        if (videoView != null) {
            onHideCustomView();
            return;
        }
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        videoView = view;
        originalOrientation = activity.getRequestedOrientation();
        // Full sensor lets the fullscreen video rotate freely until hide restores the saved
        // orientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        videoCallback = callback;

        if (dedicatedRootView == null) {
            dedicatedRootView = activity.findViewById(R.id.video_background);
        }
        if (dedicatedRootView != null) {
            dedicatedRootView.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dedicatedRootView.setVisibility(View.VISIBLE);
            dedicatedRootView.invalidate();
        } else {
            contentView = activity.findViewById(android.R.id.content) != null ? activity.findViewById(android.R.id.content) : (ViewGroup) decorView;
            contentView.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Black fills any area the video does not cover.
        videoView.setBackgroundColor(Color.BLACK);

        WindowInsetsControllerCompat insetsControllerCompat = ViewCompat.getWindowInsetsController(decorView);
        if(insetsControllerCompat != null) {
            originalSystemBarsBehaviour = insetsControllerCompat.getSystemBarsBehavior();
            // The bars are hidden and can be shown briefly with a swipe; the legacy path uses
            // immersive fullscreen flags for the same effect.
            insetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
        }else {
            originalSystemUiVisibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
