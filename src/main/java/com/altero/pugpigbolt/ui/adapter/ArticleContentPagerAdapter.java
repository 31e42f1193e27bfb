/*
 * Supplies a view pager with one ContentFragment per story, building each page on demand and
 * packing the source screen, feed id and the story's text into its arguments. An empty story list
 * still yields a single page that carries no story.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentFragment;

import java.util.List;

public class ArticleContentPagerAdapter extends FragmentStatePagerAdapter
{
	private final String sourceScreen;
	private final String feedId;
	private final List<Story> articles;

	/**
	 * Construct a new {@link ArticleContentPagerAdapter} with specific attributes.
	 */
	public ArticleContentPagerAdapter(FragmentManager fm, String sourceScreen, String feedId, List<Story> articles)
	{
		// only the current fragment is resumed; the others are kept at STARTED.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.sourceScreen = sourceScreen;
		this.feedId = feedId;
		this.articles = articles;
	}

	@Override
	public Fragment getItem(int position)
	{
		ContentFragment articleFragment = new ContentFragment();
		Bundle args = new Bundle();
		args.putString("SOURCE_SCREEN", sourceScreen);
		args.putString("FEED_ID", feedId);
		// Covers the empty case: with no stories getCount reports 1, so position 0 still gets a
		// page, but its arguments hold only SOURCE_SCREEN and FEED_ID. The STORY_JSON value is the
		// story's toString() text.
		if (articles.size() > 0 && position < articles.size())
		{
			args.putString("STORY_JSON", articles.get(position).toString());
		}
		articleFragment.setArguments(args);

		return articleFragment;
	}

	@Override
	public int getCount()
	{
		return articles.size() > 0 ? articles.size() : 1;
	}

	public int getArticleIndexOf(Story article)
	{
		int index = 0;

		// Matches by absolute URL, not by object identity, so an equal story taken from another
		// list is still found. With no match the result stays 0, the same as for the first
		// article.
		for (int i = 0; i < articles.size(); i++)
		{
			if (articles.get(i).getAbsoluteUrl().equals(article.getAbsoluteUrl()))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	public Parcelable saveState()
	{
		// Do not save any state.
		return null;
	}
}
