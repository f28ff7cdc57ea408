/*
 * Stand-in for the Facebook SDK's CallbackManager (no Facebook here). The login intent (see
 * LoginManager) is answered by whoever starts the app. A RESULT_OK answer whose plain extras
 * carry the account becomes onSuccess: Strings "id" (required), "name", "email" and optionally
 * "gender", "birthday", "location", plus "denied_permissions" as a String ArrayList.
 * Any other answer to the login request code becomes onCancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This is a class, whereas the SDK's CallbackManager is an interface. It keeps one login callback,
 * a second registration replaces the first, and onError is never called.
 */
public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64206;

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
            List<String> denied = data.getStringArrayListExtra("denied_permissions");
            loginCallback.onSuccess(new LoginResult(new AccessToken(data.getExtras()),
                    new HashSet<>(denied == null ? new ArrayList<String>() : denied)));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
