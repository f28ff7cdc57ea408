/*
 * Posts the list type, sort, user id, page number and page size to the list service, then turns
 * the reply's wallpapers array into Wallpapers objects with Gson. Every reply, however malformed,
 * reaches onWallpapersLoaded, possibly with an empty list; only a failed request reaches
 * onWallpapersFailed. Failures other than a lost connection or a timeout are also reported through
 * ErrorLogger, tagged with the list type. The caller owns paging: it passes page as a decimal
 * string and decides when to ask for the next one.
 */
package com.jaldeza.wallpapers.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jaldeza.wallpapers.R;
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

/**
 * Loads one page of the community, discover or favourite list and hands it to the callback.
 */
public class WallpaperFetcher {

    /**
     * Both methods run on the main thread, since Volley delivers its results there.
     */
    public interface WallpapersCallback {
        void onWallpapersLoaded(List<Wallpapers> list);

        // The page could not be had; callers that wait for it override this.
        default void onWallpapersFailed() {
        }
    }

    public void fetchWallpapers(final Context context, final String type, final String sort, final String userId,
                                final String page, final String count, final View rootView, final WallpapersCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppWallpaperList.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<Wallpapers> wallpapers = new ArrayList<>();
                        try {
                            // optJSONArray gives null when the key is missing or not an array, and
                            // the loop's null check then yields an empty page.
                            JSONArray jsonArray = new JSONObject(response).optJSONArray("wallpapers");
                            Gson gson = new Gson();
                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                // A JSONException part way through keeps the wallpapers already
                                // parsed, so a bad fifth element leaves a page of four.
                                wallpapers.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), Wallpapers.class));
                            }
                        } catch (JSONException e) {
                            // malformed responses count as an empty page
                        }
                        // An empty later page means the end of the list.
                        if (wallpapers.isEmpty() && Integer.parseInt(page) > 1 && rootView != null) {
                            Snackbar.make(rootView, R.string.no_wall_found, Snackbar.LENGTH_LONG).show();
                        }
                        callback.onWallpapersLoaded(wallpapers);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Volley", error.toString());
                        // Lost connections and timeouts are not sent to the error log; every other
                        // failure is, server errors included.
                        if (!(error instanceof NoConnectionError) && !(error instanceof TimeoutError)) {
                            new ErrorLogger().logError(context, WallpaperFetcher.class.getSimpleName(), type, error.toString());
                        }
                        // Callers that keep the default method hear nothing of a failed page.
                        callback.onWallpapersFailed();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", type);
                params.put("wallpaper_type", sort);
                params.put("user_id", userId);
                params.put("page_number", page);
                params.put("item_count", count);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((UserLoginData) context.getApplicationContext()).getRequestQueue().add(stringRequest);
    }
}
