/*
 * Stand-in for the Facebook SDK's LoginManager (no Facebook here). A login starts an Intent with
 * the action "com.facebook.LOGIN" (String ArrayList extra "permissions") for result with the
 * request code CallbackManager.LOGIN_REQUEST_CODE (64206); whoever starts the app answers it
 * (see CallbackManager for the answer's extras).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    // No session is kept here, so there is nothing to end.
    public void logOut() {
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /**
     * The permissions only ride along as an extra and are never checked, whereas the SDK's
     * LoginManager refuses publish permissions in a read login.
     */
    private static Intent loginIntent(Collection<String> permissions) {
        return new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }
}
