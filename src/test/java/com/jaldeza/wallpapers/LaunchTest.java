/*
 * Checks the splash hand-off. The first launch stores the display size in ScreenWidth preferences
 * and opens login, and a later launch opens home.
 */
package com.jaldeza.wallpapers;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

import static org.junit.Assert.*;

public class LaunchTest extends AppHarness {

    @Test
    public void firstLaunchStoresScreenSizeAndOpensLoginLaterLaunchesOpenHome() {
        assertEquals(LoginActivity.class.getName(), launch());
        SharedPreferences sp = app().getSharedPreferences("ScreenWidth", 0);
        assertEquals(app().getResources().getDisplayMetrics().widthPixels, sp.getInt("width", 0));
        assertEquals(app().getResources().getDisplayMetrics().heightPixels, sp.getInt("height", 0));
        assertEquals(HomeActivity.class.getName(), launch());
    }

    /**
     * Starts the splash, waits until it finishes itself and returns the class name of the activity
     * it started.
     */
    private static String launch() {
        SplashScreenActivity s = start(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN));
        waitUntil(s::isFinishing);
        return nextStarted(s);
    }
}
