/*
 * Shows the user's favourite wallpapers in a two-column staggered grid. They are reloaded whenever
 * the fragment resumes, or when its pager tab becomes visible while it is already resumed. Each
 * load asks WallpaperFetcher for the first 30 favourites, empties the shared wallpapers list and
 * refills it from the response. A placeholder layout is shown when nothing comes back. The user id
 * and login state are copied from HomeActivity's static fields when the view is created.
 */
package com.jaldeza.wallpapers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaldeza.wallpapers.adapter.WallpaperAdapter;
import com.jaldeza.wallpapers.modal.Wallpapers;
import com.jaldeza.wallpapers.utils.WallpaperFetcher;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment {

    RecyclerView recyclerView;
    WallpaperAdapter adapter;
    /**
     * This never changes, so every request asks for page 1 only.
     */
    int page = 1;
    String wallpaperType = "recent";
    /**
     * Backing list shared with the adapter; each load clears it before filling it again.
     */
    List<Wallpapers> wallpapers = new ArrayList<>();
    List<Wallpapers> buffer = new ArrayList<>();
    public View rootView;
    String userId = null;
    String userStatus = null;
    boolean loggedIn = false;
    RelativeLayout noFavoritesHolder;
    private StaggeredGridLayoutManager layoutManager;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Fixed size tells the RecyclerView that changes to its items do not alter its own
        // dimensions, so item changes need no full relayout of the list's bounds.
        recyclerView.setHasFixedSize(true);
        noFavoritesHolder = (RelativeLayout) view.findViewById(R.id.no_favorite_holder);
        // An id of 0 is sent as an empty string.
        userId = String.valueOf(HomeActivity.userId);
        if (userId.equals("0")) {
            userId = "";
        }
        userStatus = HomeActivity.userStatus;
        loggedIn = HomeActivity.isLoggedIn;
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WallpaperAdapter(getActivity(), wallpapers);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        rootView = view;
    }

    /**
     * Reloads on every resume, so the list is fetched again each time the fragment comes back into
     * view.
     */
    @Override
    public void onResume() {
        super.onResume();
        WallpaperFetcher fetcher = new WallpaperFetcher();
        fetcher.fetchWallpapers(getContext(), getActivity().getString(R.string.favorite), wallpaperType, userId, Integer.toString(page), "30"
                , rootView, new WallpaperFetcher.WallpapersCallback() {
                    @Override
                    public void onWallpapersLoaded(List<Wallpapers> wallpapersList) {
                        // Clearing inside the callback keeps the old items on screen until the
                        // response arrives. With no results only the placeholder is shown;
                        // otherwise the placeholder is hidden and the grid is told to redraw.
                        clearWallpapers();
                        wallpapers.addAll(wallpapersList);
                        if (wallpapers.size() == 0) {
                            noFavoritesHolder.setVisibility(View.VISIBLE);
                        } else {
                            noFavoritesHolder.setVisibility(View.INVISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may call this before the tab is attached; onResume loads it then.
        if (isVisibleToUser && isResumed()) {
            WallpaperFetcher fetcher = new WallpaperFetcher();
            fetcher.fetchWallpapers(getContext(), getActivity().getString(R.string.favorite), wallpaperType, userId,
                    Integer.toString(page), "30", rootView, new WallpaperFetcher.WallpapersCallback() {
                        @Override
                        public void onWallpapersLoaded(List<Wallpapers> wallpapersList) {
                            clearWallpapers();
                            wallpapers.addAll(wallpapersList);
                            if (wallpapers.size() == 0) {
                                noFavoritesHolder.setVisibility(View.VISIBLE);
                            } else {
                                noFavoritesHolder.setVisibility(View.INVISIBLE);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    /**
     * Removes items from the front one at a time, size times, and then reports the whole range at
     * once. For example, with 3 items it removes index 0 three times and notifies positions 0 to
     * 2. An empty list is left alone with no notification.
     */
    public void clearWallpapers() {
        int size = wallpapers.size();
        if (size > 0) {
            for (int index = 0; index < size; index++) {
                wallpapers.remove(0);
            }
            adapter.notifyItemRangeRemoved(0, size);
        }
    }
}
