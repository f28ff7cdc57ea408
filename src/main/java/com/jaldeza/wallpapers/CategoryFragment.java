/*
 * Shows the wallpaper categories as a single-column grid filled from one POST request.
 * onViewCreated finds the views, shows the progress bar and starts loadCategories, then creates
 * the categories list and the adapter over it. The Volley response later appends to that same list
 * and notifies the adapter. The list object is shared by reference, so it must not be replaced
 * once the adapter holds it.
 */
package com.jaldeza.wallpapers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaldeza.wallpapers.adapter.CategoriesAdapter;
import com.jaldeza.wallpapers.modal.Categories;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    RecyclerView recyclerView;

    CategoriesAdapter adapter;
    RequestQueue requestQueue;

    ProgressBar progressBar;
    List<Categories> categories;
    StaggeredGridLayoutManager layoutManager;

    public void loadCategories() {

        // Casts the application to UserLoginData to reuse its shared queue, so the app's
        // application class must be that type; the POST sends no parameters.
        requestQueue = ((UserLoginData) getActivity().getApplication()).getRequestQueue();

        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "http://wallpapers-api.example/webServices/AppWallpaperCategoryList.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Hidden before parsing so the bar goes away even when the body is not valid JSON.
                progressBar.setVisibility(View.INVISIBLE);

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // optJSONArray returns null instead of throwing when the key is missing or not
                    // an array, so such a response just leaves the list unchanged.
                    JSONArray dataArray = jsonObject.optJSONArray("category");

                    if(dataArray != null && dataArray.length() != 0) {

                        Gson gson = new GsonBuilder().setPrettyPrinting().create();

                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            JSONObject obj = dataArray.getJSONObject(i);
                            // Each element is turned back into text and parsed by Gson, so its
                            // keys must match the fields of Categories.
                            Categories category = gson.fromJson(obj.toString(), Categories.class);

                            categories.add(category);

                        }

                    }

                } catch (JSONException e) {
                    // A parse error partway through keeps the categories added before it, and the
                    // notify below still runs.
                    Log.e("Volley", e.toString());
                }

                // Runs whether or not parsing worked, so the grid always shows what the list
                // holds.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the list stays as it was and only the bar is
                // hidden.
                progressBar.setVisibility(View.INVISIBLE);

                Log.e("Volley", error.toString());
            }
        }) {
        };

        requestQueue.add(volleyRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category,container,false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // One span makes the staggered grid a plain vertical list.
        layoutManager =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBarCategory);
        progressBar.setVisibility(View.VISIBLE);

        // Only queues the request; Volley delivers the response on the main thread after this
        // method returns, by which time categories and adapter are assigned below.
        loadCategories();

        categories = new ArrayList<>();

        adapter = new CategoriesAdapter(getActivity(), categories);

        recyclerView.setAdapter(adapter);

    }
}
