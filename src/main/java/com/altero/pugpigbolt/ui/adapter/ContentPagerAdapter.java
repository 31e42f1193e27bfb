/*
 * Single-page form of the content pager: getCount is fixed at 1, and its only ContentFragment
 * receives the source screen and one URL as arguments.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.ui.fragment.ContentFragment;

public class ContentPagerAdapter extends FragmentStatePagerAdapter
{
    private final String sourceScreen;
    private final String url;

    public ContentPagerAdapter(FragmentManager fm, String sourceScreen, String url)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.sourceScreen = sourceScreen;
        this.url = url;
    }

    @Override
    public Fragment getItem(int position)
    {
        // A new fragment is made on each call and position is ignored, since with a count of 1 the
        // pager only asks for position 0.
        ContentFragment articleFragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString("SOURCE_SCREEN", sourceScreen);
        args.putString("URL", this.url);

        articleFragment.setArguments(args);

        return articleFragment;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Parcelable saveState()
    {
        // Do not save any state.
        return null;
    }
}
