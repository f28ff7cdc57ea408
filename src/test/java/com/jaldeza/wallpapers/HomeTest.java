/*
 * Checks the home screen: its tabs, the navigation drawer groups with backend categories, the
 * drawer's actions for signed-out and signed-in users, rating, sign-out, push-token upload and the
 * settings toolbar. The private helpers read drawer groups and click them by group index.
 */
package com.jaldeza.wallpapers;

import android.app.Dialog;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.*;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldeza.wallpapers.modal.Categories;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {

    @Test
    public void homeHasFourTabsAndADrawerWithTheBackendCategories() {
        HomeActivity h = start(HomeActivity.class, null);
        TabLayout tabs = h.findViewById(R.id.tab_layout);
        ViewPager pager = h.findViewById(R.id.view_pager);
        assertEquals(4, tabs.getTabCount());
        // Tab 1 is titled "All" and tab 3 "lovin' it".
        assertEquals("All lovin' it", tabs.getTabAt(1).getText() + " " + tabs.getTabAt(3).getText());
        tabs.getTabAt(3).select();
        assertEquals(3, pager.getCurrentItem());
        ExpandableListAdapter d = drawer(h).getExpandableListAdapter();
        // The drawer group order fixed here is the one the group indexes passed to click below
        // rely on.
        assertEquals("Popular My Uploads Categories Settings Rate Sign In", groups(d));
        waitUntil(() -> d.getChildrenCount(2) == 3);
        // Group 2 holds the backend categories. Child 1 is category 2, "Cities".
        Categories c = (Categories) d.getChild(2, 1);
        assertEquals("2 Cities", c.getCategory_id() + " " + c.getCategory_name());
        // Popular, group 0, switches the pager to tab 2.
        click(h, 0);
        assertEquals(2, pager.getCurrentItem());
        click(h, 3);
        assertEquals(SettingsActivity.class.getName(), nextStarted(h));
        click(h, 5);
        assertEquals(LoginActivity.class.getName(), nextStarted(h));
    }

    @Test
    public void myUploadsAsksSignedOutUsersToLogInAndOpensForSignedInOnes() {
        HomeActivity h = start(HomeActivity.class, null);
        click(h, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A signed-out tap on My Uploads shows a dialog and starts nothing until its positive
        // button is pressed.
        assertEquals(h.getString(R.string.login_to_see_approved), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(nextStarted(h));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(h));
        signIn(1, "active");
        h = start(HomeActivity.class, null);
        click(h, 1);
        assertEquals(MyUploadsActivity.class.getName(), nextStarted(h));
    }

    @Test
    public void rateOpensTheMarketOrElseTheWebPage() {
        HomeActivity h = start(HomeActivity.class, null);
        click(h, 4);
        // Rate first tries the market URI. Below, only the web intent gets a resolver and activity
        // checks are switched on. Starting the market intent then fails, and the web page must be
        // opened instead.
        assertEquals("market://details?id=com.jaldeza.wallpapers", shadowOf(h).getNextStartedActivity().getDataString());
        String web = "http://play.google.com/store/apps/details?id=com.jaldeza.wallpapers";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        shadowOf(h.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(h.getApplication()).checkActivities(true);
        click(h, 4);
        assertEquals(web, shadowOf(h).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutClearsTheLoginAndRestartsHomeSignedOut() {
        signIn(1, "active");
        HomeActivity h = start(HomeActivity.class, null);
        // The drawer header shows the name that signIn stored.
        assertEquals("Sam Seed", ((TextView) h.findViewById(R.id.textNav_name)).getText().toString());
        assertEquals("Sign Out", drawer(h).getExpandableListAdapter().getGroup(5));
        click(h, 5);
        // Sign-out finishes home, sets login to false and user_id to 0, clears the stored email
        // and starts home again.
        assertTrue(h.isFinishing());
        assertFalse(app().getSharedPreferences("details", 0).getBoolean("login", true));
        assertEquals(0, app().getSharedPreferences("details", 0).getInt("user_id", -1));
        assertNull(app().getSharedPreferences("loginDetails", 0).getString("email", null));
        Intent restart = shadowOf(h).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        h = start(HomeActivity.class, restart);
        assertEquals("", ((TextView) h.findViewById(R.id.textNav_name)).getText().toString());
        assertEquals("Sign In", drawer(h).getExpandableListAdapter().getGroup(5));
    }

    @Test
    public void pushTokenGoesToTheBackendOnlyForASignedInUser() {
        start(HomeActivity.class, null);
        waitUntil(() -> BackendStub.lastRequest("AppWallpaperCategoryList") != null);
        // Settling lets any late request arrive before checking that no push token was sent while
        // signed out.
        settle();
        assertNull(BackendStub.lastRequest("AppUpdateGCM"));
        signIn(1, "active");
        start(HomeActivity.class, null);
        waitUntil(() -> BackendStub.lastRequest("AppUpdateGCM") != null);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), BackendStub.gcmIds.get("1"));
        // The token update must travel over https.
        assertEquals("https", BackendStub.lastRequest("AppUpdateGCM").get("scheme"));
    }

    @Test
    public void settingsShowsItsToolbarAndTheBackArrowFinishesIt() {
        SettingsActivity s = start(SettingsActivity.class, null);
        Toolbar bar = s.findViewById(R.id.toolbar);
        assertEquals("Settings", bar.getTitle().toString());
        assertNotNull(bar.getNavigationIcon());
        // The toolbar's only ImageButton is the navigation arrow, and clicking it must finish the
        // activity.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        assertTrue(s.isFinishing());
    }

    private static ExpandableListView drawer(HomeActivity h) {
        return h.findViewById(R.id.left_drawer);
    }

    private static String groups(ExpandableListAdapter d) {
        StringBuilder b = new StringBuilder();
        // Joins the group labels with single spaces.
        for (int g = 0; g < d.getGroupCount(); g++) b.append(g == 0 ? "" : " ").append(d.getGroup(g));
        return b.toString();
    }

    private static void click(HomeActivity h, int group) {
        ExpandableListView d = drawer(h);
        // Converts the group index to its flat list position and passes the group as the item id.
        d.performItemClick(null, d.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }
}
