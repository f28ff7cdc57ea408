/*
 * Exercises the community wallpaper list on the home screen. It covers paging, sorting by
 * popularity, the rules for the upload button, and syncing a favourite back from the details
 * screen. Request fields are read back from BackendStub.received, and start and signIn from
 * AppHarness set up each screen.
 */
package com.jaldeza.wallpapers;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.BackendStub;

import static android.os.Looper.getMainLooper;
import static com.jaldeza.wallpapers.WallpaperListsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CommunityTest extends AppHarness {

    /**
     * Returns the list of the first WallpaperListFragment found, or null when none is attached.
     */
    private static RecyclerView list(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof WallpaperListFragment) return f.getView().findViewById(R.id.recycler_view);
        }
        return null;
    }

    /**
     * Scans the recorded requests newest first and returns the given field of the latest one whose
     * type is community, or null if there is none. It holds the BackendStub class lock while
     * iterating, the same lock the other helpers take for the backend's lists.
     */
    private static String lastCommunityField(String field) {
        synchronized (BackendStub.class) {
            for (int i = BackendStub.received.size() - 1; i >= 0; i--) {
                Map<String, String> r = BackendStub.received.get(i);
                if ("community".equals(r.get("type"))) return r.get(field);
            }
        }
        return null;
    }

    @Test
    public void pagedOnScrollAndSortedByPopular() {
        // With 30 added wallpapers the first page is full (30). After page 2 the list holds 36.
        for (int i = 0; i < 30; i++) BackendStub.addWallpaper("W" + i, "", "1", "0");
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = list(home);
        waitUntil(() -> list.getAdapter().getItemCount() == 30 && list.getChildCount() > 0);
        // The first tile has id 36, and the popular sort below puts id 2 first instead.
        assertEquals(36, list.getAdapter().getItemId(0));
        scrollToEndTwice(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 36);
        settle();
        assertEquals("2", lastCommunityField("page_number"));
        assertFalse(sent("type", "community", "page_number", "3"));
        // Choosing item 1 of the sort dialog reloads from page 1 with wallpaper_type popular. The
        // expected order is ids 2, 1, 5, 3, 4.
        shadowOf(home).clickMenuItem(R.id.action_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil(() -> list.getAdapter().getItemCount() == 30 && list.getAdapter().getItemId(0) == 2);
        assertEquals("popular", lastCommunityField("wallpaper_type"));
        assertEquals("1", lastCommunityField("page_number"));
        long[] ids = {2, 1, 5, 3, 4};
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], list.getAdapter().getItemId(i));
    }

    /**
     * Signs user 1 in with the given status when status is non-null, then taps the upload button.
     * The button is found through the list's parent layout.
     */
    private static HomeActivity tapUpload(String status) {
        if (status != null) signIn(1, status);
        HomeActivity home = start(HomeActivity.class, new Intent());
        ((android.view.View) list(home).getParent()).findViewById(R.id.buttonUpload).performClick();
        return home;
    }

    @Test
    public void uploadButtonNeedsAnActiveSignedInUser() {
        HomeActivity home = tapUpload(null);
        assertNull(nextStarted(home));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(home));
        // A blocked user gets no new screen, only a second dialog. The count of 2 includes the
        // signed-out dialog above.
        home = tapUpload("blocked");
        assertNull(nextStarted(home));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(UploadActivity.class.getName(), nextStarted(tapUpload("active")));
    }

    @Test
    public void favouriteFromDetailsIsSyncedOnResume() {
        signIn(1, "active");
        // The controller is kept so pause and resume can be driven on the same activity.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        RecyclerView list = list(home.get());
        waitUntil(() -> list.findViewHolderForItemId(3) != null);
        assertEquals(R.mipmap.ic_heart_outlined, heart(list, 3));
        // Writes the favourite preferences the way the details screen does. Resuming home must
        // then redraw tile 3 with the filled heart.
        app().getSharedPreferences("favorite", 0).edit().putString("wallpaper_id", "3").putString("favorite", "1").apply();
        home.pause().resume();
        waitUntil(() -> heart(list, 3) == R.mipmap.ic_heart);
    }

    /**
     * Returns the resource id the favourite icon's drawable was made from, or 0 while the tile
     * with that item id is not bound.
     */
    private static int heart(RecyclerView list, long id) {
        RecyclerView.ViewHolder tile = list.findViewHolderForItemId(id);
        return tile == null ? 0 : shadowOf(((ImageView) tile.itemView.findViewById(R.id.imageViewFavorite)).getDrawable()).getCreatedFromResId();
    }
}
