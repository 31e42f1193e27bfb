package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StandInServer;
import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.views.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A timeline whose feed can't be fetched (content server down, nothing cached) shows its error
 * view; its retry, once the server is back, loads the stories.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineOfflineTest {

    @Test
    public void timelineShowsItsErrorWhileTheServerIsDownAndRetryLoadsIt() throws Exception {
        AppHost.startProcess();
        AppHost.awaitReady();
        AppHost.idleUntil(() -> App.getCatalogFeed().getSynchronousState() instanceof FeedSuccess);
        StandInServer.stop();

        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        AppHost.idleUntil(() -> tabs.<ViewPager>findViewById(R.id.viewpager).getAdapter() != null);
        View page = ((TimelinePagerAdapter) tabs.<ViewPager>findViewById(R.id.viewpager).getAdapter()).activeFragment.getView();
        View error = page.findViewById(R.id.timeline_error);
        // idleUntil's result is asserted, so a condition that never holds fails here rather than
        // at a later read.
        assertTrue(AppHost.idleUntil(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("Could not load the stories", ((TextView) error.findViewById(R.id.loading_error_title)).getText().toString());
        assertFalse(App.getTimelineByFeedIdSynchronously("news").hasLoadedContent());

        // The server must be back before the retry click, or the retry would meet the same
        // failure.
        StandInServer.start();
        error.findViewById(R.id.loading_error_retry).performClick();
        assertTrue(AppHost.idleUntil(() -> App.getTimelineByFeedIdSynchronously("news").hasLoadedContent()));
        // The loaded content is shown on the main thread, so the looper is idled before the error
        // view's visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, error.getVisibility());
    }
}
