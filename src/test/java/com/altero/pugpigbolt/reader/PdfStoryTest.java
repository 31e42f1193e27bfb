/*
 * Opens the weekly edition's one-page PDF story and checks both that the page is drawn and that a
 * tap on its hotspot opens the linked story. The Config installs ShadowPdfRenderer, so PDFBox
 * renders the page into the app's bitmap. The edition is opened with skipTimeline, and the intent
 * it starts is replayed into a ContentActivity. The test then reads a pixel and sends a tap.
 */
package com.altero.pugpigbolt.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.views.ContentPdfLayout;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The weekly edition's story is a one-page PDF with a hotspot over its headline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class PdfStoryTest {

    @Test
    public void pdfStoryShowsItsPageAndAHotspotTapOpensItsLink() throws Exception {
        ReaderHost.startApp();
        // the storefront page (here over a plain screen) opens the edition straight on its first story
        Activity storefront = Robolectric.buildActivity(Activity.class).setup().get();
        // skipTimeline sends the reader straight to the first story rather than the edition's
        // timeline.
        new PugpigBridgeService().openEdition("{\"editionId\":\"weekly-1\",\"skipTimeline\":true,\"partition\":\"print\",\"autoDownload\":false}");
        assertTrue(ReaderHost.idleUntil(() -> shadowOf(storefront).peekNextStartedActivity() != null));
        Intent opened = shadowOf(storefront).getNextStartedActivity();
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, opened).setup().get();

        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.currentPage(content) != null));
        ContentFragment page = ReaderHost.currentPage(content);
        ZoomableImageView image = ReaderHost.viewOf(page, R.id.imageview);
        // The image's parent shows that the PDF layout was used for this story.
        assertTrue(image.getParent() instanceof ContentPdfLayout);
        // the page is drawn: its blue block (x 0.12-0.88, y 0.14-0.24 of the page) over the white
        assertTrue(ReaderHost.idleUntil(() -> image.getDrawable() != null));
        Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // For a worked example, the sample point is half the width and a fifth of the height (x
        // 0.5, y 0.2). That lies inside the blue block's x 0.12–0.88 and y 0.14–0.24, so it must
        // read as opaque 0xff0000cc.
        assertEquals(0xff0000cc, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 5));

        // a tap inside the hotspot (x 0.1-0.7, y 0.05-0.15 of the page) opens its link
        Point tap = image.normalizedToPixels(0.4f, 0.1f);
        long now = SystemClock.uptimeMillis();
        // The down and up events share the same down time, and the up comes 50 ms later, which
        // makes a short single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        // The clock is advanced past the double-tap timeout plus a 300 ms margin, so a tap held
        // back for a possible second tap is handled before the test reads the intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 300));
        Intent link = shadowOf(content).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), link.getComponent().getClassName());
        // The point (0.4, 0.1) falls inside the hotspot (x 0.1–0.7, y 0.05–0.15), so its link
        // opens as a deep link to the news story.
        assertEquals("https://localhost:18443/stories/news/n1.html", link.getStringExtra(ContentActivity.DEEP_LINK));
    }
}
