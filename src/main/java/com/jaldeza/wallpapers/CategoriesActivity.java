/*
 * Shows a paged two-column grid of wallpapers for one category, chosen by the caller's intent
 * extras. onCreate reads the category id and name and the user id held by the application object,
 * sets up the grid and its scroll listener, then calls loadWhenOnline. loadWhenOnline either
 * fetches the first page or offers a retry that restarts the activity. Each loadWallpapers call
 * posts the current pageNumber and appends the parsed items to the list the adapter shares. The
 * scroll listener raises pageNumber and fetches again when the end of the grid comes into view,
 * and loadingPage keeps only one such request in flight. onResume copies a stored favorite flag
 * onto the matching loaded wallpaper.
 */
package com.jaldeza.wallpapers;

import android.content.Context;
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

public class CategoriesActivity extends AppCompatActivity {

    ProgressBar progressBar;
    /**
     * Replaced in onCreate by the intent extra, so the default only matters until then.
     */
    String categoryId = "0";
    String categoryName ="";
    RequestQueue requestQueue;

    /**
     * Page asked for by the next loadWallpapers call. It starts at 1, is raised by the scroll
     * listener before each further fetch and is never reset.
     */
    int pageNumber = 1;
    // True while a scroll-triggered page is on its way.
    boolean loadingPage;

    /**
     * Backing list handed to the adapter in onCreate. Responses append to this same instance, so
     * notifyDataSetChanged is enough to show new pages.
     */
    List<Wallpapers> wallpapers = new ArrayList<>();
    List<Wallpapers> cachedWallpapers = new ArrayList<>();

    RecyclerView recyclerView;
    WallpaperAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;

    /**
     * Last values read by the scroll listener. They are kept as fields, so firstVisiblePosition
     * keeps its previous value when the layout manager reports no positions.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisiblePosition;

    String userId;
    RelativeLayout noResultHolder;

    /**
     * Checks connectivity once. With no connection it shows an indefinite snackbar whose retry
     * finishes this activity and starts it again with the same intent, so onCreate and this check
     * run anew with the original extras.
     */
    public void loadWhenOnline(){
        NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
        if(networkChecker.isConnected()){
            loadWallpapers();
        }else {
            Snackbar noInternetSnack = Snackbar.make(recyclerView, R.string.no_internet, Snackbar.LENGTH_INDEFINITE);
            View snackBarView = noInternetSnack.getView();
            TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.whitePrimary));
            noInternetSnack.setAction(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    startActivity(getIntent());
                }
            });
            noInternetSnack.show();

        }
    }

    /**
     * Sends one POST for the current page of 30 items and, on success, appends every parsed
     * wallpaper to the shared list; an absent or empty array leaves the list as it is. Both
     * callbacks clear loadingPage and hide the progress bar, so scrolling can ask for the next
     * page.
     */
    public void loadWallpapers(){

        // request token: hash of the salted request parameters
        String token = Utils.sha1("YOUR_TOKEN_SALT"+pageNumber+30+categoryId+userId);

        requestQueue = ((UserLoginData) getApplication()).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppWallpaperCategory.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingPage = false;
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The array is looked up under the text of the category string
                            // resource, not a fixed literal.
                            JSONArray jsonArray = jsonObject.optJSONArray(getString(R.string.category));
                            if(jsonArray != null && jsonArray.length()!=0){

                                Gson gson = new GsonBuilder().setPrettyPrinting()
                                        .create();

                                for(int i = 0;i<jsonArray.length();i++){
                                    JSONObject json = jsonArray.getJSONObject(i);

                                    // Each element is turned back into JSON text and mapped by
                                    // Gson onto Wallpapers by field name.
                                    Wallpapers wallpaper = gson.fromJson(json.toString(),Wallpapers.class);
                                    wallpapers.add(wallpaper);
                                }
                                adapter.notifyDataSetChanged();

                            }
                        }catch (JSONException e){
                            // Malformed JSON is reported through ErrorLogger under this activity's
                            // simple name. Items parsed before the failing element stay in the
                            // list, but the adapter is not notified of them.
                            new ErrorLogger().logError(getApplicationContext(),CategoriesActivity.this.getClass().getSimpleName(),getString(R.string.category),e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingPage = false;
                        progressBar.setVisibility(View.GONE);
                        Log.e("Volley",error.toString());
                        // No-connection and timeout errors are only written to the log; every
                        // other failure goes to ErrorLogger.
                        if(error instanceof NoConnectionError || error instanceof TimeoutError){
                            // connectivity failures are not reported
                        }else {
                            ErrorLogger errorLogger = new ErrorLogger();
                            errorLogger.logError(getApplicationContext(),CategoriesActivity.this.getClass().getSimpleName(),getString(R.string.category),error.toString());
                        }
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("token",token);
                map.put("page_number",Integer.toString(pageNumber));
                map.put("item_count","30");
                map.put("category_id",categoryId);
                map.put("user_id",userId);
                return map;
            }
        };
        int socketTimeout = (int)TimeUnit.SECONDS.toMillis(20);
        // A negative retry count leaves Volley no retry attempts, so each page is tried once with
        // a 20-second timeout.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras under the category id and category name string resource
        // keys, as HomeActivity's child click supplies them.
        categoryId = bundle.getString(getString(R.string.category_id));
        categoryName = bundle.getString(getString(R.string.category_name));
        setTitle(categoryName);

        // The user id comes from the application object, where HomeActivity stores it as text, and
        // is sent with every page request.
        userId = ((UserLoginData) this.getApplication()).getUser_id();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // Two vertical spans, so the layout manager reports one first-visible position per span.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        noResultHolder = (RelativeLayout)findViewById(R.id.no_result_holder);

        adapter = new WallpaperAdapter(this,wallpapers);
        // Stable ids let the grid match item views across the whole-list change notifications used
        // here.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    // Passing null makes the layout manager allocate the array; only the first
                    // span's position is used.
                    int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                    if(firstVisibleItems != null && firstVisibleItems.length > 0) {
                        firstVisiblePosition = firstVisibleItems[0];
                    }

                    // Loads when the end of the list is on screen. With 30 items, 6 attached
                    // children and a first visible position of 24, 6 + 24 >= 30 holds and page 2
                    // is requested. loadingPage blocks repeat triggers until that response or
                    // error arrives.
                    if (!loadingPage && (visibleItemCount + firstVisiblePosition) >= totalItemCount)
                    {
                        loadingPage = true;
                        pageNumber = pageNumber+1;
                        loadWallpapers();
                    }
                }
            }
        });
        loadWhenOnline();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only for logged-in users, using the flag HomeActivity stores on the application
        // object.
        if(((UserLoginData) this.getApplicationContext()).isLogin_status()){
            SharedPreferences favoritePrefs = getApplicationContext().getSharedPreferences(getString(R.string.favorite),Context.MODE_PRIVATE);
            // A null id matches no wallpaper, so nothing changes when no favorite has been
            // recorded. A match takes the stored favorite value only when that value is not null.
            String wallpaperId = favoritePrefs.getString(getString(R.string.wallpaper_id),null);
            for (int i =0;i<wallpapers.size();i++){
                if(wallpapers.get(i).getWallpaper_id().equals(wallpaperId)){
                    String updateItem = favoritePrefs.getString(getString(R.string.favorite),null);
                    if(updateItem!=null){
                        wallpapers.get(i).setIs_favorite(updateItem);
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }
}
