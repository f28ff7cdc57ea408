/*
 * Supplies the home pager's tabs, creating a new fragment for each position the pager asks for:
 * categories, wallpaper list, discover and favourites, in that order. The page count is whatever
 * the caller passes in.
 */
package com.jaldeza.wallpapers.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jaldeza.wallpapers.CategoryFragment;
import com.jaldeza.wallpapers.DiscoverFragment;
import com.jaldeza.wallpapers.FavoriteFragment;
import com.jaldeza.wallpapers.WallpaperListFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    int count;

    public HomePagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 fall through the switch and return null, so a count above 4
        // would ask for pages that have no fragment.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new CategoryFragment();
                break;
            case 1:
                fragment = new WallpaperListFragment();
                break;
            case 2:
                fragment = new DiscoverFragment();
                break;
            case 3:
                fragment = new FavoriteFragment();
                break;
        }
        return fragment;
    }
}
