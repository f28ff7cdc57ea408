/*
 * Main screen. It restores login state from the details and loginDetails preferences into static
 * fields and the UserLoginData application object, then builds a four-tab pager and an expandable
 * navigation drawer. The drawer's six groups are positional, and the group click handler routes by
 * index to the popular tab, uploads, settings, store rating, or sign in and out. A child click
 * opens CategoriesActivity for one category. Categories reach the drawer asynchronously:
 * loadDrawerData puts an empty list into the map, and the server response fills that same list and
 * refreshes drawerAdapter. registerGcmToken subscribes to the new-wallpaper topic and, for
 * logged-in users, sends the messaging token to the server.
 */
package com.jaldeza.wallpapers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.jaldeza.wallpapers.utils.CircleTransform;
import com.jaldeza.wallpapers.adapter.HomePagerAdapter;
import com.jaldeza.wallpapers.adapter.NavigationListAdapter;
import com.jaldeza.wallpapers.modal.Categories;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static copies of the stored login state, set in onCreate and readable from other classes.
     * userId is 0 when the preferences hold no login, which is also the value logout writes.
     */
    public static int userId;
    public static String userStatus;
    public static boolean isLoggedIn;
    public static String profileUrl;
    public static String userName;
    public static String userEmail;

    DrawerLayout drawerLayout;
    ImageView profileImage;
    TextView nameView;
    TextView emailView;

    String gcmToken;
    /**
     * Messaging topic that every install subscribes to, logged in or not.
     */
    String gcmTopic = "New-Wallpaper";
    SharedPreferences detailsPrefs;
    SharedPreferences loginDetailsPrefs;
    SharedPreferences gcmPrefs;

    NavigationListAdapter drawerAdapter;

    ExpandableListView drawerList;
    List<String> groupTitles;
    /**
     * Children for each group, keyed by the group title text, so the titles must stay unique.
     */
    HashMap<String, List<Categories>> childCategories;

    RequestQueue requestQueue;

    /**
     * Filled by the category list response. Being static, it is the same instance wherever it is
     * read.
     */
    public static List<Categories> categories;
    /**
     * Shared child list for every group without children. Nothing adds to it, so those groups
     * expand to nothing and never produce a child click.
     */
    List<Categories> emptyCategories = new ArrayList<>();
    /**
     * Resets user_id to 0, the status and profile fields to null and the login flag to false, then
     * restarts this activity. onCreate then rebuilds the header, drawer and messaging registration
     * from the cleared values, which apply has already put in memory.
     */
    public void logout(){
        detailsPrefs = getSharedPreferences("details",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = detailsPrefs.edit();
        editor.putInt("user_id",0);
        editor.putString("user_status",null);
        editor.putBoolean("login",false);
        editor.apply();

        loginDetailsPrefs = getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        SharedPreferences.Editor loginDetailsEditor = loginDetailsPrefs.edit();
        loginDetailsEditor.putString("profileUrl", null);
        loginDetailsEditor.putString("email",null);
        loginDetailsEditor.putString("user_name",null);
        loginDetailsEditor.apply();

        finish();
        startActivity(getIntent());
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        item.getItemId();
        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Rebuilds the titles and the title-to-children map on each call. The group click listener
     * depends on this exact title order, with index 5 being Sign In or Sign Out.
     */
    public void loadDrawerData(){
        groupTitles = new ArrayList<>();
        childCategories = new HashMap<>();

        categories = new ArrayList<>();

        groupTitles.add("Popular");
        groupTitles.add("My Uploads");
        groupTitles.add("Categories");
        groupTitles.add("Settings");
        groupTitles.add("Rate");

        // The label depends on the login flag, so this must run after onCreate has loaded the
        // preferences.
        if(!isLoggedIn){
            groupTitles.add("Sign In");
        }else {
            groupTitles.add("Sign Out");
        }

        requestQueue = ((UserLoginData) getApplication()).getRequestQueue();
        // Posts with no parameters. Volley runs the response callback on the main thread after
        // onCreate has finished, and by then drawerAdapter is set.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppWallpaperCategoryList.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.optJSONArray("category");
                            // Each category is appended to the list already placed in the map, so
                            // notifying the adapter shows it under the Categories group. A missing
                            // or empty array leaves the group empty.
                            if(jsonArray != null && jsonArray.length()!=0){

                                Gson gson = new GsonBuilder().setPrettyPrinting()
                                        .create();

                                for(int i = 0;i<jsonArray.length();i++){
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    Categories category = gson.fromJson(json.toString(),Categories.class);
                                    categories.add(category);
                                }
                                drawerAdapter.notifyDataSetChanged();
                            }
                        }catch (JSONException e){
                            // malformed responses are ignored
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley",error.toString());
                    }
                }
        ){
        };
        // The map entries below are written right after queuing, before any response can arrive,
        // so the response fills a list the adapter already holds.
        requestQueue.add(stringRequest);
        childCategories.put(groupTitles.get(0), emptyCategories);
        // Only Categories gets the live list; the other groups share emptyCategories.
        childCategories.put(groupTitles.get(2), categories);
        childCategories.put(groupTitles.get(1), emptyCategories);
        childCategories.put(groupTitles.get(3), emptyCategories);
        childCategories.put(groupTitles.get(4), emptyCategories);
        if(!isLoggedIn) {
            childCategories.put(groupTitles.get(5), emptyCategories);
        }else {
            childCategories.put(groupTitles.get(5), emptyCategories);
        }
    }
    /**
     * Subscribes to the topic for everyone, but sends the token with the numeric user id only when
     * logged in. The response body is ignored and errors are only logged.
     */
    public void registerGcmToken(){
        gcmPrefs = getSharedPreferences("GCM_ID",Context.MODE_PRIVATE);
        // The token is kept in a field here and read by getParams when Volley sends the request.
        gcmToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().subscribeToTopic(gcmTopic);
        if(isLoggedIn) {
            requestQueue = ((UserLoginData) getApplication()).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/webServices/AppUpdateGCM.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Volley", error.toString());
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();

                    map.put("GCM_ID", gcmToken);
                    map.put("user_id", Integer.toString(userId));
                    return map;

                }
            };
            requestQueue.add(stringRequest);
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the activity handle
        // it.
        assert drawerLayout != null;
        if(drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        setSupportActionBar(toolbar);

        // Ties the drawer to the toolbar; syncState shows the drawer indicator for the current
        // open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        detailsPrefs = getSharedPreferences("details",Context.MODE_PRIVATE);
        // The defaults describe a logged-out user: id 0, empty status and login false.
        userId = detailsPrefs.getInt("user_id",0);
        userStatus = detailsPrefs.getString("user_status","");
        isLoggedIn = detailsPrefs.getBoolean("login",false);

        loginDetailsPrefs = getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        profileUrl = loginDetailsPrefs.getString("profileUrl",null);
        userName = loginDetailsPrefs.getString("user_name",null);
        // These values are copied next into UserLoginData, where CategoriesActivity reads the user
        // id as text and the login flag.
        userEmail = loginDetailsPrefs.getString("email",null);

        ((UserLoginData) this.getApplication()).setUser_id(Integer.toString(userId));
        ((UserLoginData) this.getApplication()).setUser_status(userStatus);
        ((UserLoginData) this.getApplication()).setLogin_status(isLoggedIn);
        ((UserLoginData) this.getApplication()).setEmail(userEmail);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Four tabs in this order. The pager adapter gets the tab count so it builds one page per
        // tab, and the drawer's Popular entry relies on index 2 being the popular tab.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.category));
        tabLayout.addTab(tabLayout.newTab().setText("All"));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.popular));
        tabLayout.addTab(tabLayout.newTab().setText("lovin' it"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        View headerView = findViewById(R.id.header);
        profileImage = (ImageView)headerView.findViewById(R.id.imageView);
        emailView = (TextView)headerView.findViewById(R.id.textNav_email);
        nameView = (TextView)headerView.findViewById(R.id.textNav_name);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        final HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager(),tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // A limit of 5 is above the four pages, so every page stays alive and is not rebuilt on
        // tab switches.
        viewPager.setOffscreenPageLimit(5);
        // Swiping a page moves the tab indicator and tapping a tab moves the pager, which keeps
        // the two in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        if(isLoggedIn) {

            // The header is filled only for logged-in users. The profile picture is cropped to a
            // circle by CircleTransform when an address is stored.
            if(!profileUrl.equals("")){
                Picasso.with(this)
                        .load(profileUrl)
                        .transform(new CircleTransform())
                        .into(profileImage);
            }
            emailView.setText(userEmail);
            nameView.setText(userName);
        }

        // Must run before the adapter is built so that groupTitles and childCategories exist; the
        // adapter takes those same instances.
        loadDrawerData();
        drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        drawerAdapter = new NavigationListAdapter(this,groupTitles,childCategories);
        drawerList.setAdapter(drawerAdapter);

        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Positions follow the title order from loadDrawerData: position 0, Popular, opens
                // the third tab and closes the drawer.
                if(groupPosition == 0){
                    viewPager.setCurrentItem(2);
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else if(groupPosition == 1){

                        // My Uploads asks a logged-out user to log in through a dialog; a
                        // logged-in user goes straight to MyUploadsActivity.
                        if(!isLoggedIn){
                            AlertDialog.Builder builder = new AlertDialog.Builder(toolbar.getContext());
                            builder.setMessage(getString(R.string.login_to_see_approved))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(R.string.log_in), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    });

                            builder.create();
                            builder.show();

                        }else {

                            Intent intent = new Intent(getApplicationContext(), MyUploadsActivity.class);
                            startActivity(intent);
                        }
                }
                else if(groupPosition == 3){

                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                }

                else if(groupPosition == 4){
                    // Rate opens the store app through its market link and falls back to the store
                    // web page when no app handles that link. NO_HISTORY keeps the store screen
                    // out of the back stack.
                    Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }

                }else if(groupPosition == 5){

                    // Index 5 signs out when logged in and otherwise opens LoginActivity.
                    if(isLoggedIn){
                        logout();
                    }else {

                        Intent intent = new Intent(HomeActivity.this,LoginActivity.class);
                        startActivity(intent);
                    }
                }
                // Returning false keeps the list's default expand and collapse. The Categories
                // group at index 2 needs this, since it has no branch here.
                return false;
            }
        });

        drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Only the Categories group holds children, so the click always resolves to a
                // server category. Its name is tracked as an event before the category screen
                // opens.
                Categories clickedCategory = childCategories.get(groupTitles.get(groupPosition)).get(childPosition);
                ((UserLoginData) getApplication()).trackEvent(clickedCategory.getCategory_name(), getString(R.string.clicked), getString(R.string.category_tracking));
                Intent intent = new Intent(getApplicationContext(),CategoriesActivity.class);
                // The extras use the same string resource keys that CategoriesActivity reads in
                // onCreate.
                intent.putExtra(getString(R.string.category_name), clickedCategory.getCategory_name());
                intent.putExtra(getString(R.string.category_id), clickedCategory.getCategory_id());
                intent.putExtra("user_id", userId);
                startActivity(intent);
                return false;
            }
        });

        // Runs after the login flag is loaded, which decides whether the token is sent to the
        // server.
        registerGcmToken();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
