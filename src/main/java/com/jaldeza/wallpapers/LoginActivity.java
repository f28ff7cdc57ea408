/*
 * Runs Google sign-in and hands the resulting profile to LoginService. onCreate builds a
 * GoogleApiClient with the sign-in and Plus APIs, wires the sign-in button to startSignIn, and
 * registers a local receiver that captures the push registration token. The sign-in intent comes
 * back through onActivityResult under request code 7, which passes it to handleSignInResult. That
 * method saves the photo URL, email and name to the "loginDetails" preferences, signs out of
 * Google and calls LoginService.login with the collected fields and the token. Failures end in
 * showError, which picks a dialog message from the error title, while the skip button goes
 * straight to HomeActivity.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.jaldeza.wallpapers.utils.LoginService;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    SignInButton signInButton;
    Button skipButton;
    private GoogleApiClient googleApiClient;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private BroadcastReceiver tokenReceiver;
    private static HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    /**
     * Opened at the end of onCreate; handleSignInResult writes the profile fields here, so
     * onCreate must have run before any sign-in result arrives.
     */
    SharedPreferences loginPreferences;
    /**
     * Static, so all instances of the activity share it. At login time it holds whatever the last
     * registrationComplete broadcast delivered, or the empty string set in onCreate.
     */
    static String registrationToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Reset on each creation, so login sends an empty token unless a registrationComplete
        // broadcast (sent through LocalBroadcastManager) updates it first.
        registrationToken = "";

        //Receives the registration token broadcast
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("registrationComplete")) {
                    // The token is read from the broadcast extras under the key named by the token
                    // string resource.
                    registrationToken = intent.getExtras().getString(getString(R.string.token));
                } else if (intent.getAction().equals("pushNotification")) {
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));

        signInButton = (SignInButton) findViewById(R.id.buttonGoogleSignIn);
        skipButton = (Button) findViewById(R.id.buttonSkip);

        //Get a new instance of google sign in options and specify what details are being fetched.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(Scopes.PROFILE)).requestEmail().build();

        //Get a google api client instance and specify what apis are used
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).addApi(Plus.API).build();

        //Specify scopes for the sign in button
        signInButton.setScopes(gso.getScopeArray());
        // Taps on the Google button start the sign-in flow through startSignIn.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginActivity.this.startSignIn();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(i);
                // finish() removes the login screen from the back stack, so Back from home does
                // not return here.
                finish();
            }
        });

        // Private preferences file that receives the profile fields after a successful sign-in.
        loginPreferences = getSharedPreferences("loginDetails", Context.MODE_PRIVATE);
    }

    //Sign In method
    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 7 must match the check in onActivityResult, or the result is never handled.
        startActivityForResult(signInIntent, 7);
    }

    //Once result is back from Google.
    private void handleSignInResult(GoogleSignInResult result) {
        // Reached only with RESULT_OK and non-null data; isSuccess still decides between the
        // profile path and the error dialog.
        if (result.isSuccess()) {
            // SignIn was successful. Get account information
            String url = "";
            String gender = "";
            String dob = "";
            GoogleSignInAccount acct = result.getSignInAccount();

            if (acct.getPhotoUrl() != null)
                url = acct.getPhotoUrl().toString();

            // Gender and birthday come from the Plus profile only when the Plus API is connected;
            // otherwise they stay empty.
            if (googleApiClient.hasConnectedApi(Plus.API)) {

                Person person = Plus.PeopleApi.getCurrentPerson(googleApiClient);

                if (googleApiClient.hasConnectedApi(Plus.API)) {
                    // A gender value of 0 maps to "Male", and every other value maps to "Female".
                    gender = person.getGender() == 0 ? "Male" : "Female";
                    dob = person.getBirthday();
                    if (dob == null)
                        dob = "";
                }
            }

            String user_name = acct.getDisplayName();
            String email = acct.getEmail();

            //Store profile details in shared preferences for future use.
            SharedPreferences.Editor editor = loginPreferences.edit();
            editor.putString("profileUrl", url);
            editor.putString("email", email);
            editor.putString("user_name", user_name);
            editor.apply();
            // Signs out of Google right after the profile is captured; the fields already read
            // stay in local variables for the login call below.
            signOut();
            // The sixth argument is an empty string. The token is whatever the receiver has stored
            // by this moment, and stays empty if no broadcast has arrived yet.
            new LoginService().login(getApplicationContext(), user_name, email, gender, dob, "", registrationToken);
        } else {
            // SignIn failed. Handle the error.
            showError(getString(R.string.auth_failure));
        }
    }

    //Sign out from google.
    private void signOut() {
        // The status is not inspected; this only starts the sign-out.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    /**
     * Uses errorType as the dialog title and maps it to a message. The pass_incorrect and
     * auth_failure strings and the literal connection text each get their own message, and
     * anything else gets check_email. For example, an auth_failure title shows the
     * choose_google_account message.
     */
    public void showError(String errorType) {
        String errorMessage = "";
        if (errorType.equals(getString(R.string.pass_incorrect)))
            errorMessage = getString(R.string.check_password);
        else if (errorType.equals(getString(R.string.auth_failure))) {
            errorMessage = getString(R.string.choose_google_account);
        } else if (errorType.equals("Could not connect to google")) {
            errorMessage = "Please check your internet connection ";
        } else
            errorMessage = getString(R.string.check_email);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Setting Dialog Title
        builder.setTitle(errorType);

        // Setting Dialog Message
        builder.setMessage(errorMessage);
        // Cancelable, so Back dismisses the dialog just as the OK button does.
        builder.setCancelable(true);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sign-in results are processed only with request code 7, a data intent and RESULT_OK.
        if (requestCode == 7 && data != null && resultCode == Activity.RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if ((requestCode == 7) && (data != null || resultCode != RESULT_OK)) {
            showError("Could not connect to google");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops local broadcasts from reaching a destroyed
        // activity's receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
