/*
 * Downloads a PDF from a URL into a temp file, renders its first page into a bitmap under a lock
 * shared by all instances, and shows that bitmap in a zoomable image view. setContentUrl drives
 * the flow: it saves the response, then open, render and close run together under the lock, and
 * the bitmap is handed to the UI thread, which then calls delegate.onContentReady. Scroll and zoom
 * callbacks show or hide the appbar through the spacer's visibility. A tap is matched against the
 * story's hotspot rectangles, the hit area is highlighted, and its resolved URL opens in the app
 * or externally.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View that can display an externally-hosted PDF.
 * Currently, this is limited to a single page.
 * It displays the page and tracks hotspots against the story (if there is one) to enable
 * the user to navigate.
 */
public class ContentPdfLayout extends ConstraintLayout implements ContentView {
  /**
   * Static, so open, render and close are serialized across every instance of this view, not just
   * within one; the renderer and page fields are only used while it is held.
   */
  private static final Object lock = new Object();

  private String url;

  private ZoomableImageView imageView;
  private View highlightView;
  private Space spacer;

  private ContentViewDelegate delegate;
  private Bitmap pdfBitmap;
  private PdfRenderer renderer;
  private PdfRenderer.Page pdfPage;
  private File localPdfFile;
  private Story story;
  /**
   * Wall-clock time in ms before which scroll callbacks are ignored; moved one second ahead each
   * time the scroll handler changes appbar visibility.
   */
  private long debounceScrollUntil = 0;

  /**
   * Volatile because onDestroy sets it while the download callback may be running elsewhere; once
   * true, a late download is neither rendered nor shown.
   */
  private volatile boolean isZombie = false;
  /**
   * Cleared while a hotspot highlight animates and set again when the animation ends, so taps in
   * between are swallowed.
   */
  private boolean touchEnabled = true;

  public ContentPdfLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    imageView = findViewById(R.id.imageview);
    spacer = findViewById(R.id.spacer);
    highlightView = findViewById(R.id.highlightview);
    highlightView.setBackgroundColor(App.getTheme().getContent_pdf_selection_colour());

    imageView.maxScale = 6f;
    // Returning to the unzoomed state always brings the appbar back.
    imageView.setOnZoomChanged((isZoomed -> {
      if (!isZoomed) {
        applyAppbarVisibility(true);
      }
    }));

    imageView.setOnTapped(this::openStoryAtPoint);

    // dy must exceed the scaled touch slop and the appbar must be in the opposite state. With a
    // slop of 24, dy = 30 shows a hidden appbar, dy = -30 hides a visible one, and dy = 10 does
    // nothing.
    imageView.setOnScrollChanged((dx, dy) -> {
      if ( System.currentTimeMillis() < debounceScrollUntil) {
        return;
      }

      int scrollThreshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();

      if (dy > scrollThreshold && spacer.getVisibility() == GONE) {   // show the header
        applyAppbarVisibility(true);
        debounceScrollUntil = System.currentTimeMillis() + 1000;
      } else if (dy < -scrollThreshold && spacer.getVisibility() != GONE) {  // hide the header
        applyAppbarVisibility(false);
        debounceScrollUntil = System.currentTimeMillis() + 1000;
      }
    });
  }

  @Override
  public void setDelegate(ContentViewDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void setContentUrl(final String url) {
    this.url = url;

    // A null response, as on a failed download, leaves the view empty and onContentReady is never
    // called.
    App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
      @Override
      public void run(Response r, Exception e) {
        if (!isZombie && r != null) {
          localPdfFile = saveResponse(r);
          synchronized (ContentPdfLayout.lock) {
            openPdf();

            // Renders at 1.5 times screen width for sharper zooming; a 1080 px wide screen gives a
            // 1620 px wide bitmap.
            float scale = 1.5f;
            pdfBitmap = renderBitmap((int) (App.getDevice().getScreenWidth() * scale));

            closePdf();
          }
          // View.post moves the hand-off to the UI thread. The field is cleared afterwards so the
          // image view holds the only reference here.
          post(new Runnable() {
            @Override
            public void run() {
              if (!isZombie) {
                imageView.setImageBitmap(pdfBitmap);
                pdfBitmap = null;
                delegate.onContentReady();
              }
            }
          });
        }
      }
    });
  }

  @Override
  public void setStory(Story story) {
    this.story = story;
  }

  @Override
  public void onDestroy() {
    // Stops any download callback still in flight from rendering or touching the views after
    // teardown.
    isZombie = true;

    if (localPdfFile != null) {
      localPdfFile.delete();
      localPdfFile = null;
    }

    if (pdfBitmap != null) {
      pdfBitmap = null;
    }

    imageView.setImageBitmap(null);

    // prevent leaks
    delegate = null;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Always reports the event as consumed, so while touch is disabled nothing below this view
    // receives it either.
    if (touchEnabled) {
      super.dispatchTouchEvent(event);
    }
    return true;
  }

  /**
   * Needs localPdfFile. On an IOException the renderer stays null, pdfPage stays null, and
   * renderBitmap then returns null.
   */
  private void openPdf() {
    if (localPdfFile == null) {
      return;
    }
    long time = System.currentTimeMillis();

    try {
      ParcelFileDescriptor pfd = ParcelFileDescriptor.open(localPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
      renderer = new PdfRenderer(pfd);
    } catch (IOException ex) {
      App.getLog().w("PDF renderer couldn't use file for %s: %s", url, ex.toString());
      return;
    }

    int numPages = renderer.getPageCount();
    // Other page counts are only logged; page 0 is still used.
    if (numPages != 1) {
      App.getLog().w("PDF renderer malformed PDF (%d pages) for %s", numPages, url);
    }

    pdfPage = renderer.openPage(0);
    App.getLog().i("PDF for %s opened in %dms", url, System.currentTimeMillis() - time);
  }

  private void closePdf() {
    if (pdfPage != null) {
      pdfPage.close();
      pdfPage = null;
    }
    if (renderer != null) {
      renderer.close();
      renderer = null;
    }
  }

  private Bitmap renderBitmap(int width) {
    if (pdfPage == null) {
      return null;
    }
    long time = System.currentTimeMillis();
    float scale = 1.0f;
    width *= scale;
    // Height keeps the page's aspect ratio: a 612 x 792 page at width 1620 gives 1620 * 792 / 612
    // = 2096.
    int height = (int) (width * ((float)pdfPage.getHeight() / pdfPage.getWidth()));

    Bitmap bit;
    boolean memory = false;
    try {
      bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError oom) {
      width /= 4;
      height /= 4;
      memory = true;
      try {
        bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      } catch (OutOfMemoryError oom2) {
        App.getLog().i("PDF for %s can't render (OOM)", url);
        return null;
      }
    }
    // Fills the bitmap with opaque white first, so parts of the page that render leaves unpainted
    // show white instead of transparent.
    bit.eraseColor(0xffffffff);
    pdfPage.render(bit, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    App.getLog().i("PDF for %s rendered at %d x %d (x%f)%s in %dms", url, width, height, scale, (memory ? "!MEMORY!" : ""), System.currentTimeMillis() - time);
    return bit;
  }

  /**
   * Streams the body into a new temp file in 2 KB chunks. On an IOException the partial file is
   * deleted and null is returned; with no body, null is returned without creating a file.
   */
  private File saveResponse(Response response) {
    long time = System.currentTimeMillis();

    File file = null;

    ResponseBody body = response.body();
    if (body != null) {
      try {
        file = File.createTempFile("pdf", null);
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
          try (InputStream is = body.byteStream()) {
            byte[] buff = new byte[2048];
            int i;
            while ((i = is.read(buff, 0, buff.length)) != -1) {
              fos.write(buff, 0, i);
            }
          }
        }
        App.getLog().i("PDF for %s saved in %dms", url, System.currentTimeMillis() - time);
      } catch (IOException ex) {
        if (file != null) {
          file.delete();
        }
        file = null;
        App.getLog().w("PDF renderer for %s couldn't create file: %s", url, ex.toString());
      }
    }
    return file;
  }

  /**
   * The spacer's visibility is the record of whether the appbar is shown; the delegate is told
   * only when that visibility actually changes.
   */
  private void applyAppbarVisibility(boolean isVisible) {
    int newVisibility = isVisible ? VISIBLE : GONE;
    if (spacer.getVisibility() != newVisibility) {
      spacer.setVisibility(newVisibility);


      if (delegate != null) {
        delegate.showAppbar(isVisible);
      }
    }
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onResume() {
  }

  /**
   * Hotspot rectangles are compared in the same coordinate space as the tap point. For x 0.1, y
   * 0.2, w 0.3, h 0.1 the rect runs from (0.1, 0.2) to (0.4, 0.3), so a tap at (0.25, 0.25) hits
   * it.
   */
  private void openStoryAtPoint(PointF pt) {

    if (story != null) {
      JSONArray pdfHotspots = story.pdfHotspots();

      for (int i = 0; i < pdfHotspots.length(); ++i) {
        try {
          JSONObject hotspot = pdfHotspots.getJSONObject(i);
          JSONArray hotspotArr = hotspot.optJSONArray("hotspots");
          if (hotspotArr != null) {
            for (int j = 0; j < hotspotArr.length(); ++j) {
              JSONObject data = hotspotArr.getJSONObject(j);

              // optDouble returns NaN for a missing key, and a RectF with NaN edges contains no
              // point, so such an entry never matches.
              float x = (float) data.optDouble("x");
              float y = (float) data.optDouble("y");
              float w = (float) data.optDouble("w");
              float h = (float) data.optDouble("h");

              RectF r = new RectF(x, y, x + w, y + h);

              if (r.contains(pt.x, pt.y)) {
                String tmpUrl = hotspot.optString("url");
                if (!TextUtils.isEmpty(tmpUrl)) {
                  final String fTargetUrl = story.resolveRelativeUrl(tmpUrl);

                  if (!TextUtils.isEmpty(fTargetUrl)) {
                    touchEnabled = false;
                    highlightView.setAlpha(0f);
                    highlightView.setVisibility(VISIBLE);

                    Point pt1 = imageView.normalizedToPixels(x, y);
                    Point pt2 = imageView.normalizedToPixels(x + w, y + h);

                    // Converts the rectangle's corners to pixels and pins the highlight to the
                    // parent's top-left with margins, so it sits over the tapped area.
                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(pt2.x - pt1.x, pt2.y - pt1.y);
                    lp.leftMargin = pt1.x;
                    lp.topMargin = pt1.y;
                    lp.topToTop = LayoutParams.PARENT_ID;
                    lp.startToStart = LayoutParams.PARENT_ID;
                    highlightView.setLayoutParams(lp);

                    requestLayout();

                    // The URL opens only after the 200 ms fade-in finishes, and touch is restored
                    // only then.
                    highlightView.animate().setDuration(200).alpha(1.0f).setListener(new AnimatorListener() {
                      @Override
                      public void onAnimationFinish() {
                        openUrl(fTargetUrl);
                        touchEnabled = true;
                        highlightView.setVisibility(GONE);
                      }
                    }).start();
                    break;
                  }
                }
              }
            }
          }
        } catch (JSONException e) {
          App.getLog().w("Malformed PDF hotspot array");
        }
      }
    }
  }

  /**
   * In-app navigation is tried first; only when the activity does not handle the URL is it
   * launched externally, and the external-link event is tracked only if that launch succeeds.
   */
  private void openUrl(String url) {
    boolean bUsed = delegate.contentActivity().navigateToUrl(url);

    if (!bUsed) {
      bUsed = WebViewHelperClient.launchUrl(delegate.contentActivity(), null, url);
      if (bUsed) {
        App.getAnalytics().trackExternalLinkOpened(url, "ArticleView", story, null);
        App.getLog().i("Content external open %s", url);
      }
    }
  }
}
