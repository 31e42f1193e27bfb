/*
 * Pages through storefront filter groups, one page per group name in the filters list, and asks
 * the parent StorefrontGroupFragment to build each page and its title. Positions and group names
 * map both ways through that one list. setPrimaryItem keeps activeFragment pointing at the page
 * now shown.
 */
package com.altero.pugpigbolt.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.altero.pugpigbolt.ui.fragment.StorefrontFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;

import java.util.ArrayList;

public class StorefrontPagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Set only by setPrimaryItem, so it is null until the pager first picks a primary page;
	 * callers read it directly.
	 */
	public StorefrontFragment activeFragment;
	private final StorefrontGroupFragment parent;
	private final ArrayList<String> filters;

	public StorefrontPagerAdapter(FragmentManager fm, StorefrontGroupFragment parent, ArrayList<String> filters)
	{
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.parent = parent;
		this.filters = filters;
	}

	@Override
	public int getCount()
	{
		return filters.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		// setPrimaryItem casts each primary page to StorefrontFragment, so the parent must return
		// that type here.
		return parent.fragmentForGroup(filters.get(position));
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return parent.titleForGroup(filters.get(position));
	}

	/*
	 * Return the filter group at a particular position in the pager.
	 */
	public String getFilterGroup(int position)
	{
		return filters.get(position);
	}

	/*
	 * Return the position with the swiper for a given filter group,
	 * or -1 if there is none.
	 */
	public int indexOfFilterGroup(String groupFilter)
	{
		// indexOf compares with equals, so a group name with the same text is found even if it is
		// a different String object.
		return filters.indexOf(groupFilter);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		if (activeFragment != object)
		{
			activeFragment = (StorefrontFragment) object;
		}
	}
}
