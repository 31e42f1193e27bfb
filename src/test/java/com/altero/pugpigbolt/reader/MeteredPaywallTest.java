package com.altero.pugpigbolt.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.LoginActivity;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The stock config's metered paywall lets a reader open 3 protected stories a period; the news
 * feed's "Members only" story is protected.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteredPaywallTest {

    @Test
    public void storyPastTheMeterShowsThePaywallWithSignInAndSubscribe() throws Exception {
        ReaderHost.startApp();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.timelineWebView(tabs, "news") != null
                && App.getTimelineByFeedIdSynchronously("news").getArticles().size() == 3));
        WebView timelineView = ReaderHost.timelineWebView(tabs, "news");
        Story membersOnly = App.getTimelineByFeedIdSynchronously("news").getArticles().get(2);

        // the reader has opened three other protected stories this period (the page asks
        // shouldViewWidget before each)
        Object timelineBridge = shadowOf(timelineView).getJavascriptInterface("pugpigBridgeService");
        for (String id : new String[] {"m1", "m2", "m3"}) {
            String story = "{\"x-id\":\"" + id + "\",\"feedid\":\"news\",\"entry\":{\"id\":\"" + id + "\",\"paywall_locked\":true}}";
            assertEquals("true", ReaderHost.call(timelineBridge, "shouldViewWidget", story));
        }
        assertEquals("false", ReaderHost.call(timelineBridge, "shouldViewWidget", membersOnly.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        ReaderHost.nextStarted(tabs, PaywallActivity.class);

        ReaderHost.bridge(timelineView).viewArticle(membersOnly.toString());
        ContentActivity content = ReaderHost.startNext(tabs, ContentActivity.class);
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.currentPage(content) != null));
        ContentFragment page = ReaderHost.currentPage(content);
        assertEquals(View.VISIBLE, ReaderHost.viewOf(page, R.id.paywall_container).getVisibility());
        PaywallFragment paywall = (PaywallFragment) page.getChildFragmentManager().findFragmentById(R.id.paywall_container);

        ReaderHost.viewOf(paywall, R.id.paywall_sign_in_button).performClick();
        ReaderHost.nextStarted(content, LoginActivity.class);
        ReaderHost.viewOf(paywall, R.id.paywall_subscribe_button).performClick();
        ReaderHost.nextStarted(content, SubscribeActivity.class);
    }
}
