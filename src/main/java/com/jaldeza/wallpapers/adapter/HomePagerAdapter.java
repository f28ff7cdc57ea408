package com.jaldeza.wallpapers.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jaldeza.wallpapers.CategoryFragment;
import com.jaldeza.wallpapers.DiscoverFragment;
import com.jaldeza.wallpapers.FavoriteFragment;
import com.jaldeza.wallpapers.WallpaperListFragment;

/**
 * Supplies the home tabs by position. FragmentStatePagerAdapter may destroy and re-create them, so
 * each call builds a new instance.
 */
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
        // Only positions 0-3 produce a fragment, so count must not exceed 4.
        Fragment fragment = null;
        switch (position) {
            case 0:
                CategoryFragment categoryFragment = new CategoryFragment();
                fragment = categoryFragment;
                break;
            case 1:
                WallpaperListFragment recentFragment = new WallpaperListFragment();
                fragment = recentFragment;
                break;
            case 2:
                DiscoverFragment discoverFragment = new DiscoverFragment();
                fragment = discoverFragment;
                break;
            case 3:
                FavoriteFragment favoriteFragment = new FavoriteFragment();
                fragment = favoriteFragment;
                break;
        }
        // For any other position, this is null.
        return fragment;
    }
}
