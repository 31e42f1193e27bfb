/*
 * Runs the metered paywall end to end under Robolectric, calling the timeline page's JavaScript
 * bridges directly because no script runs. Three locked stories are passed to shouldViewWidget
 * first, so the members-only story asked about next gets "false" and a PaywallActivity start. The
 * test then checks a paid edition's paywall prices, opens the members-only story, and taps the
 * inline paywall's buttons. The steps share one meter and one started-activity queue per activity,
 * so their order matters.
 */
package com.altero.pugpigbolt.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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
        // Waits for both the bridged web view and all three news stories, since get(2) below needs
        // the third one.
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.timelineWebView(tabs, "news") != null
                && App.getTimelineByFeedIdSynchronously("news").getArticles().size() == 3));
        WebView timelineView = ReaderHost.timelineWebView(tabs, "news");
        Story membersOnly = App.getTimelineByFeedIdSynchronously("news").getArticles().get(2);

        // the reader has opened three other protected stories this period (the page asks
        // shouldViewWidget before each)
        Object timelineBridge = shadowOf(timelineView).getJavascriptInterface("pugpigBridgeService");
        // Three distinct locked ids fill the period's allowance; each is still let through with
        // "true".
        for (String id : new String[] {"m1", "m2", "m3"}) {
            String story = "{\"x-id\":\"" + id + "\",\"feedid\":\"news\",\"entry\":{\"id\":\"" + id + "\",\"paywall_locked\":true}}";
            assertEquals("true", ReaderHost.call(timelineBridge, "shouldViewWidget", story));
        }
        // The fourth locked story is refused, and the paywall start is posted to the main looper,
        // so it is idled before nextStarted checks and consumes that intent.
        assertEquals("false", ReaderHost.call(timelineBridge, "shouldViewWidget", membersOnly.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        ReaderHost.nextStarted(tabs, PaywallActivity.class);

        // a locked page of the paid weekly edition: its paywall offers the subscription and the
        // edition, priced as the store lists them
        String editionPage = "{\"x-id\":\"w1\",\"feedid\":\"weekly-1\",\"originalBaseURL\":\"https://localhost:18443/feeds/weekly-1.json\","
                + "\"entry\":{\"id\":\"w1\",\"url\":\"../stories/weekly-1/w1.html\",\"paywall_locked\":true}}";
        // A locked edition page is refused as well; the resulting paywall start is queued like the
        // one above.
        assertEquals("false", ReaderHost.call(timelineBridge, "shouldViewWidget", editionPage));
        shadowOf(Looper.getMainLooper()).idle();
        // The buttons' texts include store prices, so the test waits until the edition's price has
        // loaded.
        assertTrue(ReaderHost.idleUntil(() -> App.getAuth().storePrice("edition_weekly_1") != null));
        PaywallActivity offerScreen = ReaderHost.startNext(tabs, PaywallActivity.class);
        offerScreen.onEnterAnimationComplete(); // (the device's part: its enter transition ends)
        shadowOf(Looper.getMainLooper()).idle();
        // The always-true test takes the first PaywallFragment that has a view.
        PaywallFragment offer = ReaderHost.find(offerScreen, PaywallFragment.class, f -> true);
        assertEquals("Subscribe from £4.99 every month to keep reading.", ((TextView) ReaderHost.viewOf(offer, R.id.paywall_subscribe_button)).getText().toString());
        assertEquals("Buy this edition for £1.99", ((TextView) ReaderHost.viewOf(offer, R.id.paywall_purchase_button)).getText().toString());
        assertTrue(ReaderHost.viewOf(offer, R.id.paywall_subscribe_button).isShown() && ReaderHost.viewOf(offer, R.id.paywall_purchase_button).isShown());

        // The story is opened through the "bridge" interface, a different object from the
        // pugpigBridgeService used for the meter.
        ReaderHost.bridge(timelineView).viewArticle(membersOnly.toString());
        ContentActivity content = ReaderHost.startNext(tabs, ContentActivity.class);
        // The pager resumes only the current page, so a non-null result means the story's page is
        // on screen.
        assertTrue(ReaderHost.idleUntil(() -> ReaderHost.currentPage(content) != null));
        ContentFragment page = ReaderHost.currentPage(content);
        assertEquals(View.VISIBLE, ReaderHost.viewOf(page, R.id.paywall_container).getVisibility());
        PaywallFragment paywall = (PaywallFragment) page.getChildFragmentManager().findFragmentById(R.id.paywall_container);

        // nextStarted consumes each intent it checks, so the subscribe check below sees only the
        // start from the second click.
        ReaderHost.viewOf(paywall, R.id.paywall_sign_in_button).performClick();
        ReaderHost.nextStarted(content, LoginActivity.class);
        ReaderHost.viewOf(paywall, R.id.paywall_subscribe_button).performClick();
        ReaderHost.nextStarted(content, SubscribeActivity.class);
    }
}
