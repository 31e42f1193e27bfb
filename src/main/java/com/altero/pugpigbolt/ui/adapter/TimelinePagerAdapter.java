/*
 * Builds one FeedTimelineFragment page per feed reference. The titles, feed ids and hidden flags
 * are kept in three lists that setFeeds fills together and that are read by position. An optional
 * story anchor, pairing a feed id with a story id, is passed to the first page built for that feed
 * and then dropped. activeFragment tracks the page now shown.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineFragment;

import java.util.ArrayList;

public class TimelinePagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Longer titles are cut to 29 characters plus an ellipsis, so no tab title goes over 30
	 * characters.
	 */
	private static final int maxTitleLength = 30;

	public TimelineFragment activeFragment;
	private final ArrayList<String> titles = new ArrayList<>();
	private final ArrayList<String> feedids = new ArrayList<>();
	private final ArrayList<Boolean> hidden = new ArrayList<>();
	private final String timelineGroup;
	/**
	 * first is a feed id and second a story id. It is not final because getItem clears it after
	 * first use.
	 */
	private Pair<String,String> storyAnchor;

	public TimelinePagerAdapter(FragmentManager fm, ArrayList<FeedReference> feeds, String timelineGroup, Pair<String,String> storyAnchor)
	{
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.timelineGroup = timelineGroup;
		this.storyAnchor = storyAnchor;

		// No notify here: the adapter is not yet attached to a pager, so there is nothing to
		// refresh.
		setFeeds(feeds, false);
	}

	@Override
	public int getCount()
	{
		return titles.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		FeedTimelineFragment feedFragment = new FeedTimelineFragment();
		Bundle args = new Bundle();
		String feedId = getFeedId(position);

		// Used once and then cleared, so a later rebuild of this page, for example after setFeeds,
		// is made without the story id.
		if (storyAnchor != null && feedId != null && feedId.equals(storyAnchor.first)) {
			args.putString("TIMELINE_STORY_ID", storyAnchor.second);
			storyAnchor = null;
		}

		args.putString("TIMELINE_FEED_ID", feedId);
		args.putString("TIMELINE_GROUP", timelineGroup);

		feedFragment.setArguments(args);

		return feedFragment;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		String title = titles.get(position);
		return title;
	}

	/*
	 * Return the feedId for a particular position in the pager.
	 */
	public String getFeedId(int position)
	{
		return feedids.get(position);
	}


	public Boolean isHidden (int position)
	{
		return hidden.get(position);
	}

	/*
	 * Return the position with the swiper for a given feedId,
	 * or -1 if there is none.
	 */
	public int indexOfFeedId(String feedId)
	{
		return feedids.indexOf(feedId);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		if (activeFragment != object)
		{
			// The cast requires every primary page to be a TimelineFragment, as the
			// FeedTimelineFragment pages built in getItem presumably are.
			activeFragment = (TimelineFragment) object;
		}
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Pages are rebuilt whenever the feed list changes, so each one shows its current feed.
		return POSITION_NONE;
	}

	public void setFeeds(ArrayList<FeedReference> feedRefs)
	{
		setFeeds(feedRefs, true);
	}

	/*
	 * Set from a timeline of feeds.
	 */
	private void setFeeds(ArrayList<FeedReference> feedRefs, boolean notify)
	{
		// All three lists are cleared and refilled in one loop, so index i refers to the same feed
		// in each.
		titles.clear();
		feedids.clear();
		hidden.clear();
		for (FeedReference feedRef : feedRefs)
		{
			String title = feedRef.title;

			if (feedRef.isDraft) {
				// The prefix is added before truncation, so it counts toward the 30-character
				// limit.
				title = "[Draft] " + title;
			}
			// Example: a 40-character title keeps its first 29 characters, with trailing spaces
			// trimmed, plus one ellipsis character, giving at most 30 characters.
			if (title.length() > maxTitleLength) {
				title = title.substring(0, maxTitleLength - 1).trim() + '\u2026';
			}
			titles.add(title);
			hidden.add(feedRef.isHidden());
			feedids.add(feedRef.identifier);
		}

		// Only the public setFeeds notifies. With getItemPosition returning POSITION_NONE, that
		// rebuilds every page.
		if (notify) {
			notifyDataSetChanged();
		}
	}
}
