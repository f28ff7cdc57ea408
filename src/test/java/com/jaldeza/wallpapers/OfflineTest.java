/*
 * Runs the app against BackendStub while offline and while the backend fails, then checks what the
 * user sees and which requests were recorded, read through WallpaperListsTest.sent. The first test
 * clears the active network before any screen starts. It expects the no-internet snackbar on the
 * home and My Uploads screens, expects no list request for user 7, and checks that Retry replaces
 * the My Uploads screen with a new one. The second test spoils one stored wallpaper, starts three
 * screens and waits until each one has sent its failure to AppErrorLog.
 */
package com.jaldeza.wallpapers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;

import backend.BackendStub;

import static com.jaldeza.wallpapers.WallpaperListsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineTest extends AppHarness {

    @Test
    public void offlineShowsNoInternetWithRetryAndRequestsNothing() {
        signIn(7, "active");
        // This is done before the first start, so the very first load already finds no active
        // network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = start(HomeActivity.class, null);
        settle();
        assertEquals("No internet connection", text(home.findViewById(R.id.snackbar_text)));
        // While offline, the Discover list is never requested at all.
        assertFalse(sent("type", "discover", "user_id", "7"));
        MyUploadsActivity mine = start(MyUploadsActivity.class, new Intent());
        settle();
        assertEquals("No internet connection", text(mine.findViewById(R.id.snackbar_text)));
        assertFalse(sent("endpoint", "AppWallpaperUserApproved", "user_id", "7"));
        TextView retry = mine.findViewById(R.id.snackbar_action);
        assertEquals("Retry", text(retry));
        retry.performClick();
        // Retry restarts the screen rather than reloading it in place: it finishes this instance
        // and starts a new MyUploadsActivity.
        assertTrue(mine.isFinishing());
        assertEquals(MyUploadsActivity.class.getName(), nextStarted(mine));
    }

    @Test
    public void failedRequestsAreReportedToTheErrorLog() throws Exception {
        signIn(1, "active");
        // This takes the same lock that sent holds while it reads BackendStub's log.
        synchronized (BackendStub.class) {
            BackendStub.wallpapers.get(3).wallpaper_id = "x"; // the stand-in can't sort its lists now: HTTP 500
        }
        start(HomeActivity.class, null);
        start(MyUploadsActivity.class, new Intent());
        start(SearchActivity.class, new Intent().putExtra("search", "e").putExtra("user_id", "1"));
        // Each of the three screens must log its own failed request, because Volley reports an
        // HTTP 500 reply as ServerError.
        waitUntil(() -> logged("WallpaperFetcher", "discover") && logged("MyUploadsActivity", "View My Uploads")
                && logged("SearchActivity", "search"));
    }

    /**
     * True when a single recorded AppErrorLog request carries all four fields, so the class and
     * the action must belong to the same report.
     */
    private static boolean logged(String className, String action) {
        return sent("endpoint", "AppErrorLog", "class_name", className, "action", action, "error", "com.android.volley.ServerError");
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
