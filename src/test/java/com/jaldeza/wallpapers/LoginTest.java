/*
 * Covers the login screen's Google and Facebook flows. The test feeds activity results into the
 * screen, then checks the backend login request, the details and loginDetails preferences it
 * stores, and the error dialogs. The helpers click a button, take the intent started for a result
 * and wait for home to open.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import backend.BackendStub;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    @Test
    public void googleSignInLogsInWithTheBackendStoresDetailsAndOpensHome() {
        // The blocked status stored later comes from the backend's reply, not from the sign-in
        // result.
        BackendStub.users.get(0).user_status = "blocked";
        LoginActivity a = start(LoginActivity.class, null);
        // The push token is broadcast before sign-in, and the later login request must carry it.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("registrationComplete").putExtra("token", "push-7"));
        shadowOf(getMainLooper()).idle();
        Intent google = click(a, R.id.buttonGoogleSignIn);
        // The result extras stand for the Google account. Home opens even though the backend
        // reports the user as blocked.
        shadowOf(a).receiveResult(google, RESULT_OK, new Intent().putExtra("name", "Sam S")
                .putExtra("email", "sam@example.com").putExtra("photo_url", "http://img.example/s.png"));
        assertHome(a);
        Map<String, String> sent = BackendStub.lastRequest("AppUserLogin");
        assertEquals("Sam S push-7 https", sent.get("name") + " " + sent.get("token") + " " + sent.get("scheme"));
        SharedPreferences d = prefs("details"), p = prefs("loginDetails");
        assertEquals(1, d.getInt("user_id", 0));
        assertEquals("blocked", d.getString("user_status", null));
        assertTrue(d.getBoolean("login", false));
        assertEquals("http://img.example/s.png sam@example.com Sam S",
                p.getString("profileUrl", "") + " " + p.getString("email", "") + " " + p.getString("user_name", ""));
    }

    @Test
    public void googleFailuresShowTheErrorDialogAndSkipOpensHome() {
        LoginActivity a = start(LoginActivity.class, null);
        Intent google = click(a, R.id.buttonGoogleSignIn);
        // A result without an email must show the auth failure dialog.
        shadowOf(a).receiveResult(google, RESULT_OK, new Intent().putExtra("name", "No Mail"));
        assertEquals(a.getString(R.string.auth_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A cancelled result shows its own title, and neither failure sends a login request.
        shadowOf(a).receiveResult(google, Activity.RESULT_CANCELED, null);
        assertEquals("Could not connect to google", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        settle();
        assertNull(BackendStub.lastRequest("AppUserLogin"));
        a.findViewById(R.id.buttonSkip).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void facebookSignInStoresProfileLogsInAndOpensHome() {
        LoginActivity a = start(LoginActivity.class, null);
        // The Facebook result carries id 77, so the profile URL is built from that id.
        shadowOf(a).receiveResult(click(a, R.id.facebookLoginButton), RESULT_OK, fbAccount().putExtra("email", "bo@example.com"));
        assertHome(a);
        Map<String, String> sent = BackendStub.lastRequest("AppUserLogin");
        assertEquals("Bo Fox bo@example.com male Oslo", sent.get("name") + " " + sent.get("email") + " " + sent.get("gender") + " " + sent.get("location"));
        assertEquals("https://graph.facebook.com/77/picture?type=large", prefs("loginDetails").getString("profileUrl", null));
        assertEquals("bo@example.com", prefs("loginDetails").getString("email", null));
        // The backend answers this login with user id 2.
        assertEquals(2, prefs("details").getInt("user_id", 0));
    }

    @Test
    public void facebookCancelAlertsAndADeniedEmailIsAskedForAgain() {
        LoginActivity a = start(LoginActivity.class, null);
        shadowOf(a).receiveResult(click(a, R.id.facebookLoginButton), Activity.RESULT_CANCELED, null);
        assertEquals("User cancelled the facebook login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Denying the email permission shows an error and starts a second request that asks only
        // for email.
        shadowOf(a).receiveResult(click(a, R.id.facebookLoginButton), RESULT_OK,
                fbAccount().putStringArrayListExtra("denied_permissions", new ArrayList<>(Arrays.asList("email"))));
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to log you in due to exception", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Intent again = started(a);
        assertEquals(Arrays.asList("email"), again.getStringArrayListExtra("permissions"));
        shadowOf(a).receiveResult(again, RESULT_OK, fbAccount().putExtra("email", "bo@example.com"));
        assertHome(a);
        assertEquals("bo@example.com", BackendStub.lastRequest("AppUserLogin").get("email"));
    }

    @Test
    public void facebookProfileRequestFailingOfflineAlerts() {
        LoginActivity a = start(LoginActivity.class, null);
        // With no active network, the profile request after a successful Facebook result fails and
        // shows an alert, and no backend login follows.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(a).receiveResult(click(a, R.id.facebookLoginButton), RESULT_OK, fbAccount().putExtra("email", "bo@example.com"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Could not connect to facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(BackendStub.lastRequest("AppUserLogin"));
    }

    private static Intent fbAccount() {
        return new Intent().putExtra("id", "77").putExtra("name", "Bo Fox").putExtra("gender", "male").putExtra("location", "Oslo");
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        return started(a);
    }

    /**
     * The start is recorded both as a plain start and as a start for result. The plain record is
     * consumed first so later nextStarted checks don't see this intent.
     */
    private static Intent started(Activity a) {
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    private static void assertHome(Activity a) {
        // The backend login runs off the main thread, so this waits for a started activity before
        // checking that it is home.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), nextStarted(a));
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }
}
