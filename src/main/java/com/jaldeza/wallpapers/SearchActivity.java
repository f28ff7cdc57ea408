/*
 * Runs a wallpaper search for a term passed in the launching intent and shows the results in a
 * two-column staggered grid, 30 per page. onCreate reads the user_id and search extras, sets the
 * title and builds the grid and adapter. It also attaches a scroll listener that requests the next
 * page, calls checkConnectionAndSearch and then records the term through the application's
 * trackEvent. loadSearchResults posts a signed request through the shared Volley queue. The
 * response listener appends parsed Wallpapers to the list backing the adapter, and both listeners
 * clear loadingPage so the next page can be requested.
 */
package com.jaldeza.wallpapers;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaldeza.wallpapers.adapter.WallpaperAdapter;
import com.jaldeza.wallpapers.utils.ErrorLogger;
import com.jaldeza.wallpapers.utils.NetworkChecker;
import com.jaldeza.wallpapers.utils.Utils;
import com.jaldeza.wallpapers.modal.UserLoginData;
import com.jaldeza.wallpapers.modal.Wallpapers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Backs the adapter; each response page is appended here on the main thread before the adapter
     * is notified.
     */
    List<Wallpapers> wallpapers = new ArrayList<>();
    List<Wallpapers> wallpaperBuffer = new ArrayList<>();
    ProgressBar progressBar;
    WallpaperAdapter adapter;
    /**
     * Read by the scroll listener for visible and loaded item counts.
     */
    private StaggeredGridLayoutManager layoutManager;
    RequestQueue requestQueue;
    RecyclerView recyclerView;
    /**
     * pageNumber is 1 for the first request and is raised before each scroll-triggered one; the
     * rest are refreshed on every downward scroll.
     */
    int visibleItemCount, totalItemCount, firstVisiblePosition, pageNumber = 1;
    // True while a scroll-triggered page is on its way.
    boolean loadingPage;
    /**
     * Both come from the launching intent's extras and feed the token, the params and the title.
     */
    String searchTerm, userId;
    RelativeLayout noResultHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        //Set a toolbar and show the back navigation
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Show a progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        //get user_id and search term from previous activity.
        Bundle b = getIntent().getExtras();
        userId = b.getString("user_id");
        searchTerm = b.getString("search");
        // The title shows the raw term, for example "Search results for : cats".
        setTitle("Search results for : " + searchTerm);

        //Setting up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 500 off-screen item views cached, so scrolling back can reuse them without
        // rebinding.
        recyclerView.setItemViewCacheSize(500);
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        noResultHolder = (RelativeLayout) findViewById(R.id.no_result_holder);
        adapter = new WallpaperAdapter(this, wallpapers);
        // Stable ids let RecyclerView keep item views matched across notifyDataSetChanged; they
        // rely on the adapter's getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        //add on scroll listener to the recycler view to load all wallpapers.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //Only when scrolling down
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();    //Used for finding number of visible wallpaper images.
                    totalItemCount = layoutManager.getItemCount();       //Used for finding total number of wallpapers loaded.

                    //This var will give the starting position of wallpaper loaded as it keeps removing from views as we add new ones.
                    // Passing null lets the layout manager allocate one slot per span. Only the
                    // first column's position is used.
                    int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                    // Guards against a missing or empty array before the first span is read.
                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        firstVisiblePosition = firstVisibleItems[0];
                    }

                    // The next page loads once the last loaded item is visible, unless one is on
                    // its way. For example, first visible 54 plus 6 visible reaches 60 loaded, so
                    // page 3 is requested.
                    if (!loadingPage && (visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                        // Set before the request, so scroll events during the fetch cannot start a
                        // second request for a later page.
                        loadingPage = true;
                        pageNumber++;
                        loadSearchResults();
                    }
                }
            }
        });

        // Runs before tracking, so the request is queued first; the term is tracked even when
        // offline.
        checkConnectionAndSearch(); //Load the search results if available

        //Track search term used
        UserLoginData userLoginData = (UserLoginData) getApplicationContext();
        // Sends the term with the two fixed labels to the application's trackEvent each time this
        // screen is created.
        userLoginData.trackEvent(searchTerm, "Search term", "Search tracking");
    }

    //If there is connection then search for the term user has entered
    public void checkConnectionAndSearch() {

        NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());

        // Only the first page goes through this check; scroll pages call loadSearchResults
        // directly.
        if (networkChecker.isConnected())
            loadSearchResults();
        else {
            Snackbar snackbar = Snackbar.make(recyclerView, "No Internet Connection", Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.whitePrimary));
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relaunching with the same intent repeats the search from page 1.
                    finish();
                    startActivity(getIntent());
                }
            });
            snackbar.show();
        }
    }

    //Send a http request to our server to retrieve the search results if any
    public void loadSearchResults() {

        // The input order here is key, page, "30", term, user id, which differs from the uploads
        // screen. For page 1, term "sea" and user 12, the input after the key is "130sea12".
        String token = Utils.sha1("YOUR_APP_KEY" + Integer.toString(pageNumber) + "30" + searchTerm + userId);

        requestQueue = ((UserLoginData) getApplication()).getRequestQueue();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://wallpaper-server.example/webServices/AppWallpaperSearch.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so the next page can be requested even if parsing fails.
                        loadingPage = false;
                        progressBar.setVisibility(View.GONE);
                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(response);
                            // A missing or non-array "search" field yields null and is handled as
                            // an empty page.
                            JSONArray jsonArray = jsonObject.optJSONArray("search");

                            // There are three outcomes. A non-empty page is appended; an empty
                            // result with nothing loaded shows the no-result view; an empty later
                            // page only hides that view, with no message.
                            if (jsonArray != null && jsonArray.length() != 0) {

                                Gson gson = new GsonBuilder().setPrettyPrinting().create();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Wallpapers wallpaper = gson.fromJson(jsonArray.getJSONObject(i).toString(), Wallpapers.class);
                                    wallpapers.add(wallpaper);
                                }

                                // Refreshes the whole list once per page.
                                adapter.notifyDataSetChanged();
                            } else if (wallpapers.size() == 0)
                                noResultHolder.setVisibility(View.VISIBLE);
                            else
                                noResultHolder.setVisibility(View.INVISIBLE);

                        } catch (JSONException j) {
                            // Parse errors go to ErrorLogger under the search string label.
                            new ErrorLogger().logError(getApplicationContext(), SearchActivity.this.getClass().getSimpleName(), getString(R.string.search), j.toString());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingPage = false;
                progressBar.setVisibility(View.GONE);
                Log.e("Volley", error.toString());
                // Connection and timeout errors are only written to Logcat; all others are also
                // sent to ErrorLogger.
                if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                    ErrorLogger logger = new ErrorLogger();
                    logger.logError(getApplicationContext(), SearchActivity.this.getClass().getSimpleName(), getString(R.string.search), error.toString());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", token);
                params.put("page_number", Integer.toString(pageNumber));
                params.put("item_count", "30");
                params.put("user_id", userId);
                // The term's key is the search string resource, the same label used for error
                // logging.
                params.put(getString(R.string.search), searchTerm);
                return params;
            }
        };

        // Sets a 20-second timeout and a retry count of -1, so Volley sends the request once and
        // the backoff multiplier never applies.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20L), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
