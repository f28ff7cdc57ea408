/*
 * Covers the wallpaper details screen: the fields shown, favouriting with and without a login,
 * setting and downloading with storage permissions, and the report and legal-info links. Helpers
 * here are also imported by FullScreenTest. The open helper fetches a wallpaper exactly as the
 * list endpoint returns it, and the Wm shadow captures the bitmap handed to WallpaperManager.
 */
package com.jaldeza.wallpapers;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldeza.wallpapers.modal.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.util.Scanner;

import backend.BackendStub;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = DetailsTest.Wm.class)
public class DetailsTest extends AppHarness {

    /** Robolectric 4.18.1's ShadowWallpaperManager names an API 36 class, so WallpaperManager can't load on sdk 35. */
    @Implements(WallpaperManager.class)
    public static class Wm {
        /**
         * Holds the last bitmap passed to setBitmap. Tests reset it to null before acting so a
         * stale value can't satisfy a wait.
         */
        static Bitmap set;
        /**
         * Records the bitmap instead of changing any system state, and returns 1 as the id.
         */
        @Implementation protected int setBitmap(Bitmap b, Rect crop, boolean backup, int which) { set = b; return 1; }
    }

    /** Starts the screen with wallpaper id as the backend's list reply gives it to user 1. */
    static <T extends Activity> T open(Class<T> type, String id) throws IOException {
        // Posts the community list request for user 1 with item_count 99, so every wallpaper comes
        // back in one reply.
        HttpURLConnection c = (HttpURLConnection) new URL("http://backend.example/webServices/AppWallpaperList.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write("type=community&user_id=1&item_count=99".getBytes()); }
        // The \A delimiter makes next() return the whole stream as one token.
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Parses the wallpapers array into Wallpapers objects and starts the screen with the one
        // whose id matches. An unknown id ends in an AssertionError carrying that id.
        for (Wallpapers w : new Gson().fromJson(new Gson().fromJson(body, JsonObject.class).get("wallpapers"), Wallpapers[].class))
            if (w.getWallpaper_id().equals(id)) return start(type, new Intent(app(), type).putExtra("wallpapers", w));
        throw new AssertionError(id);
    }

    /**
     * Reads the download count of BackendStub's first wallpaper under the class lock the backend's
     * lists are guarded by.
     */
    static int downloads() { synchronized (BackendStub.class) { return BackendStub.wallpapers.get(0).downloads; } }

    /**
     * Throws a NullPointerException if user "1" has no favourites entry.
     */
    static boolean favourite(String id) { synchronized (BackendStub.class) { return BackendStub.favorites.get("1").contains(id); } }

    /**
     * Reads the private mIcon field of the floating button, the resource id of the icon last set.
     */
    static int icon(Object fab) { return ReflectionHelpers.getField(fab, "mIcon"); }

    /**
     * Expects a chooser wrapping an ACTION_SEND intent whose text mentions the wallpaper's title.
     */
    static void assertReportMail(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND, chooser.getAction() + " " + mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Green Valley"));
    }

    static RecyclerView list(HomeActivity home) { // the All tab's list
        for (Object f : home.getSupportFragmentManager().getFragments())
            if (f instanceof WallpaperListFragment) return ((WallpaperListFragment) f).getView().findViewById(R.id.recycler_view);
        return null;
    }

    /**
     * Finds the adapter position of item id 1 and binds a fresh holder for it outside layout, so
     * the click works whether or not the tile is on screen. If id 1 is absent, the search runs
     * past the end of the adapter.
     */
    static View tapTile(HomeActivity home) {
        RecyclerView.Adapter a = list(home).getAdapter();
        int i = 0;
        while (a.getItemId(i) != 1) i++;
        RecyclerView.ViewHolder h = a.createViewHolder(list(home), 0);
        a.bindViewHolder(h, i);
        h.itemView.performClick();
        return h.itemView;
    }

    @Test
    public void tileOpensDetailsAndTheFavouriteSyncsBack() {
        signIn(1, "active");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> list(home.get()).getAdapter().getItemCount() == 6);
        tapTile(home.get());
        home.pause();
        // Writing the intent to a Parcel and reading it back replaces the extra with a copy. A
        // change made on the details screen therefore can't reach home's objects directly.
        Parcel p = Parcel.obtain(); // the extra travels by copy, as between real activities
        shadowOf(home.get()).getNextStartedActivity().writeToParcel(p, 0);
        p.setDataPosition(0);
        ViewWallpapersActivity v = start(ViewWallpapersActivity.class, Intent.CREATOR.createFromParcel(p));
        String shown = "";
        for (TextView t : new TextView[] {v.titleText, v.uploaderText, v.descriptionText, v.downloadsText, v.sizeText, v.dimensionsText, v.categoryText})
            shown += t.getText() + "|";
        // Downloads starts at 40, which the apply and download steps in another test raise to 41
        // and 42.
        assertEquals("Green Valley|admin|Rolling hills under a calm sky|Downloads: 40|Size: 1 KB|64 x 96|Nature|", shown);
        waitUntil(() -> v.wallpaperImage.getDrawable() != null);

        v.favoriteButton.performClick();
        waitUntil(() -> BackendStub.lastRequest("AppWallpaperFavorite") != null);
        // is_favorite "0" reports the previous state, not favourite, so the request marks
        // wallpaper 1.
        assertEquals("0", BackendStub.lastRequest("AppWallpaperFavorite").get("is_favorite"));
        assertTrue(favourite("1"));
        assertEquals(R.mipmap.ic_heart, icon(v.favoriteButton));
        SharedPreferences fav = app().getSharedPreferences("favorite", 0);
        assertEquals("1|1", fav.getString("wallpaper_id", null) + "|" + fav.getString("favorite", null));

        // Resuming home and binding a new holder must show the filled heart taken from the saved
        // preference.
        home.resume();
        ImageView heart = tapTile(home.get()).findViewById(R.id.imageViewFavorite);
        assertEquals(R.mipmap.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unmarksAFavouriteAndAsksASignedOutUserToLogIn() throws Exception {
        // Wallpaper 2 is opened while signed out. Tapping favourite must only ask for a login and
        // send no favourite request.
        ViewWallpapersActivity out = open(ViewWallpapersActivity.class, "2");
        out.favoriteButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.login_to_mark_favorite), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(out));
        settle();
        assertNull(BackendStub.lastRequest("AppWallpaperFavorite"));

        ((UserLoginData) app()).setUser_id("1");
        ((UserLoginData) app()).setLogin_status(true);
        ViewWallpapersActivity in = open(ViewWallpapersActivity.class, "2");
        // Wallpaper 2 is already a favourite of user 1, so the button starts filled.
        assertEquals(R.mipmap.ic_heart, icon(in.favoriteButton));
        in.favoriteButton.performClick();
        waitUntil(() -> !favourite("2"));
        assertEquals("1", BackendStub.lastRequest("AppWallpaperFavorite").get("is_favorite"));
        assertEquals(R.mipmap.ic_heart_outlined, icon(in.favoriteButton));
        assertEquals("0", app().getSharedPreferences("favorite", 0).getString("favorite", null));
    }

    @Test
    public void setsTheWallpaperAndDownloadsItToStorage() throws Exception {
        // Granting both storage permissions up front keeps apply and download from prompting.
        shadowOf((Application) app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ViewWallpapersActivity v = open(ViewWallpapersActivity.class, "1");
        Wm.set = null;
        v.applyButton.performClick();
        // Setting the wallpaper counts as a download too: 40 becomes 41, and the explicit download
        // makes it 42.
        waitUntil(() -> Wm.set != null && downloads() == 41);
        assertEquals(64, Wm.set.getWidth());

        v.downloadButton.performClick();
        waitUntil(() -> v.downloadedFile != null && downloads() == 42);
        // The file is stored under external storage as Wallpapers/wallpapers/ followed by the
        // title and .jpg.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Wallpapers/wallpapers/Green Valley.jpg"), v.downloadedFile);
        assertEquals(64, BitmapFactory.decodeFile(v.downloadedFile.getPath()).getWidth());
    }

    @Test
    public void downloadsOnlyOnceStoragePermissionIsGranted() throws Exception {
        ViewWallpapersActivity v = open(ViewWallpapersActivity.class, "1");
        v.downloadButton.performClick();
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(v).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        // Request code 1 with both permissions denied must not start a download, so no
        // download-increase request reaches the backend.
        v.onRequestPermissionsResult(1, asked, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        settle();
        assertNull(BackendStub.lastRequest("AppWallpaperDownloadIncrease"));
        v.onRequestPermissionsResult(1, asked, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitUntil(() -> v.downloadedFile != null && downloads() == 41);
    }

    @Test
    public void reportMailAndLegalInfoPages() throws Exception {
        ViewWallpapersActivity admin = open(ViewWallpapersActivity.class, "1");
        admin.reportText.performClick();
        assertReportMail(admin);
        admin.legalInfoText.performClick();
        // The wallpaper opened here is expected to link to the admin legal page.
        assertEquals("http://app-server.example/legal-info/admin-legal-info.php", shadowOf(admin).getNextStartedActivity().getDataString());

        // Wallpaper 7, added here, must hide its description block and link to the users' legal
        // page instead.
        BackendStub.addWallpaper("Dots", ".", "1", "1");
        ViewWallpapersActivity users = open(ViewWallpapersActivity.class, "7");
        assertEquals(View.GONE, users.descriptionContainer.getVisibility());
        users.legalInfoText.performClick();
        assertEquals("http://app-server.example/legal-info/users-legal-info.php", shadowOf(users).getNextStartedActivity().getDataString());
    }
}
