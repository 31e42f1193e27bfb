/*
 * Sends a story to the app's share service as a share or a calendar event, each gated by a check
 * on the story: a non-empty share url, or a title plus positive start and end dates.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

public class ShareStory {

  public void shareItem(Story story) {
    if (story.isShareable()) {
      App.getShare().sendShareIntent(story);
      App.getAnalytics().trackShareOpened(null, story, story.indexInTimeline);
    }
  }

  public void addToCalendar(Story story) {
    if (story.isCalendarEvent()) {
      final Timeline timeline = App.getTimelineByFeedIdSynchronously(story.getFeedId());
      // The story's url goes through its own timeline's rewriter, via sourceURL, before it reaches
      // the calendar intent.
      final URLRewriter urlWriter = timeline.getUrlRewriter();
      App.getShare().sendCalendarIntent(story.getTitle(),
                                        story.getLocation(),
                                        story.getDescription(),
                                        urlWriter.sourceURL(story.getUrl()),
                                        story.isAllDay(),
                                        story.getStartDate(),
                                        story.getEndDate());
    }
  }
}
