/*
 * Posts one favourite toggle through the app's shared queue and reports it to the user. Any reply
 * body counts as success, because the snackbar and the tracking event come from isFavorite alone,
 * not from the backend's answer. A failed request is only logged, with no message on screen.
 */
package com.jaldeza.wallpapers.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaldeza.wallpapers.R;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.HashMap;
import java.util.Map;

/**
 * Toggles a wallpaper's favourite mark. isFavorite is the state before the tap; the backend
 * flips it.
 */
public class FavoriteService {

    public void setFavorite(final Context context, final String userId, final View view, final String wallpaperId,
                            final String isFavorite, final String title) {
        // isFavorite must not be null, since the reply handler calls equals on it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppWallpaperFavorite.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A wallpaper that was "0" before the tap has just been added. Any other
                        // value, "1" or otherwise, reads as removed.
                        boolean added = isFavorite.equals("0");
                        Snackbar.make(view, added ? R.string.favorite_added : R.string.favorite_removed, Snackbar.LENGTH_SHORT).show();
                        ((UserLoginData) context.getApplicationContext()).trackEvent(wallpaperId + " - " + title,
                                added ? "Favourite" : "Unfavourite", "Favourite tracking");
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
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userId);
                params.put("wallpaper_id", wallpaperId);
                params.put("is_favorite", isFavorite);
                return params;
            }
        };
        ((UserLoginData) context.getApplicationContext()).getRequestQueue().add(stringRequest);
    }
}
