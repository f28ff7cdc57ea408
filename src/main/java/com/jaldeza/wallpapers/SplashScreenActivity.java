/*
 * Shows the splash screen for two seconds, then opens LoginActivity on the first launch and
 * HomeActivity on later ones. onCreate initializes the reporting kit, saves the screen height and
 * width to the "ScreenWidth" preferences, reads the stored launch count and starts a background
 * thread that sleeps and then chooses the next screen.
 */
package com.jaldeza.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.reporting.kit.ReportingKit;

import sdk.kit.android.core.KitInitializer;

public class SplashScreenActivity extends AppCompatActivity {

    SharedPreferences loginPreferences;
    /**
     * Read once in onCreate. The thread writes 1 back on the first launch, so every later launch
     * sees a nonzero count and skips login.
     */
    int loginCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize the reporting kit before setting the layout
        KitInitializer.init(this, new ReportingKit());
        setContentView(R.layout.activity_splash_screen);

        loginPreferences = getSharedPreferences(getString(R.string.login_count), Context.MODE_PRIVATE);
        loginCount = loginPreferences.getInt(getString(R.string.login_count), 0);

        //Store the screen size for later use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        SharedPreferences sp = getSharedPreferences("ScreenWidth", MODE_PRIVATE);
        sp.edit().putInt("height", height).apply();
        // Two separate editors each apply one key; both values land in the same file.
        sp.edit().putInt("width", width).apply();

        Thread splash = new Thread() {
            public void run() {
                try {
                    sleep(2000);

                    if (loginCount == 0) {

                        SharedPreferences.Editor editor = loginPreferences.edit();
                        loginCount += 1;
                        editor.putInt(getString(R.string.login_count), loginCount);
                        editor.apply();

                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(i);
                        // finish() keeps Back from returning to the splash screen.
                        finish();
                    } else {
                        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                        startActivity(home);
                        finish();
                    }

                } catch (Exception e) {
                }
            }
        };
        splash.start();
    }
}
