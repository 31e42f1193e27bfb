package com.altero.pugpigbolt.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.ui.fragment.GalleryImageFragment;

import java.util.List;

public class ImageGalleryAdapter extends FragmentStatePagerAdapter
{
    private List<GalleryImage> images;

    public ImageGalleryAdapter(FragmentManager fm, List<GalleryImage> images)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.images = images;
    }

    @Override
    public Fragment getItem(int position)
    {
        GalleryImageFragment articleFragment = new GalleryImageFragment();
        Bundle args = new Bundle();

        // getCount returns images.size(), so this check only matters if the shared list shrinks
        // after the count was read. An out-of-range position then gets a fragment with empty
        // arguments instead of throwing.
        if (position < images.size())
        {
            GalleryImage image = images.get(position);
            args.putString("URL", image.url);
            args.putString("CAPTION", image.caption);
            args.putString("COPYRIGHTMESSAGE", image.copyright);
        }
        articleFragment.setArguments(args);

        return articleFragment;
    }

    @Override
    public int getCount()
    {
        return images.size();
    }

    @Override
    public Parcelable saveState()
    {
        // Do not save any state.
        return null;
    }


    /**
     * Fields are package-visible so the adapter reads them directly; only the URL has a getter.
     */
    public static class GalleryImage
    {
        final String url;
        final String caption;
        final String copyright;

        public GalleryImage(String url, String caption, String copyright)
        {
            this.url = url;
            this.caption = caption;
            this.copyright = copyright;
        }

        public String getUrl() {
            return url;
        }
    }

}
