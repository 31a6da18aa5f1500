/*
 * Shows a two-column grid of wallpapers loaded from a remote JSON feed, with a navigation drawer,
 * a toolbar reload action, swipe-to-refresh and a banner ad. On start it renders the wallpaper
 * array and version cached in private shared preferences, then requests the feed through
 * WallpaperFetchTask. onResult stores and re-renders a response only when its version differs from
 * the one last stored, and only until two such responses have been taken. showWallpapers rebuilds
 * the list shared with WallpaperAdapter in place. Tapping a grid item opens a slideshow fragment
 * at that index.
 */
package com.lanridex.thamannawallpaper.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanridex.thamannawallpaper.R;
import com.lanridex.thamannawallpaper.adapter.WallpaperAdapter;
import com.lanridex.thamannawallpaper.callback.ResultCallback;
import com.lanridex.thamannawallpaper.helper.WallpaperFetchTask;
import com.lanridex.thamannawallpaper.model.WallpaperImages;
import com.lanridex.thamannawallpaper.model.WallpaperResponse;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer navigation listener and as the ResultCallback for the fetch task, so
 * loading, drawer and callback handling all run in this one activity instance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ResultCallback {

    /**
     * Used only as the tag for the Firebase crash log line in showWallpapers.
     */
    private String TAG = MainActivity.class.getSimpleName();

    private Context appContext;
    private AdView adView;

    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to WallpaperAdapter in onCreate and put into the slideshow
     * bundle, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<WallpaperImages> wallpapers;
    private WallpaperAdapter adapter;
    private CoordinatorLayout progressLayout;
    private TextView progressText;
    SwipeRefreshLayout refreshLayout;
    private FirebaseAnalytics analytics;

    private SharedPreferences preferences;
    /**
     * Preference keys for the raw JSON array string of the last stored feed and for its version.
     */
    private String wallpapersKey = "Wallpapers";
    private String apiVersionKey = "ApiVersion";
    /**
     * Compared with each response's version in onResult to decide whether to store and redraw.
     */
    private String savedApiVersion = null;

    private String prefsName = "OfflineStorage";

    /**
     * Number of entries parsed without error in the latest showWallpapers call; zero switches the
     * screen to the empty message.
     */
    private int wallpaperCount = 0;
    /**
     * Counts responses that were stored and rendered; once it reaches 2, onResult shows the
     * contact-the-developer message for every later response instead of processing it.
     */
    private int apiAttempts = 0;
    private int initialFlag = 1;
    /**
     * Set to 2 by imageLoadListener when a bitmap load fails.
     */
    private int imageErrorState = 0;

    // gets called when result callback comes from the task
    @Override
    public Void onResult(WallpaperResponse response) {
        // Example: cached v1 is replaced by a v2 response (count 1), then by v3 (count 2), so a
        // fourth response, even one with a new version, goes to the else branch.
        if (apiAttempts < 2) {
            Log.e("gt interface call", response.toString());
            // A failed fetch leaves the grid already shown untouched and only stops the spinner.
            if (!response.isSuccess()) {
                Log.e("api failed", response.getMessage());
                refreshLayout.setRefreshing(false);
            } else {
                // savedApiVersion starts as the version cached at start-up and follows each version
                // stored below. It is null on first run, so the data is always stored then.
                if (savedApiVersion != null && Objects.equals(savedApiVersion, response.getVersion())) {
                    // Nothing is stored or redrawn, because the grid already holds this version.
                    Log.e("same version", response.getVersion());
                    Log.e("called from", response.getUrl());
                    refreshLayout.setRefreshing(false);
                } else {
                    Log.e("called from", response.getUrl());
                    // If storing throws, the error is reported but the response is still rendered
                    // below, and savedApiVersion keeps its old value.
                    try {
                        final String version = response.getVersion();
                        final String wallsString = response.getWallpapers().toString();
                        Log.e("data list Json", wallsString);
                        Log.e("data list string", wallsString);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(wallpapersKey, wallsString);
                        editor.putString(apiVersionKey, version);
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.apply();
                        // Keeps the field in step with storage, so the next response with this
                        // version is skipped without reading preferences.
                        savedApiVersion = version;
                    } catch (Exception e) {
                        Log.e("data list string", e.toString());
                        FirebaseCrash.report(e);
                    }
                    // Incremented only on this path, so failed and same-version responses do not
                    // count toward the limit.
                    apiAttempts++;
                    showWallpapers(response);
                }
            }
        } else {
            progressText.setText("Seems like there is some issue. Please contact the developer.");
            // Indefinite snackbar stays until its Contact action opens the email chooser and then
            // dismisses it.
            final Snackbar snackbar = Snackbar.make(progressLayout, "Please contact the developer!",
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Contact", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendFeedbackEmail();
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(ContextCompat.getColor(progressLayout.getContext(),
                    R.color.secondaryLightColor));
            snackbar.show();
        }
        // A Void return type can only be satisfied with null.
        return null;
    }

    /**
     * Fetches the given feed URL when a connection is reported, passing this activity to
     * WallpaperFetchTask so the response comes back through onResult; otherwise it shows an
     * offline message and a short-lived Reload action.
     */
    private void loadWallpapers(String url) {
        Log.e("url", url);
        if (isNetworkAvailable()) {
            // onResult or showWallpapers turns the spinner off.
            refreshLayout.setRefreshing(true);
            WallpaperFetchTask wallpaperFetchTask = new WallpaperFetchTask(this, url);
            wallpaperFetchTask.execute();
        } else {
            progressText.setText("No internet connection available. Press reload once you get online.");
            final Snackbar snackbar = Snackbar.make(progressLayout, "No internet! Please Reload !",
                    Snackbar.LENGTH_LONG);
            // Reload calls loadWallpapers again, so a press while still offline shows a fresh
            // snackbar.
            snackbar.setAction("Reload", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadWallpapers("http://img.host.example/Walls/TamannaWallpapers/TamannaWallpapers.json");
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(ContextCompat.getColor(progressLayout.getContext(),
                    R.color.primaryLightColorWh));
            snackbar.show();
        }
    }

    /**
     * Rebuilds the grid from the response's JSON array. Each element needs a name string, used as
     * the thumbnail, and a url object with medium1 and large1 strings; an element missing any of
     * these is logged, reported and skipped. For a 3-element array whose second entry lacks url,
     * the list ends with 2 wallpapers and wallpaperCount is 2.
     */
    private void showWallpapers(WallpaperResponse response) {
        refreshLayout.setRefreshing(false);
        final JSONArray wallpaperArray = response.getWallpapers();
        // Clearing first makes each response replace the previous grid rather than append to it;
        // wallpaperCount is reset for the same reason.
        wallpapers.clear();
        wallpaperCount = 0;
        for (int i = 0; i < wallpaperArray.length(); i++) {
            WallpaperImages wallImages;
            try {
                JSONObject obj = wallpaperArray.getJSONObject(i);
                JSONObject urlObj = obj.getJSONObject("url");
                wallImages = new WallpaperImages();
                wallImages.setThumbnail(obj.getString("name"));
                wallImages.setMedium(urlObj.getString("medium1"));
                wallImages.setLarge(urlObj.getString("large1"));
                wallpapers.add(wallImages);
                wallpaperCount++;
            } catch (Exception e) {
                Log.e("EX in getting str", e.toString());
                FirebaseCrash.logcat(Log.ERROR, TAG, "Exception in getting string from json");
                FirebaseCrash.report(e);
            }
        }

        // An empty array, or one where every element failed, gives 0; the adapter is still
        // refreshed so the cleared list is shown, with the no-images message over it.
        if (wallpaperCount > 0) {
            adapter.refresh();
            refreshLayout.setRefreshing(false);
            progressLayout.setVisibility(View.GONE);
        } else {
            adapter.refresh();
            progressText.setText("Seems like there are no images to show. sorry.");
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens an app chooser for a feedback email with the app name in the subject.
     */
    private void sendFeedbackEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "PFA");
        // Same key as the line above, so this text replaces "PFA" as the body.
        intent.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n Write your message here.");
        intent.setType("text/html");
        startActivity(Intent.createChooser(intent, "Select Your Email Application:"));
    }

    /**
     * Order matters here: the views, the adapter and refreshLayout are set up before the cached
     * feed is rendered, because showWallpapers uses them, and appContext is assigned before
     * loadWallpapers, because isNetworkAvailable reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);

        //banner programme
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // Wraps the app name in an HTML font tag so the title is drawn black.
            supportActionBar.setTitle(Html.fromHtml("<font color='#000000'>" + getString(R.string.app_name) + "</font>"));
        } else {
            Log.e("Action bar", "null");
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.primaryTextColor));
        // The toggle listens to the drawer so the menu icon follows its open state; syncState sets
        // the icon for the current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_down);
        // Swipe-down runs the same feed request as the menu and drawer reload items.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWallpapers();
            }
        });

        progressLayout = (CoordinatorLayout) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.ProgressText);
        progressText.setText("Loading...");
        progressText.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(getApplicationContext(), wallpapers);


        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        appContext = getApplicationContext();

        // A tap opens the slideshow at the tapped position; long presses are ignored.
        recyclerView.addOnItemTouchListener(new WallpaperAdapter.ItemClickTouchListener(getApplicationContext(),
                recyclerView, new WallpaperAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openSlideshow(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        try {
            // A stored version marks a previous successful store. If the array string is missing
            // or not valid JSON, JSONArray throws, which is caught below, leaving savedApiVersion
            // set but nothing rendered from the cache.
            if (preferences.contains(apiVersionKey)) {
                savedApiVersion = preferences.getString(apiVersionKey, "");
                final JSONArray jsonArray = new JSONArray(preferences.getString(wallpapersKey, ""));
                Log.e("Gson version", savedApiVersion);
                Log.e("Gson array", String.valueOf(jsonArray.length()));
                // Wraps the cached data in a successful response so it takes the same rendering
                // path as network data.
                WallpaperResponse wallResponse = new WallpaperResponse(true,"offline", "Offline storage",savedApiVersion,jsonArray);
                showWallpapers(wallResponse);
            } else {
                Log.e("Gson data", "first time calling this");
            }
        } catch (Exception e) {
            Log.e("exception", Arrays.toString(e.getStackTrace()));
            FirebaseCrash.report(e);
        }

        // The network fetch runs even when the cache was shown; onResult skips redrawing if the
        // version is unchanged.
        loadWallpapers("http://img.host.example/Walls/TamannaWallpapers/TamannaWallpapers.json");

        // A Position extra opens the slideshow at once, over the list as filled from the cache at
        // this point.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("Position")) {
                openSlideshow(extras.getInt("Position"));
            }
        }
    }

    /**
     * Passes the whole wallpaper list and the chosen index to ImageSliderFragment as arguments and
     * shows it under the tag slideshow.
     */
    public void openSlideshow(int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("images", wallpapers);
        bundle.putInt("position", position);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Create and show the dialog.
        ImageSliderFragment newFragment = ImageSliderFragment.newInstance();
        newFragment.setArguments(bundle);
        newFragment.show(ft, "slideshow");
    }

    void reloadWallpapers() {
        loadWallpapers("http://img.host.example/Walls/TamannaWallpapers/TamannaWallpapers.json");
    }

    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) appContext.getSystemService(CONNECTIVITY_SERVICE));
        // False when the connectivity service is unavailable, no network is active, or the active
        // one is not connected.
        NetworkInfo n = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return (n != null) && (n.isConnected());
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Back closes an open drawer first and only leaves the activity when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnSuper;
        int id = item.getItemId();

        // The reload item is handled here and reported as consumed; every other item falls back to
        // the superclass.
        if (id == R.id.action_reload) {
            loadWallpapers("http://img.host.example/Walls/TamannaWallpapers/TamannaWallpapers.json");
            returnSuper = true;
        } else {
            returnSuper = super.onOptionsItemSelected(item);
        }

        return returnSuper;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Unmatched ids do nothing, yet the drawer is still closed; returning true marks the
        // tapped item as selected.
        switch (id) {
            case R.id.nav_about:
                startActivity(new Intent(MainActivity.this, About.class));
                break;
            case R.id.nav_feedback:
                sendFeedbackEmail();
                break;
            case R.id.nav_reload:
                loadWallpapers("http://img.host.example/Walls/TamannaWallpapers/TamannaWallpapers.json");
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Records a failed Glide bitmap load in imageErrorState. Returning false from both callbacks
     * leaves Glide's own handling of the result in place.
     */
    private RequestListener<Bitmap> imageLoadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            Log.e("Exception", e.toString());
            imageErrorState = 2;
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    @Override
    public void onDestroy() {
        // The banner is destroyed, paused and resumed along with the activity; pause and destroy
        // run before the superclass call, resume after it.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }
}
