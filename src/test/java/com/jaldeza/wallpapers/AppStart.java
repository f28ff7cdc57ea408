/*
 * Runs the whole app once outside a test assertion, for a person to watch. It starts BackendStub,
 * launches the splash screen with a launcher intent and polls the main looper until the splash
 * starts its next activity. It then builds that activity from the same intent, idles a while
 * longer and prints the visible text of both screens.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: with Robolectric as the app's host, starts the backend stand-in,
 * launches SplashScreenActivity as a launcher would, lets its two-second hand-off run and prints
 * the screen it lands on. Not a test (surefire's default includes leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendStub.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        print(splash);
        Intent next = null;
        // Polls in wall-clock time for up to 10 seconds. Each pass sleeps 100 ms, drains the main
        // looper and checks for a started intent. If nothing starts in time, next stays null and
        // the lookup below throws a NullPointerException.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The class is resolved from the intent's component name. The same intent is passed on, so
        // the landed activity sees the extras the splash set.
        Activity landed = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // 20 more passes of 100 ms give the landed screen about two seconds to post its background
        // loads before its text is printed.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        print(landed);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first. An invisible or gone view ends the walk for its whole subtree.
     * Only TextViews with non-empty text are printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
