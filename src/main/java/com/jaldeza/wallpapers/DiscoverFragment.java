/*
 * Shows wallpapers in a two-column grid whose first item spans the full width, loads more pages as
 * the user scrolls to the end, and opens a search screen from the toolbar. onViewCreated builds
 * the grid and copies the user id, status and login flag from HomeActivity's static fields. It
 * then starts the first load through checkInternetAndLoad, and later pages come from the scroll
 * listener. Every load fetches 30 items through WallpaperFetcher and appends them to the one
 * wallpapers list that backs the adapter. onResume and setUserVisibleHint both copy a favourite
 * flag saved in shared preferences onto the matching loaded wallpaper, and onResume also warns
 * when the device is offline.
 */
package com.jaldeza.wallpapers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldeza.wallpapers.adapter.WallpaperAdapter;
import com.jaldeza.wallpapers.modal.Wallpapers;
import com.jaldeza.wallpapers.utils.NetworkChecker;
import com.jaldeza.wallpapers.utils.WallpaperFetcher;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment {

    RecyclerView recyclerView;
    public View rootView;
    SharedPreferences preferences;
    /**
     * Scratch values for the end-of-list check in the scroll listener, refreshed on each downward
     * scroll.
     */
    int visibleItemCount;
    int totalItemCount;
    WallpaperAdapter adapter;
    /**
     * Number of the page most recently requested. It starts at 1 for the first load, and the
     * scroll listener raises it before each further request.
     */
    int pageNumber = 1;
    // True while a scroll-triggered page is on its way.
    boolean loadingPage;
    String wallpaperType;
    /**
     * Backing list for the grid. Loaded pages are appended here and the adapter reads this same
     * list, so it keeps growing across pages.
     */
    List<Wallpapers> wallpapers = new ArrayList<>();
    private GridLayoutManager layoutManager;
    /**
     * These are copied from HomeActivity in onViewCreated. Until then loggedIn is false, so the
     * favourite sync in setUserVisibleHint does nothing before the view exists.
     */
    String userId = null;
    String userStatus = null;
    boolean loggedIn = false;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the activity to rebuild its menu. Together with setHasOptionsMenu, this makes
        // onCreateOptionsMenu run for this fragment so the search item appears.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        wallpaperType = getActivity().getString(R.string.recent);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to 500 off-screen item views ready without rebinding them when they scroll back
        // into view.
        recyclerView.setItemViewCacheSize(500);
        // The first position takes both columns and every other item takes one, e.g. item 0 fills
        // row one while items 1 and 2 share row two.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1;
            }
        });

        // A user id of 0 is sent as an empty string in every request and in the search intent.
        userId = String.valueOf(HomeActivity.userId);
        if (userId.equals("0")) {
            userId = "";
        }
        userStatus = HomeActivity.userStatus;
        loggedIn = HomeActivity.isLoggedIn;
        // Stable ids are requested on this first adapter only; loadWallpapers later installs a new
        // adapter without them.
        adapter = new WallpaperAdapter(getActivity(), wallpapers);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        rootView = view;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();

                    int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();

                    // The end is reached when the first visible index plus the visible child count
                    // covers the item count. For example, 24 + 6 >= 30. While that page is on its
                    // way, further downward scroll events start no other fetch.
                    if (!loadingPage && firstVisibleItemIndex + visibleItemCount >= totalItemCount) {
                        //End of list
                        loadingPage = true;
                        // The page counter is raised before the request is sent, and neither
                        // callback changes it back.
                        pageNumber++;
                        WallpaperFetcher fetcher = new WallpaperFetcher();
                        // Requests the next 30 items. The shared list and the loadingPage flag are
                        // only touched in the callbacks, once the response or failure arrives.
                        fetcher.fetchWallpapers(getContext(), "discover", wallpaperType, userId, Integer.toString(
                                pageNumber), "30", rootView, new WallpaperFetcher.WallpapersCallback() {
                            @Override
                            public void onWallpapersLoaded(List<Wallpapers> wallpapersList) {
                                loadingPage = false;
                                // Appends rather than replaces, so earlier pages stay above the
                                // new items. notifyDataSetChanged goes to whichever adapter the
                                // field holds at that moment.
                                wallpapers.addAll(wallpapersList);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onWallpapersFailed() {
                                // Clearing the flag on failure lets the next downward scroll at
                                // the end start another request.
                                loadingPage = false;
                            }
                        });
                    }
                }
            }
        });
        // Runs last, so the adapter and the scroll listener exist before any data arrives.
        checkInternetAndLoad();
    }

    /**
     * Loads the current page when NetworkChecker reports a connection. Otherwise it shows a
     * snackbar that stays until acted on; its Retry action finishes the activity and starts it
     * again with its own intent, which builds this fragment anew.
     */
    public void checkInternetAndLoad() {
        NetworkChecker checker = new NetworkChecker(getActivity().getApplicationContext());
        if (checker.isConnected()) {
            loadWallpapers();
        } else {
            Snackbar snackbar = Snackbar.make(recyclerView, getActivity().getString(R.string.no_internet), Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            TextView snackBarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            // Recolors the snackbar's message, found through the support library's snackbar_text
            // id.
            snackBarTextView.setTextColor(getResources().getColor(R.color.whitePrimary));
            snackbar.setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                    startActivity(getActivity().getIntent());
                }
            });
            snackbar.show();
        }
    }

    /**
     * Fetches the page in pageNumber, which is 1 on the first call. On success it appends the
     * items and installs a fresh adapter over the same list. Only a success callback is passed, so
     * a failed load changes nothing here.
     */
    public void loadWallpapers() {
        WallpaperFetcher fetcher = new WallpaperFetcher();
        fetcher.fetchWallpapers(getContext(), getActivity().getString(R.string.discover), wallpaperType, userId, Integer.toString(pageNumber),
                "30", rootView, new WallpaperFetcher.WallpapersCallback() {
                    @Override
                    public void onWallpapersLoaded(List<Wallpapers> wallpapersList) {
                        wallpapers.addAll(wallpapersList);
                        adapter = new WallpaperAdapter(getActivity(), wallpapers);
                        recyclerView.setAdapter(adapter);
                    }
                });
    }

    /**
     * Builds the search item in the toolbar and routes submitted queries to SearchActivity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_discover, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to the searchable configuration declared for the host activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query opens SearchActivity with the query under "search" and the
                // possibly empty user id under "user_id". Returning false lets the SearchView
                // carry on with its default submit handling.
                if (query.length() > 0) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    intent.putExtra("search", query);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                } else {
                    Snackbar.make(recyclerView, "Please enter a search term", Snackbar.LENGTH_LONG).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // SearchView hands no empty query to onQueryTextSubmit: its search key shows the hint for
        // one itself and passes any other query on.
        ((TextView) searchView.findViewById(R.id.search_src_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Trimming means a query of only spaces, such as "   ", gets the hint instead of a
                // search.
                if (textView.getText().toString().trim().isEmpty()) {
                    Snackbar.make(recyclerView, "Please enter a search term", Snackbar.LENGTH_LONG).show();
                } else {
                    // Passing true submits the query, which calls onQueryTextSubmit above.
                    // Returning true then marks the key press as handled.
                    searchView.setQuery(textView.getText(), true);
                }
                return true;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Runs on every return to the fragment. It warns when offline, with the same restart action as
     * checkInternetAndLoad, and for a logged-in user it refreshes the favourite flag of the
     * wallpaper recorded in preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        NetworkChecker checker = new NetworkChecker(getActivity().getApplicationContext());
        if (!checker.isConnected()) {
            Snackbar snackbar = Snackbar.make(recyclerView, getActivity().getString(R.string.no_internet), Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            TextView snackBarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            snackBarTextView.setTextColor(getResources().getColor(R.color.whitePrimary));
            snackbar.setAction(R.string.retry, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                    startActivity(getActivity().getIntent());
                }
            });
            snackbar.show();
        }
        if (loggedIn) {
            preferences = getActivity().getApplicationContext()
                    .getSharedPreferences(getString(R.string.favorite),
                            Context.MODE_PRIVATE);
            // Preferences hold one wallpaper id and its favourite value under separate keys. A
            // missing id reads as null, and equals(null) is false, so no wallpaper matches and
            // nothing changes.
            String wallpaperId = preferences.getString(getString(R.string.wallpaper_id)
                    , null);
            int max = wallpapers.size();
            for (int index = 0; index < max; index++) {
                // Every wallpaper whose id equals the stored one gets the flag, e.g. a stored id
                // of "42" updates each loaded item with id "42". The list is scanned in full even
                // after a match.
                if (wallpapers.get(index).getWallpaper_id().equals(wallpaperId)) {
                    String wallpaperIsFavorite = preferences.getString(getString
                            (R.string.favorite), null);
                    if (wallpaperIsFavorite != null) {
                        wallpapers.get(index).setIs_favorite(wallpaperIsFavorite);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Repeats the favourite sync from onResume whenever the pager shows this tab, so the grid
     * reflects the stored flag each time the tab is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && loggedIn) {
            preferences = getActivity().getApplicationContext()
                    .getSharedPreferences(getString(R.string.favorite),
                            Context.MODE_PRIVATE);
            String wallpaperId = preferences.getString(getString(R.string.wallpaper_id)
                    , null);
            int max = wallpapers.size();
            for (int index = 0; index < max; index++) {
                if (wallpapers.get(index).getWallpaper_id().equals(wallpaperId)) {
                    String wallpaperIsFavorite = preferences.getString(getString
                            (R.string.favorite), null);
                    if (wallpaperIsFavorite != null) {
                        wallpapers.get(index).setIs_favorite(wallpaperIsFavorite);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
