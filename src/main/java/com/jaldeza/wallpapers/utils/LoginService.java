/*
 * Posts the user's profile fields and a token to the login service over HTTPS. On a JSON reply, it
 * saves user_id as an int, user_status and a true login flag to the details preferences. It then
 * starts HomeActivity with NEW_TASK and CLEAR_TASK, so every earlier screen of the task is
 * dropped. A reply that is not JSON, or that lacks either field, is only logged and leaves the
 * stored login untouched.
 */
package com.jaldeza.wallpapers.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jaldeza.wallpapers.HomeActivity;
import com.jaldeza.wallpapers.modal.UserLoginData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the signed-in user with the backend, stores the reply in the "details" preferences
 * that HomeActivity reads and opens HomeActivity as a new task.
 */
public class LoginService {

    public void login(final Context context, final String name, final String email, final String gender,
                      final String dob, final String location, final String token) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/webServices/AppUserLogin.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            SharedPreferences.Editor editor = context.getSharedPreferences("details", Context.MODE_PRIVATE).edit();
                            // Editor changes are held until apply, so if user_status is missing
                            // after this line, the stored preferences still stay unchanged.
                            editor.putInt("user_id", Integer.parseInt(jsonObject.getString("user_id")));
                            editor.putString("user_status", jsonObject.getString("user_status"));
                            // These are the same three keys that AppHarness.signIn writes for
                            // tests.
                            editor.putBoolean("login", true);
                            editor.apply();

                            Intent intent = new Intent(context, HomeActivity.class);
                            // NEW_TASK is needed because the context may not be an activity.
                            // CLEAR_TASK removes every earlier screen from the task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } catch (JSONException e) {
                            Log.e("Login", e.toString());
                        }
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
                params.put("name", name);
                params.put("email", email);
                params.put("gender", gender);
                params.put("dob", dob);
                params.put("location", location);
                params.put("token", token);
                return params;
            }
        };
        // Sets a 20-second timeout with no retry attempts, as for uploads.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ((UserLoginData) context.getApplicationContext()).getRequestQueue().add(stringRequest);
    }
}
