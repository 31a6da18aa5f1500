/*
 * Robolectric tests of the main screen against the local host. They cover the fetch at launch, a
 * cached list in SharedPreferences, failed fetches, lists with bad entries, having no network, the
 * three reload entry points and the navigation drawer. A test knows a fetch has ended from what
 * the activity leaves behind: a new log under "api failed" or "same version", an item count in the
 * grid, or the progress text.
 */
package com.lanridex.thamannawallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lanridex.thamannawallpaper.activity.About;
import com.lanridex.thamannawallpaper.activity.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostedAppTest {

    /**
     * Tests wait for this count to rise by one to know that one more fetch has ended.
     */
    private static int logs(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    private static String progressText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.ProgressText)).getText().toString();
    }

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * performIdentifierAction runs the item through the same handler as a user's selection.
     */
    private static void reloadFromMenu(MainActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reload, 0);
    }

    private static void reloadFromDrawer(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reload, 0);
    }

    private static void assertFeedbackChooser(MainActivity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // the next start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Wallpapers Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void launchShowsToolbarToggleBannerAndLoadingAndAdsFollowTheLifecycle() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // No list has been served, so the launch fetch ends in one "api failed" log, and the
        // screen is checked in its failed, still-loading state.
        waitUntil(() -> logs("api failed") == 1);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Wallpapers", toolbar.getTitle().toString());
        assertEquals("Open navigation drawer", toolbar.getNavigationContentDescription());
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals("Loading...", progressText(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // Runs the lifecycle callbacks, including a second pause after resume; the test passes as
        // long as none of them throws.
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void fetchFillsTwoColumnGridWithLoadedImagesAndStoresTheList() throws Exception {
        serve("7", "red", "green", "blue");
        MainActivity activity = launch().get();
        RecyclerView grid = grid(activity);
        // Waits for drawables, not just the item count, so the images themselves have been fetched
        // through the host.
        waitUntil(() -> loadedCells(grid) == 3);

        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals("SquareLayout", grid.getChildAt(0).getClass().getSimpleName());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout_down)).isRefreshing());
        SharedPreferences preferences = activity.getSharedPreferences("OfflineStorage", Context.MODE_PRIVATE);
        assertEquals("7", preferences.getString("ApiVersion", null));
        // The stored array keeps the served order, so index 2 is the third color, blue.
        JSONArray stored = new JSONArray(preferences.getString("Wallpapers", null));
        assertEquals("blue", stored.getJSONObject(2).getString("name"));
    }

    @Test
    public void cachedListShowsAtStartAndASameVersionFetchOnlyStopsTheSpinner() throws Exception {
        // commit writes synchronously before the launch, so onCreate already finds the cached
        // list.
        RuntimeEnvironment.getApplication().getSharedPreferences("OfflineStorage", Context.MODE_PRIVATE).edit()
                .putString("ApiVersion", "3").putString("Wallpapers", "[" + entry("red") + "," + entry("green") + "]").commit();
        // This is the same version "3" as the cache, so its single blue entry must not replace the
        // two cached ones.
        serve("3", "blue");
        MainActivity activity = launch().get();
        // Checked right after launch, before any fetch result: the cached list alone fills the
        // grid and hides the progress bar.
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        waitUntil(() -> logs("same version") == 1);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout_down)).isRefreshing());
        assertEquals(2, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void failedFetchesLeaveTheScreenAsItWas() throws Exception {
        // Four failures in a row, one per cause: no list file, truncated JSON, a list without
        // "version", and a closed host. Each reload waits for one more "api failed" log and checks
        // its message.
        MainActivity activity = launch().get();
        waitUntil(() -> logs("api failed") == 1);
        assertTrue(ShadowLog.getLogsForTag("api failed").get(0).msg.startsWith("Not found"));

        serveText("{\"version\":\"1\",\"wallpapers\":[");
        reloadFromMenu(activity);
        waitUntil(() -> logs("api failed") == 2);
        assertTrue(ShadowLog.getLogsForTag("api failed").get(1).msg.startsWith("Json parsing error"));

        serveText("{\"wallpapers\":[" + entry("red") + "]}");
        reloadFromMenu(activity);
        waitUntil(() -> logs("api failed") == 3);
        assertTrue(ShadowLog.getLogsForTag("api failed").get(2).msg.contains("version"));

        // With the host closed, nothing listens on the proxy port, so the connection is refused.
        host.close();
        reloadFromMenu(activity);
        waitUntil(() -> logs("api failed") == 4);
        assertTrue(ShadowLog.getLogsForTag("api failed").get(3).msg.contains("ConnectException"));

        // After all four failures nothing has been shown, and the activity is still open.
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        assertEquals("Loading...", progressText(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badEntriesAreSkippedAndAfterTwoNewVersionsTheDeveloperIsContacted() throws Exception {
        // The only entry has no "url", so it is skipped and the list ends up empty.
        serveText("{\"version\":\"1\",\"wallpapers\":[{\"name\":\"red\"}]}");
        MainActivity activity = launch().get();
        waitUntil(() -> progressText(activity).equals("Seems like there are no images to show. sorry."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // Green has "medium1" but no "large1", so only red and blue are kept, giving 2 items.
        serveText("{\"version\":\"2\",\"wallpapers\":[" + entry("red") + ",{\"name\":\"green\",\"url\":{\"medium1\":\""
                + IMAGES + "green_medium.png\"}}," + entry("blue") + "]}");
        reloadFromMenu(activity);
        waitUntil(() -> grid(activity).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // This reload serves the same text again. It ends in the contact-developer message and a
        // snackbar whose action opens the feedback chooser.
        reloadFromMenu(activity);
        waitUntil(() -> progressText(activity).equals("Seems like there is some issue. Please contact the developer."));
        View screen = activity.getWindow().getDecorView();
        assertEquals("Please contact the developer!", snackbarText(screen));
        clickSnackbarAction(screen);
        assertFeedbackChooser(activity);
    }

    @Test
    public void withNoNetworkTheReloadActionLoadsOnceOnline() throws Exception {
        serve("1", "red", "green", "blue");
        // The network is saved first so it can be restored; with null, the app sees no active
        // connection at launch.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = launch().get();
        assertEquals("No internet connection available. Press reload once you get online.", progressText(activity));
        View screen = activity.getWindow().getDecorView();
        assertEquals("No internet! Please Reload !", snackbarText(screen));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The snackbar's action reloads, which now succeeds and fills the grid with all three.
        clickSnackbarAction(screen);
        waitUntil(() -> grid(activity).getAdapter().getItemCount() == 3);
    }

    @Test
    public void everyReloadFetchesAgainAndOnlyANewVersionRefreshesTheGrid() throws Exception {
        serve("1", "red", "green", "blue");
        MainActivity activity = launch().get();
        waitUntil(() -> grid(activity).getAdapter().getItemCount() == 3);
        SwipeRefreshLayout refreshLayout = activity.findViewById(R.id.swipeRefreshLayout_down);
        // Robolectric runs view animations without View.onAnimationEnd, which is where
        // SwipeRefreshLayout calls its listener after a pull: the listener is called as it would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        assertTrue(refreshLayout.isRefreshing());
        // Each source (pull, toolbar menu, drawer) gets its own fetch, seen as one more "same
        // version" log, and each one ends with the spinner stopped.
        waitUntil(() -> logs("same version") == 1 && !refreshLayout.isRefreshing());
        reloadFromMenu(activity);
        waitUntil(() -> logs("same version") == 2 && !refreshLayout.isRefreshing());
        reloadFromDrawer(activity);
        waitUntil(() -> logs("same version") == 3 && !refreshLayout.isRefreshing());
        // A same-version fetch shows no snackbar.
        assertNull(snackbarText(activity.getWindow().getDecorView()));

        // A new version with a single entry replaces the three cells shown.
        serve("2", "green");
        reloadFromDrawer(activity);
        waitUntil(() -> grid(activity).getAdapter().getItemCount() == 1);
    }

    @Test
    public void drawerOpensAboutAndFeedbackAndBackClosesItFirst() throws Exception {
        MainActivity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The toolbar's navigation button is its ImageButton child; clicking it opens the drawer
        // just as a user's tap would.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides open with an animation, which only finishes once frames have been
        // drawn.
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back closes the drawer and leaves the activity running.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        // About is built from the recorded intent, because Robolectric records activity starts
        // without running them.
        ViewGroup aboutContent = Robolectric.buildActivity(About.class, about).setup().get().findViewById(android.R.id.content);
        assertTrue(((TextView) aboutContent.getChildAt(0)).getText().toString().startsWith("Wallpapers"));

        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        assertFeedbackChooser(activity);
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
