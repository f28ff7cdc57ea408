/*
 * Stand-in for Google sign-in (no Play services here). getSignInIntent gives an Intent with the
 * action "com.google.android.gms.auth.SIGN_IN"; whoever starts the app answers it with a result
 * Intent whose plain String extras carry the account: "name", "email" and "photo_url".
 * The sign-in succeeds when the result holds an email; a null intent or no email is a failure.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    /**
     * The client is ignored, so its options never reach the intent, whereas Play services builds
     * its sign-in intent from them.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null)
            return new GoogleSignInResult(null);
        String photo = data.getStringExtra("photo_url");
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("name"),
                data.getStringExtra("email"), photo == null ? null : Uri.parse(photo)));
    }

    // Nothing is kept signed in here, so signing out always succeeds.
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
