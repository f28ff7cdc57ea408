/*
 * Stand-in for the Facebook SDK's GraphRequest: a "me" request answers, on the main looper, with
 * the fields of the account the login answer carried (see CallbackManager) that the "fields"
 * parameter asks for (id and name when none is set). With no connected network it fails, as the
 * SDK's does: the callback gets a null object.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, whereas the SDK's executeAsync returns the started task. Here the answer is
     * built at once, and only its delivery is posted to the main looper.
     */
    public void executeAsync() {
        NetworkInfo network = ((ConnectivityManager) FacebookSdk.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final JSONObject object = network == null || !network.isConnected() ? null : new JSONObject();
        try {
            for (String field : object == null ? new String[0] : parameters.getString("fields", "id,name").split(",")) {
                String value = accessToken.account.getString(field.trim());
                if (value != null)
                    object.put(field.trim(), value);
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
