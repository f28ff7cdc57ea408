/*
 * Shows community wallpapers in a two-column grid that loads further pages of 30 as the user
 * scrolls, can be re-sorted by recent or popular, and offers an upload button. Every fetch goes
 * through WallpaperFetcher with the current sortOrder, userId and page, and appends the result to
 * wallpapers, the list the adapter was built on. onViewCreated must run first: it reads login
 * state from HomeActivity, stores rootView, builds the adapter and starts the first load. onResume
 * and setUserVisibleHint copy a favorite flag saved in shared preferences back into the matching
 * loaded wallpaper.
 */
package com.jaldeza.wallpapers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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

public class WallpaperListFragment extends Fragment {

    RecyclerView recyclerView;

    FloatingActionButton uploadButton;

    /**
     * Created in the constructor so the adapter and all fetch callbacks share one list instance;
     * entries are appended or removed, and the list is never replaced.
     */
    List<Wallpapers> wallpapers, wallpaperBuffer;
    WallpaperAdapter wallpaperAdapter;

    private StaggeredGridLayoutManager layoutManager;

    /**
     * 1-based page number sent to the server; reset to 1 when the sort changes and incremented by
     * the scroll listener.
     */
    int page = 1;
    /**
     * Empty string when no user is logged in, otherwise the HomeActivity user id as text.
     */
    String userId = null;

    SharedPreferences preferences;
    /**
     * Assigned in onViewCreated, because the local of the same name in onCreateView shadows it;
     * loadWallpapers and the scroll fetch pass it to WallpaperFetcher.
     */
    public  View rootView;
    String userStatus = null;
    boolean loggedIn = false;
    /**
     * Either "recent" or "popular"; showSortDialog maps these to choices 0 and 1.
     */
    String sortOrder = "recent";

    /**
     * Recomputed by the scroll listener on every downward scroll.
     */
    int visibleCount, totalCount, firstVisiblePosition;
    // True while a scroll-triggered page is on its way.
    boolean loadingPage;

    public WallpaperListFragment() {

        wallpapers = new ArrayList<>();
        wallpaperBuffer = new ArrayList<>();
    }

    /**
     * Only the first load goes through this check; scroll and sort fetches call WallpaperFetcher
     * directly.
     */
    public void checkConnectionAndLoad() {

        NetworkChecker networkChecker = new NetworkChecker(getActivity().getApplicationContext());

        if(networkChecker.isNetworkAvailable())
        {
            loadWallpapers();
        }
        else
        {
            Snackbar snackbar = Snackbar.make(recyclerView.getRootView(), R.string.no_internet, Snackbar.LENGTH_INDEFINITE);
            TextView textNoNetwork = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textNoNetwork.setTextColor(getResources().getColor(R.color.whitePrimary));
            // Retry finishes the host activity and starts it again with its original intent, so
            // this fragment is rebuilt from scratch.
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                    startActivity(getActivity().getIntent());
                }
            });
            snackbar.show();
        }

    }

    public void loadWallpapers() {

        // Requests the current page, 1 on the first load, with a page size of "30", and appends
        // the result.
        new WallpaperFetcher().fetchWallpapers(getContext(), getActivity().getString(R.string.community), sortOrder, userId, Integer.toString(page), "30", rootView,
                new WallpaperFetcher.WallpapersCallback() {
                    @Override
                    public void onWallpapersLoaded(List<Wallpapers> wallpaperList) {

                        wallpapers.addAll(wallpaperList);
                        wallpaperAdapter.notifyDataSetChanged();

                    }
                }
        );

    }

    public void showSortDialog() {

        String[] sortOptions = {"Most Recent", "Most Popular"};

        // Any sortOrder other than "recent" preselects "Most Popular".
        int selected = sortOrder.equals("recent") ? 0 : 1;
        // Creating single choice dialog for the sort order
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Sort By");

        alertDialog.setSingleChoiceItems(sortOptions, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both cases follow one order: set the sort, go back to page 1, empty the list,
                // then fetch, so entries in the old order never mix with the new ones.
                switch (which) {
                    case 0:
                        sortOrder = "recent";
                        page = 1;
                        clearWallpapers();
                        wallpaperAdapter.notifyDataSetChanged();
                        // getView() returns the same view that onViewCreated stored in rootView.
                        new WallpaperFetcher().fetchWallpapers(getContext(), "community", sortOrder, userId, Integer.toString(page), "30", getView(),
                                new WallpaperFetcher.WallpapersCallback() {
                                    @Override
                                    public void onWallpapersLoaded(List<Wallpapers> wallpaperList) {

                                        wallpapers.addAll(wallpaperList);
                                        wallpaperAdapter.notifyDataSetChanged();
                                    }
                                }
                        );
                        // Closes as soon as a choice is tapped, before the fetch returns.
                        dialog.dismiss();
                        break;

                    case 1:
                        sortOrder = "popular";
                        page = 1;
                        clearWallpapers();
                        wallpaperAdapter.notifyDataSetChanged();
                        new WallpaperFetcher().fetchWallpapers(getContext(), "community", sortOrder, userId, Integer.toString(page), "30", getView(),
                                new WallpaperFetcher.WallpapersCallback() {
                                    @Override
                                    public void onWallpapersLoaded(List<Wallpapers> wallpaperList) {

                                        wallpapers.addAll(wallpaperList);
                                        wallpaperAdapter.notifyDataSetChanged();
                                    }
                                }
                        );
                        dialog.dismiss();
                        break;
                }

            }
        });

        // Showing Alert Message
        alertDialog.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_community, container, false);

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // loggedIn is copied from HomeActivity in onViewCreated, so this block is skipped until
        // that has run.
        if (loggedIn) {
            preferences = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.favorite),
                    Context.MODE_PRIVATE);
            // check if we got anything from the preference store
            String wallpaper_id = preferences.getString(getString(R.string.wallpaper_id), null);
            
            int totalWallpapers = wallpapers.size();

            for (int i = 0; i < totalWallpapers; i++)
            {
                // String.equals(null) is false, so nothing changes when no id is stored.
                if (wallpapers.get(i).getWallpaper_id().equals(wallpaper_id)) {
                    // The favorite value is stored under the same key name as the preference file
                    // itself, R.string.favorite.
                    String is_favorite = preferences.getString(getString(R.string.favorite), null);

                    // update the value of is_favorite in the main wallpapers list and notify the adapter
                    if(is_favorite!= null)
                    {
                        wallpapers.get(i).setIs_favorite(is_favorite);

                        // Notifies the whole adapter on each match rather than a single item.
                        wallpaperAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.menu_community_sort, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort:

                showSortDialog();

                return true;
        }

        // Returning false for other items lets the activity or other fragments handle them.
        return false;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        // Called when the fragment becomes shown or hidden in a pager, which may happen without
        // onResume, so the same favorite sync is repeated here.
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser && loggedIn){
            preferences = getActivity().getApplicationContext().getSharedPreferences(getString(R.string.favorite),
                    Context.MODE_PRIVATE);
            // check if we got anything from the preference store
            String wallpaper_id = preferences.getString(getString(R.string.wallpaper_id), null);

            int totalWallpapers = wallpapers.size();

            for (int i = 0; i < totalWallpapers; i++)
            {
                if (wallpapers.get(i).getWallpaper_id().equals(wallpaper_id)) {
                    String is_favorite = preferences.getString(getString(R.string.favorite), null);

                    // update the value of is_favorite in the main wallpapers list and notify the adapter
                    if(is_favorite!= null)
                    {
                        wallpapers.get(i).setIs_favorite(is_favorite);

                        wallpaperAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void uploadWallpaper() {
        
        // When loggedIn is false the || short-circuits, so userStatus is read only for logged-in
        // users; a status other than "active" gets the same login prompt.
        if ((!loggedIn) || (!userStatus.equals("active")))
        {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setMessage("Please log in order to upload a wallpaper and get artwork circulated to the millions of users")
                    .setCancelable(true)
                    .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent loginActivity = new Intent(getActivity(), LoginActivity.class);
                            startActivity(loginActivity);
                        }
                    });

            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
        else
        {
            Intent uploadIntent = new Intent(getActivity(), UploadActivity.class);
            startActivity(uploadIntent);
        }
    }

    /**
     * Removing index 0 size times empties the list; with 30 items that is 30 removals followed by
     * notifyItemRangeRemoved(0, 30). Callers still call notifyDataSetChanged afterwards.
     */
    public void clearWallpapers() {

        int size = wallpapers.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                wallpapers.remove(0);
            }

            wallpaperAdapter.notifyItemRangeRemoved(0, size);
        }

    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        rootView = view;

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps up to 500 off-screen item views that can be shown again without rebinding.
        recyclerView.setItemViewCacheSize(500);

        // Two spans give two vertically scrolling columns.
        layoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        userId = Integer.toString(HomeActivity.userId);

        // A HomeActivity id of 0 means no user and is sent as an empty string.
        if (userId.equals("0")) {
            userId = "";
        }

        /*
        * Initialize user login information
        * */
        userStatus = HomeActivity.userStatus;
        loggedIn = HomeActivity.isLoggedIn;
        uploadButton = (FloatingActionButton) view.findViewById(R.id.buttonUpload);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadWallpaper();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger a page load.
                if (dy > 0) {

                    visibleCount = layoutManager.getChildCount();

                    totalCount = layoutManager.getItemCount();

                    // With null the layout manager allocates an array holding one position per
                    // span; only the first span's entry is used.
                    int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);

                    if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                        firstVisiblePosition = firstVisibleItems[0];
                    }

                    // Fires when the visible children reach the end of the data: with 30 items, 8
                    // children on screen and the first at position 22, 8 + 22 = 30 >= 30, so page
                    // 2 is requested. loadingPage blocks further requests while this one is out,
                    // since onScrolled keeps firing.
                    if (!loadingPage && (visibleCount + firstVisiblePosition) >= totalCount) { // End has been reached

                        loadingPage = true;
                        page++;

                        new WallpaperFetcher().fetchWallpapers(getContext(), getActivity().getString(R.string.community), sortOrder, userId, Integer.toString(page), "30", rootView,
                                new WallpaperFetcher.WallpapersCallback() {
                                    @Override
                                    public void onWallpapersLoaded(List<Wallpapers> wallpaperList) {

                                        // Cleared in both callbacks so that one failed request
                                        // does not block later pages.
                                        loadingPage = false;
                                        wallpapers.addAll(wallpaperList);
                                        wallpaperAdapter.notifyDataSetChanged();

                                    }

                                    @Override
                                    public void onWallpapersFailed() {
                                        loadingPage = false;
                                    }
                                }
                        );
                    }
                }
            }
        });

        wallpaperAdapter =  new WallpaperAdapter(getActivity(), wallpapers);
        // Stable ids make the RecyclerView match items across notifyDataSetChanged by getItemId,
        // so the adapter must return a distinct id for each item.
        wallpaperAdapter.setHasStableIds(true);

        recyclerView.setAdapter(wallpaperAdapter);

        // Runs after the adapter is attached so the first page's callback has an adapter to
        // notify.
        checkConnectionAndLoad();

    }
}
