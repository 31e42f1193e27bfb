/*
 * Shows a URL in a BoltWebView configured by WebViewHelper, and exposes a JavaScript bridge to
 * gallery, analytics and audio features only for bridge-safe URLs. setDelegate must come before
 * setContentUrl, which calls delegate.contentActivity(). The page client sends a link first to
 * in-app navigation, then to external launch, and skips a URL whose main-frame load just failed.
 * The first page start or finish runs showContent once. That enables image viewing, installs
 * overscroll and scroll listeners that show or hide the appbar, and reports onContentReady.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.AudioUtil;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * View that can display an external URL in a WebView, including JS hooks back to
 * App functionality.
 */
public class ContentWebLayout extends ConstraintLayout implements ContentView {
  private BoltWebView webView;
  private Space webviewSpace;

  private ContentViewDelegate delegate;
  private Story story;
  private String url;
  private boolean hasShownContents;
  /**
   * Pause in ms after an appbar change during which further scroll reactions are ignored.
   */
  private final long idleDelay = 500;
  /**
   * -1 means no bottom overscroll has been seen; otherwise it holds the scrollY at which the
   * bottom was hit.
   */
  private int overScrollY = -1;
  /**
   * Either a deadline, set to now plus idleDelay, before which scroll events are ignored, or the
   * time of the last scroll event that passed the position check, used to compute speed.
   */
  private long eventTimestamp;

  public ContentWebLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    webView = findViewById(R.id.webview);

    webviewSpace = findViewById(R.id.webview_space);

    webView.setWebViewClient(new ContentWebViewClient());
  }

  @Override
  public void setDelegate(ContentViewDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void setContentUrl(final String url) {
    this.url = url;
    WebViewHelper.configureWebView(delegate.contentActivity(), webView, "Content", false);

    // The bridge object is added only when WebViewHelper accepts the URL, so other pages get no
    // pugpigBridgeService.
    if (WebViewHelper.isBridgeSafeUrl(url)) {
      webView.addJavascriptInterface(new PugpigBridgeService() {

        /* this method is used to open image in fullscreen from a news article */
        @JavascriptInterface
        public void openImageGallery(String carouselCSV) {
          ContentActivity content= delegate.contentActivity();
          ImageGalleryActivity.start(content,carouselCSV,story);
        }

        @JavascriptInterface
        public void trackAnalyticsEvent(String event) {
          App.getAnalytics().trackSendJSONAnalyticsEvent(event,story);
        }

        @JavascriptInterface
        public void playAudio(String audioJson) {
          if (TextUtils.isEmpty(audioJson)) return;

          // Returns early on an empty string, a missing or empty "url" field, or a missing
          // activity. The story is rebuilt from its augmented JSON before being passed on.
          JSONObject jsonObject = JSONUtils.parse(audioJson);
          if (TextUtils.isEmpty(jsonObject.optString("url"))) return;
          ContentActivity content= delegate.contentActivity();
          if (content==null) return;
          Story story1 = story == null ? null : new Story(story.getAugmentedStoryJsonObject());
          AudioUtil.handleAudioPlayload(content, story1, jsonObject);
        }

        @JavascriptInterface
        public String baseUrl() {
          // Quoted as a JSON string literal, so the JavaScript side receives a valid string value.
          return JSONObject.quote(App.getURLWriter().sourceURL(url));
        }

        /* opens the audio player (audio page) */
        @JavascriptInterface
        public void openAudioPlayer() {
          AudioUtil.openAudioPlayer(getContext());
        }

      }, "pugpigBridgeService");
    }

    webView.loadUrl(url);
  }

  @Override
  public void setStory(Story story) {
    this.story = story;
  }

  @Override
  public void onResume() {
    webView.onResume();
  }

  @Override
  public void onPause() {
    webView.onPause();
  }

  @Override
  public void onDestroy() {
  }

  // event handling

  private class ContentWebViewClient extends WebViewHelperClient {
    /**
     * Set when the main frame's own URL fails to load; the next navigation to that URL is left to
     * the WebView instead of being rerouted.
     */
    private String currentlyFailingUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);

      showContent();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      injectFontSize(view, url);
      showContent();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      injectFontSize(view, url);
    }

    @Override
    public boolean onWebViewUrlLoading(WebView webView, String string) {
      boolean retVal = super.onWebViewUrlLoading(webView, string);

      // Routing order: the base client first, then in-app navigation, then external launch, which
      // is also the only case tracked as an external link.
      if (!retVal && !string.equals(currentlyFailingUrl)) {   // skip the url that is currently failing
        retVal = delegate.contentActivity().navigateToUrl(string);

        if (!retVal) {
          retVal = WebViewHelperClient.launchUrl(delegate.contentActivity(), webView, string);
          if (retVal) {
            App.getAnalytics().trackExternalLinkOpened(string, "ArticleView", story, null);
            App.getLog().i("Content external open %s", string);
          }
        }
      }

      // Reset the failing url on every navigation attempt
      currentlyFailingUrl = null;
      return retVal;
    }

    @Override
    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onWebViewReceivedError(view, errorCode, description, failingUrl);

      App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);

      // Only a failure of the page currently shown is remembered; failures of subresources are
      // just logged.
      if (view.getUrl().equals(failingUrl)) {
        currentlyFailingUrl = failingUrl;
      }
    }
  }

  // internal helpers

  // inject the app's font size into bridge-safe pages
  private void injectFontSize(WebView view, String url) {
    if (WebViewHelper.isBridgeSafeUrl(url)) {
      // A font size of 1.2 yields "(1.200000*100) + '%'", so the root font becomes 120%; Locale.US
      // keeps the decimal point a dot, and %% is a literal percent.
      view.evaluateJavascript(String.format(Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';", App.activeFontSize()), null);
    }
  }

  /**
   * Guarded by hasShownContents, so listeners are installed and onContentReady is called only
   * once, even though both page start and page finish call this.
   */
  private void showContent() {
    if (!hasShownContents) {
      hasShownContents = true;

      // enable image viewing after a short delay
      postDelayed(new Runnable() {
        public void run() {
          ImageGalleryActivity.enableImageViewingForWebView(webView);
        }
      }, 1000);

      webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {
        private boolean previouslyOverScrolledTop = false;
        private boolean previouslyOverScrolledBottom = false;

        @Override
        public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
          // Each flag makes only the first clamped event in a run of top or bottom overscrolls
          // act; repeats are ignored until a non-clamped event resets the flag.
          boolean overScrolledTop = clampedY && scrollY == 0;
          if (overScrolledTop && previouslyOverScrolledTop) {
            return;
          }
          previouslyOverScrolledTop = overScrolledTop;

          if (overScrolledTop) {
            delegate.showAppbar(true);
            eventTimestamp = System.currentTimeMillis() + idleDelay;
            return;
          }

          boolean overScrolledBottom = clampedY && scrollY > 0;
          if (overScrolledBottom && previouslyOverScrolledBottom) {
            return;
          }
          previouslyOverScrolledBottom = overScrolledBottom;

          if (overScrolledBottom) {
            overScrollY = scrollY;
            // A bottom overscroll hides the appbar only when scrollY is beyond one appbar height,
            // so short pages that can't scroll that far keep it.
            if (overScrollY > getAppbarHeight()) {
              eventTimestamp = System.currentTimeMillis() + idleDelay;
              delegate.showAppbar(false);
            }
          }
        }
      });

      // Set up crude scroll handling for triggering AppBar appearance behaviour
      webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
        private boolean hasScrolled = false;
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
          if (!hasScrolled) {
            hasScrolled = true;
            // The spacer under the webview is hidden on the first scroll and never shown again.
            webviewSpace.setVisibility(GONE);
          }
          long thisEventPreciseTime = System.currentTimeMillis();
          float scale = App.getDevice().density();
          // Analytics receive every scroll event, before the idle check, with width and content
          // height multiplied by device density.
          App.getAnalytics().didScroll(delegate.contentActivity(), new Point(scrollX, scrollY), new Size((int) (webView.getWidth() * scale), (int) (webView.getContentHeight() * scale)));

          if (thisEventPreciseTime < eventTimestamp) {
            return;
          }
          int appBarHeight = getAppbarHeight();
          // only react once scrolled past the appbar and, after a bottom overscroll, at least an appbar height away from it
          if (scrollY > appBarHeight && (overScrollY == -1 || (overScrollY - scrollY) >= (appBarHeight) )) {
            long deltaEventPreciseTime = thisEventPreciseTime - eventTimestamp;
            eventTimestamp = thisEventPreciseTime;
            if (deltaEventPreciseTime == 0) { // avoid dividing by zero when computing the speed
              deltaEventPreciseTime = 1;
            }
            // Speed is dp per ms: a 150 dp change over 40 ms gives 3.75, which hides the appbar; a
            // -60 dp change over 40 ms gives -1.5, which shows it.
            float speed = ( Display.pixelToDp((int) (scrollY - oldScrollY)) ) / (float) (deltaEventPreciseTime);
            if (speed < -1.0) { // scrolling quickly back up, so reveal the appbar
              delegate.showAppbar(true);
              eventTimestamp = thisEventPreciseTime + idleDelay;
            } else if (speed > 3.0) { // scrolling quickly down, so hide the appbar
              delegate.showAppbar(false);
              eventTimestamp = thisEventPreciseTime + idleDelay;
            }
          }
        }
      });
      delegate.onContentReady();
    }
  }

  /**
   * Returns 0 when there is no activity, so the height checks above then pass for any positive
   * scroll.
   */
  private int getAppbarHeight() {
    ContentActivity content = delegate.contentActivity();
    return content != null ? content.getAppbar().getHeight() : 0;
  }
}
