/*
 * Drives the category tab on the home screen and the per-category wallpaper screen against
 * BackendStub. It uses AppHarness's start, waitUntil, settle and scrollToEndTwice, and
 * WallpaperListsTest.sent, to check rendering, paging and error handling through the requests the
 * backend recorded.
 */
package com.jaldeza.wallpapers;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import backend.BackendStub;

import static com.jaldeza.wallpapers.WallpaperListsTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class CategoryTest extends AppHarness {

    @Test
    public void tabShowsBackendCategoriesAndTapOpensOne() {
        // Points the first category's image at a file that does not exist, so tile 0 takes the
        // image-failure path while tile 1 loads normally.
        BackendStub.categories.get(0).category_image_url = BackendStub.IMAGE_URL + "missing.png";
        HomeActivity home = start(HomeActivity.class, new Intent());
        RecyclerView list = null;
        // If no CategoryFragment is attached, list stays null and the wait below fails with a
        // NullPointerException.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment) list = f.getView().findViewById(R.id.recycler_view);
        }
        // Copied into an effectively final local so the lambdas can capture it.
        RecyclerView tiles = list;
        waitUntil(() -> tiles.findViewHolderForAdapterPosition(1) != null);
        RecyclerView.ViewHolder tile = tiles.findViewHolderForAdapterPosition(1);
        // Both spinners must hide. That covers a successful image load and a failed one.
        for (int i = 0; i < 2; i++) { // loaded, and failed to load
            View spinner = tiles.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.progressBarCategoryImage);
            waitUntil(() -> spinner.getVisibility() == View.GONE);
        }
        assertEquals(3, tiles.getAdapter().getItemCount());
        assertEquals("Cities", ((TextView) tile.itemView.findViewById(R.id.textViewCategoryName)).getText().toString());
        tile.itemView.findViewById(R.id.imageViewCategoryImage).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        // The category id travels as the string "2", not as a number.
        assertEquals("2", next.getStringExtra("category_id"));
        assertEquals("Cities", next.getStringExtra("category_name"));
    }

    @Test
    public void categoryWallpapersArePagedOnScroll() {
        // Adds 31 wallpapers to category 1, so the first reply fills a 30-item page. The second
        // page brings the total to 33.
        for (int i = 0; i < 31; i++) BackendStub.addWallpaper("W" + i, "", "1", "0");
        CategoriesActivity screen = start(CategoriesActivity.class, new Intent()
                .putExtra("category_id", "1").putExtra("category_name", "Nature"));
        assertEquals("Nature", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 30 && list.getChildCount() > 0);
        assertEquals("1", BackendStub.lastRequest("AppWallpaperCategory").get("page_number"));
        scrollToEndTwice(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 33);
        settle();
        assertEquals("2", BackendStub.lastRequest("AppWallpaperCategory").get("page_number"));
        // The test requires that a third page is never requested after the short second page.
        assertFalse(sent("endpoint", "AppWallpaperCategory", "page_number", "3"));
        // The last of the 33 items has id 1.
        assertEquals(1, list.getAdapter().getItemId(32));
    }

    @Test
    public void failedCategoryRequestIsLoggedAndARefusedOneShowsNoWallpapers() {
        // Category 9 is expected to produce an empty list once its spinner hides.
        CategoriesActivity gone = start(CategoriesActivity.class, new Intent().putExtra("category_id", "9").putExtra("category_name", "Gone"));
        waitUntil(() -> gone.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) gone.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // A wallpaper whose third argument is null is added to category 1. Loading that category
        // must then post an error report naming CategoriesActivity.
        BackendStub.addWallpaper("broken", "", null, "0");
        start(CategoriesActivity.class, new Intent().putExtra("category_id", "1").putExtra("category_name", "Nature"));
        waitUntil(() -> !BackendStub.errorLog.isEmpty());
        assertEquals("CategoriesActivity", BackendStub.errorLog.get(0).get("class_name"));
    }
}
