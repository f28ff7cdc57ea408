/*
 * Tests the paged wallpaper lists (the Discover tab, search, favourites and My Uploads) against
 * BackendStub. Each test adds wallpapers, starts a screen, waits on the adapter's item count,
 * scrolls to load the next page and checks which requests were recorded. Pages hold 30 items, so a
 * short second page ends the paging. Helpers find a tab's fragment, open the toolbar search box,
 * read a row's title after a forced layout and match recorded requests by field; OfflineTest also
 * uses sent.
 */
package com.jaldeza.wallpapers;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;


import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WallpaperListsTest extends AppHarness {

    @Test
    public void popularTabPagesOnScrollAndItsSearchBoxOpensSearch() {
        signIn(1, "active");
        // The 31 extras plus the six Discover wallpapers BackendStub already holds make 37, so
        // page 1 fills at 30 and page 2 brings the other 7.
        for (int i = 0; i < 31; i++) BackendStub.addWallpaper("Extra " + i, "", "1", "0");
        HomeActivity home = start(HomeActivity.class, null);
        RecyclerView grid = (RecyclerView) tab(home, DiscoverFragment.class).getView();
        waitUntil(() -> count(grid) == 30);
        // The page 1 request names the user, the page number and a page size of 30.
        assertTrue(sent("endpoint", "AppWallpaperList", "type", "discover", "user_id", "1", "page_number", "1", "item_count", "30"));
        scrollToEndTwice(grid);
        waitUntil(() -> count(grid) == 37);
        settle();
        assertTrue(sent("endpoint", "AppWallpaperList", "type", "discover", "page_number", "2"));
        // A page of 7 is short of 30, so no third page is requested.
        assertFalse(sent("type", "discover", "page_number", "3"));
        TextView box = searchBox(home);
        box.setText("night");
        // Submitting the search box starts SearchActivity, passing the term and the signed-in
        // user's id as String extras.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("night", next.getStringExtra("search"));
        assertEquals("1", next.getStringExtra("user_id"));
    }

    @Test
    public void emptySearchShowsTheHintAndOpensNothing() {
        HomeActivity home = start(HomeActivity.class, null);
        searchBox(home).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // With a blank box nothing starts, and the snackbar shows the hint instead.
        assertNull(nextStarted(home));
        assertEquals("Please enter a search term", ((TextView) home.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void searchShowsTheMatchesPagedAndNothingFound() {
        // The 29 matches plus two of BackendStub's own wallpapers give 31 results for sKy, so the
        // mixed case still matches the lowercase titles: 30 arrive on page 1 and one on page 2.
        for (int i = 0; i < 29; i++) BackendStub.addWallpaper("Blue sky " + i, "", "3", "0");
        SearchActivity search = start(SearchActivity.class, new Intent().putExtra("search", "sKy").putExtra("user_id", "1"));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        waitUntil(() -> count(list) == 30);
        scrollToEndTwice(list);
        waitUntil(() -> count(list) == 31);
        settle();
        assertTrue(sent("endpoint", "AppWallpaperSearch", "search", "sKy", "user_id", "1", "page_number", "2"));
        assertFalse(sent("endpoint", "AppWallpaperSearch", "page_number", "3"));
        // Green Valley is the single result on page 2, at position 30.
        assertEquals("Green Valley", title(list, 30));
        // The empty view is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.no_result_holder).getVisibility());
        for (String term : new String[] {"zebra", " "}) { // nothing found; a blank term the backend refuses
            SearchActivity none = start(SearchActivity.class, new Intent().putExtra("search", term).putExtra("user_id", ""));
            waitUntil(() -> none.findViewById(R.id.no_result_holder).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void favouritesTabListsTheUsersFavouritesElseTheEmptyView() {
        signIn(1, "active");
        HomeActivity home = start(HomeActivity.class, null);
        View tab = tab(home, FavoriteFragment.class).getView();
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        // User 1 has exactly one favourite in BackendStub.
        waitUntil(() -> count(list) == 1);
        assertEquals("Night Skyline", title(list, 0));
        new FavoriteFragment().setUserVisibleHint(true); // as the pager may before the tab is attached
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.no_favorite_holder).getVisibility());
        synchronized (BackendStub.class) { BackendStub.favorites.clear(); }
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        waitUntil(() -> tab.findViewById(R.id.no_favorite_holder).getVisibility() == View.VISIBLE);
        assertEquals(0, count(list));
    }

    @Test
    public void myUploadsListsTheUsersUploadsPagedElseTheEmptyView() {
        signIn(1, "active");
        // The 29 uploads plus user 1's two existing wallpapers in BackendStub make 31: 30 arrive
        // on page 1, and Ocean Blue arrives alone on page 2.
        for (int i = 0; i < 29; i++) BackendStub.addWallpaper("Mine " + i, "", "2", "1");
        start(HomeActivity.class, null);
        MyUploadsActivity mine = start(MyUploadsActivity.class, new Intent());
        RecyclerView list = mine.findViewById(R.id.recycler_view);
        waitUntil(() -> count(list) == 30);
        scrollToEndTwice(list);
        waitUntil(() -> count(list) == 31);
        settle();
        assertTrue(sent("endpoint", "AppWallpaperUserApproved", "user_id", "1", "page_number", "2"));
        assertFalse(sent("endpoint", "AppWallpaperUserApproved", "page_number", "3"));
        assertEquals("Ocean Blue", title(list, 30));
        // With all of user 1's wallpapers gone, a fresh screen shows the empty view.
        synchronized (BackendStub.class) { BackendStub.wallpapers.removeIf(w -> "1".equals(w.user_id)); }
        MyUploadsActivity none = start(MyUploadsActivity.class, new Intent());
        waitUntil(() -> none.findViewById(R.id.no_result_holder).getVisibility() == View.VISIBLE);
        signIn(7, "active"); // a user the backend does not know: it refuses the request
        start(HomeActivity.class, null);
        MyUploadsActivity unknown = start(MyUploadsActivity.class, new Intent());
        waitUntil(() -> unknown.findViewById(R.id.no_result_holder).getVisibility() == View.VISIBLE);
    }

    /**
     * Scans the fragments the activity's manager holds and returns the first one of the given
     * type; if none matches, the test fails with the type as its message.
     */
    private static Fragment tab(HomeActivity home, Class<? extends Fragment> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        throw new AssertionError(type);
    }

    /**
     * Tab 2 is selected and settled first. Expanding the toolbar's search action then creates the
     * SearchView, and its inner text field, search_src_text, is returned so tests can type and
     * submit.
     */
    private static TextView searchBox(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        settle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        return item.getActionView().findViewById(R.id.search_src_text);
    }

    /**
     * Counts the adapter's items rather than laid-out rows, so items loaded off screen count too.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /**
     * Scrolls to the row, then measures and lays out the list by hand at 720 by 1200 pixels so
     * that row gets a bound view holder. findViewHolderForAdapterPosition gives null for a
     * position with no bound view.
     */
    private static String title(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewWallpaperTitle)).getText().toString();
    }

    /**
     * Takes field names and values in pairs and returns true when one recorded request has every
     * pair. A field missing from the request reads as null and never matches; for example,
     * sent("type", "discover", "page_number", "3") needs both pairs in the same request. An odd
     * count runs past the array on its last name. It reads under the lock on BackendStub.class,
     * which the tests also take when they change its lists.
     */
    static boolean sent(String... fields) {
        synchronized (BackendStub.class) {
            next:
            for (Map<String, String> r : BackendStub.received) {
                // The label makes a mismatch skip to the next request rather than only leaving the
                // inner loop.
                for (int i = 0; i < fields.length; i += 2) if (!fields[i + 1].equals(r.get(fields[i]))) continue next;
                return true;
            }
            return false;
        }
    }
}
