/*
 * Posts a class name, an action and an error text as form fields to the error-log service through
 * the app's shared queue. It is fire-and-forget: the reply is ignored, and a failure to log goes
 * only to the device log. A caller therefore never learns whether the report arrived.
 */
package com.jaldeza.wallpapers.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a failed request to the backend's error log.
 */
public class ErrorLogger {

    public void logError(Context context, final String className, final String action, final String error) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/webServices/AppErrorLog.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("Volley", volleyError.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("class_name", className);
                params.put("action", action);
                params.put("error", error);
                return params;
            }
        };
        ((UserLoginData) context.getApplicationContext()).getRequestQueue().add(stringRequest);
    }
}
