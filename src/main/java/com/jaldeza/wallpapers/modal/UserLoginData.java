/*
 * Keeps the user's id, status, login flag and email for the life of the process, plus the single
 * Volley request queue that every screen and service posts through. Nothing here is saved, so the
 * values must be copied in again after each process start.
 */
package com.jaldeza.wallpapers.modal;

import android.app.Application;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application object. HomeActivity copies the stored login details here so that every screen
 * can read them. The defaults match a signed-out user.
 */
public class UserLoginData extends Application {

    /**
     * The id is the string "0" and the status is empty until a login is copied in.
     */
    private String user_id = "0";
    private String user_status = "";
    private boolean login_status;
    private String email;
    private RequestQueue requestQueue;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_status() {
        return user_status;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }

    public boolean isLogin_status() {
        return login_status;
    }

    public void setLogin_status(boolean login_status) {
        this.login_status = login_status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    // One queue for every request of the app: each new queue starts worker threads that never stop.
    public RequestQueue getRequestQueue() {
        // The queue is created on first use with the application as its context, so it outlives
        // any activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    // No analytics service can be reached, so events only go to the log.
    public void trackEvent(String label, String action, String category) {
        Log.i("Event", category + " / " + action + " / " + label);
    }
}
