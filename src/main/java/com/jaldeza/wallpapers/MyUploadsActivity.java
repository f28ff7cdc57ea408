/*
 * Shows the signed-in user's uploaded wallpapers in a two-column staggered grid, fetched from the
 * server 30 at a time. onCreate reads the user id from the application object, sets up the grid
 * and adapter, attaches a scroll listener and calls checkConnectionAndLoad, which either starts
 * loadUploads or offers a retry that restarts the activity. loadUploads posts a signed page
 * request through the shared Volley queue. Its response listener appends parsed Wallpapers to the
 * list the adapter reads, and both listeners clear loadingPage so scrolling can request the next
 * page. onResume copies a favorite flag saved in preferences onto the matching loaded wallpaper.
 */
package com.jaldeza.wallpapers;

import android.content.SharedPreferences;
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

public class MyUploadsActivity extends AppCompatActivity {

    /**
     * Kept as a field because the scroll listener queries it for child count, item count and first
     * visible positions.
     */
    private StaggeredGridLayoutManager layoutManager;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * pageNumber is 1 for the first load and is raised before each scroll-triggered load; the
     * other three are scratch values refreshed on every downward scroll.
     */
    int visibleItemCount, totalItemCount, firstVisiblePosition, pageNumber = 1;
    // True while a scroll-triggered page is on its way.
    boolean loadingPage;
    /**
     * Shared with the adapter. Volley delivers responses on the main thread, where pages are
     * appended here before the adapter is notified.
     */
    List<Wallpapers> wallpapers = new ArrayList<>();
    List<Wallpapers> wallpaperBuffer = new ArrayList<>();
    WallpaperAdapter adapter;
    String userId;
    RequestQueue requestQueue;
    RelativeLayout noResultHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_uploads);

        //Set a toolbar and show the back navigation
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyUploadsActivity.this.onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Requires the application object to be UserLoginData; the id goes into both the token and
        // the request params.
        userId = ((UserLoginData) MyUploadsActivity.this.getApplication()).getUser_id();

        //Recycler view setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        noResultHolder = (RelativeLayout) findViewById(R.id.no_result_holder);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL); //Set span count 2 for 2 columns
        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Stays visible until the first response or error hides it.
        progressBar.setVisibility(View.VISIBLE);
        adapter = new WallpaperAdapter(MyUploadsActivity.this, wallpapers);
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
                    // The next page loads once the last loaded item is on screen, unless one is on
                    // its way. For example, with 30 loaded, first visible 24 and 6 visible,
                    // 24 + 6 = 30 meets 30, so page 2 is requested.
                    if (!loadingPage && (visibleItemCount + firstVisiblePosition) >= totalItemCount) {
                        // Set before the request, so further scroll events during the fetch cannot
                        // start another page.
                        loadingPage = true;
                        pageNumber++;
                        loadUploads();
                    }
                }
            }
        });

        checkConnectionAndLoad(); //Check connection and load uploads
    }

    //First check the internet connection
    public void checkConnectionAndLoad() {

        NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());

        // Only the initial load goes through this check; scroll-triggered pages call loadUploads
        // directly.
        if (networkChecker.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            loadUploads();
        } else {
            //Show snackbar saying not connected with retry option
            Snackbar snackbar = Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.whitePrimary));
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry finishes the activity and relaunches it with its own intent, so
                    // onCreate runs again from page 1 with an empty list.
                    finish();
                    startActivity(getIntent());
                }
            });
            snackbar.show();
        }
    }

    //Get the uploads from user by checking userId
    public void loadUploads() {

        // The token is the SHA-1 helper applied to the app key, user id, page number and item
        // count "30", concatenated in that order. For user 12 on page 2 the input ends in "12230".
        // The same page and count are sent as params.
        String token = Utils.sha1("YOUR_APP_KEY" + userId + pageNumber + "30");

        // The application object owns the queue, so this screen and the search screen share it.
        requestQueue = ((UserLoginData) getApplication()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://wallpaper-server.example/webServices/AppWallpaperUserApproved.php",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so the next scroll can load again whatever the parse
                        // outcome.
                        loadingPage = false;
                        progressBar.setVisibility(View.GONE);
                        JSONObject jsonObject;

                        try {
                            jsonObject = new JSONObject(response);
                            // optJSONArray returns null when "users" is missing or not an array,
                            // and the check below treats that like an empty page.
                            JSONArray jsonArray = jsonObject.optJSONArray("users");

                            if (jsonArray != null && jsonArray.length() != 0) {

                                // Each element is turned back into a JSON string so Gson can map
                                // it onto Wallpapers; pretty printing only affects output, not
                                // parsing.
                                Gson gson = new GsonBuilder().setPrettyPrinting().create();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    Wallpapers wallpaper = gson.fromJson(jsonArray.getJSONObject(i).toString(), Wallpapers.class);
                                    wallpapers.add(wallpaper);
                                }

                                // Refreshes the grid once, after the whole page is appended.
                                adapter.notifyDataSetChanged();
                            } else if (wallpapers.size() == 0) {

                                // An empty first page shows the no-result view.
                                noResultHolder.setVisibility(View.VISIBLE);
                            } else {
                                // An empty later page marks the end of the uploads: the no-result
                                // view stays hidden and a snackbar shows the no_wall_found
                                // message.
                                noResultHolder.setVisibility(View.INVISIBLE);

                                Snackbar snackbar = Snackbar.make(recyclerView, R.string.no_wall_found, Snackbar.LENGTH_LONG);
                                View snackbarView = snackbar.getView();
                                TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                                snackbarText.setTextColor(MyUploadsActivity.this.getResources().getColor(R.color.whitePrimary));
                                snackbar.show();
                            }

                        } catch (JSONException j) {
                            // JSON errors go to ErrorLogger with this screen's class name and the
                            // "View My Uploads" label.
                            new ErrorLogger().logError(getApplicationContext(), MyUploadsActivity.this.getClass().getSimpleName(), "View My Uploads", j.toString());
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared so a failed page does not block later scroll loads; pageNumber keeps its
                // raised value.
                loadingPage = false;
                progressBar.setVisibility(View.GONE);
                Log.e("Volley", error.toString());
                // Connection and timeout errors are only written to Logcat; every other Volley
                // error is also reported through ErrorLogger.
                if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                    ErrorLogger logger = new ErrorLogger();
                    logger.logError(getApplicationContext(), MyUploadsActivity.this.getClass().getSimpleName(), "View My Uploads", error.toString());
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("token", token);
                params.put("page_number", Integer.toString(pageNumber));
                // Matches the "30" hashed into the token.
                params.put("item_count", "30");
                params.put("user_id", userId);
                return params;
            }
        };
        // Uses a 20-second timeout. With -1 retries, Volley does not resend after the first
        // timeout, so the backoff never applies.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20L), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole favorite sync is skipped when the application reports no login.
        if (((UserLoginData) getApplicationContext()).isLogin_status()) {

            //Get wallpaper_id from SharedPreferences
            SharedPreferences favoritePrefs = getApplicationContext().getSharedPreferences(getString(R.string.favorite), MODE_PRIVATE);
            // Only one wallpaper id is stored, so only entries with that id are updated; a null id
            // matches no entry whose id is non-null.
            String wallpaperId = favoritePrefs.getString(getString(R.string.wallpaper_id), null);
            int wallSize = wallpapers.size();

            for (int i = 0; i < wallSize; i++) {
                if (wallpapers.get(i).getWallpaper_id().equals(wallpaperId)) {

                    // The favorite flag lives in the same file, under a key equal to the favorite
                    // string that names the file.
                    String isFav = favoritePrefs.getString(getString(R.string.favorite), null);
                    if (isFav != null) {
                        wallpapers.get(i).setIs_favorite(isFav);
                        //Notify dataset changed
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
