/*
 * Runs the Facebook login button and turns a successful login into an app login. The login result
 * comes back through onActivityResult into callbackManager, which calls loginCallback. On success,
 * loginCallback asks the Graph API for the user's profile fields and saves the picture address,
 * email and name into the loginDetails preferences that HomeActivity reads. It then ends the
 * Facebook session and passes the details to LoginService. onCreate must create callbackManager
 * before onViewCreated registers the callback on the button; the trackers started in onCreate are
 * stopped in onStop.
 */
package com.jaldeza.wallpapers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jaldeza.wallpapers.utils.LoginService;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFragment extends Fragment {

    private CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;
    LoginButton loginButton;
    SharedPreferences loginPrefs;

    /**
     * Shows a cancelable dialog with a single OK button. It builds on getActivity(), so the
     * fragment must be attached.
     */
    public void showAlert(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertPopup = builder.create();
        alertPopup.show();
    }
    /**
     * Shared by the login button and the re-login below, so a retried login reaches the same
     * success, cancel and error handling.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
            showAlert("User cancelled the facebook login", "Please try again with proper credentials");
        }

        @Override
        public void onError(FacebookException error) {
            showAlert("Unable to log you in due to exception", error.getMessage().toString());
        }

        @Override
        public void onSuccess(LoginResult loginResult) {

            // A user who refused the email permission is logged out and asked again for that
            // permission alone. The profile request below still runs for the current result.
            if(loginResult.getRecentlyDeniedPermissions().contains("email")){
                LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(FacebookFragment.this, Arrays.asList("email"));
                LoginManager.getInstance().registerCallback(callbackManager,loginCallback);
            }

            // The fields wanted are set on the request through the bundle below, before the
            // asynchronous call.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // A failed request hands over no profile
                    if (object == null) {
                        showAlert("Could not connect to facebook","Please check your internet connection OR check whether facebook is blocked on your device ");
                        return;
                    }
                    try{
                        String userId=object.getString("id");
                        // The large profile picture address is built from the Graph user id and
                        // stored for HomeActivity's drawer header.
                        String profileUrl = "https://graph.facebook.com/"+userId+"/picture?type=large";
                        Log.d("Profile URL : ","http://graph.facebook.com/"+userId+"/picture?type=large");

                        // id, email and name are required. A missing one raises JSONException and
                        // ends in the error alert, so nothing is saved or sent.
                        String emailId=object.getString("email");
                        Log.d("email",emailId);

                        String userName=object.getString("name");
                        Log.d("username",userName);

                        // Gender, birthday and location are optional and fall back to empty
                        // strings for LoginService.
                        String profile_gender = "";

                        if(object.has("gender")){
                            profile_gender = object.getString("gender");
                        }

                        String profile_dob = "";
                        if(object.has("birthday")){
                            profile_dob = object.getString("birthday");
                        }

                        String userLocation = "";
                        if(object.has("location")){
                            userLocation = object.getString("location");
                        }

                        // apply updates the preferences in memory at once and writes to disk in
                        // the background, so HomeActivity sees these values when it next reads
                        // loginDetails.
                        SharedPreferences.Editor editor = loginPrefs.edit();

                        editor.putString("profileUrl", profileUrl);
                        editor.putString("email",emailId);
                        editor.putString("user_name",userName);
                        editor.apply();

                        // The Facebook session ends once the profile is read. The app then keeps
                        // only its own login state, and the next press of the button starts a
                        // fresh Facebook login.
                        LoginManager.getInstance().logOut();

                        LoginService loginService = new LoginService();
                        // LoginActivity.registrationToken is read at this moment and sent with the
                        // profile data.
                        loginService.login(getContext(),userName,emailId,profile_gender,profile_dob,userLocation,LoginActivity.registrationToken);

                    }catch (JSONException e){
                        showAlert("Unable to log you in due to exception", e.getMessage());
                    }
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,name,first_name,last_name,email,gender,age_range,birthday,location,timezone");
            request.setParameters(bundle);
            request.executeAsync();
        }

        };

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code other than -1 goes to callbackManager, which routes the login result to
        // loginCallback; -1 only shows the connection alert.
        if(requestCode != -1)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        else
            showAlert("Could not connect to facebook","Please check your internet connection OR check whether facebook is blocked on your device ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before any SDK object is created
        // here.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };

        // Both trackers start here and stop in onStop; their change callbacks do nothing.
        accessTokenTracker.startTracking();
        profileTracker.startTracking();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_facebook, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginButton = (LoginButton)view.findViewById(R.id.facebookLoginButton);
        // Same preference file that HomeActivity reads at start-up and clears on logout.
        loginPrefs = view.getContext().getSharedPreferences("loginDetails",Context.MODE_PRIVATE);
        loginButton.setCompoundDrawablesWithIntrinsicBounds( R.mipmap.ic_facebook, 0, 0, 0);
        loginButton.setPadding(-1, 0, 0, 0);
        // Binding the button to this fragment makes the login result arrive in this fragment's
        // onActivityResult.
        loginButton.setFragment(this);
        // Only email is requested up front; the Graph call still asks for more fields.
        loginButton.setReadPermissions(Arrays.asList("email"));
        loginButton.registerCallback(callbackManager,loginCallback);

    }
}
