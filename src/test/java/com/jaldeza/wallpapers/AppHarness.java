/*
 * Base for Robolectric tests. Before each test it starts and resets BackendStub, so every test
 * sees the same seed data. It also offers helpers to sign a user in, start activities and follow
 * the intents they fire. Volley delivers its replies on the main looper, so tests must drive that
 * looper: waitUntil does so until a condition holds, and settle does so for a fixed time.
 */
package com.jaldeza.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in with its seed data, and waits for Volley's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void startBackend() {
        BackendStub.start();
        BackendStub.reset();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // Each pass runs idle on what has been posted, then checks the condition, then the
        // deadline, then waits 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that becomes
            // true on the last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Lets replies that should not change anything arrive before a test checks that they did not. */
    static void settle() {
        // Runs 25 passes of idle plus a 20 ms sleep, about half a second in all.
        for (int i = 0; i < 25; i++) {
            shadowOf(getMainLooper()).idle();
            sleep(20);
        }
    }

    /** Scrolls to the end of the list, then back and down again while the next page is on its way. */
    static void scrollToEndTwice(RecyclerView list) {
        // The large first scroll reaches the end, and the small up-and-down pair fires one more
        // scroll event while the first request is still open.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
    }

    /** Stores a signed-in user the way LoginService does. */
    static void signIn(int userId, String status) {
        // apply writes to disk later but updates memory at once, so activities started next read
        // these values.
        app().getSharedPreferences("details", Context.MODE_PRIVATE).edit()
                .putInt("user_id", userId).putString("user_status", status).putBoolean("login", true).apply();
        app().getSharedPreferences("loginDetails", Context.MODE_PRIVATE).edit()
                .putString("profileUrl", "").putString("email", "sam@example.com").putString("user_name", "Sam Seed").apply();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity that the given one started, as a class name. */
    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started. Each call consumes one started intent.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
