/*
 * Gives each test a temp folder with the red, green and blue medium and large sample images and
 * starts a WallpaperHost on it. Subclasses write the wallpaper list with serve or serveText,
 * either before a launch or between fetches. They launch MainActivity through its launcher intent
 * and then drive the main looper with waitUntil, frames and tap while background loads run.
 * stopHost closes the host and clears the per-process Glide and snackbar state after every test.
 */
package com.lanridex.thamannawallpaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanridex.thamannawallpaper.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import wallpaperhost.WallpaperHost;

/**
 * Runs the app against the wallpaper host replacement from stubs/, serving a folder of the test's
 * own, with the JVM's HTTP proxy pointed at it.
 */
public abstract class HostedAppTest {

    protected static final String LIST_PATH = "Walls/TamannaWallpapers/TamannaWallpapers.json";
    protected static final String IMAGES = "http://img.host.example/Walls/TamannaWallpapers/";

    protected Path folder;
    protected WallpaperHost host;

    @Before
    public void startHost() throws Exception {
        // A fresh folder for each test, so a list written by one test never reaches another.
        folder = Files.createTempDirectory("host");
        Path sample = Paths.get("stubs/host/data/Walls/TamannaWallpapers");
        // No list file is written here: until serve or serveText runs, a fetch of the list fails
        // with "Not found".
        Path images = Files.createDirectories(folder.resolve(LIST_PATH).getParent());
        for (String color : new String[]{"red", "green", "blue"}) {
            for (String size : new String[]{"_medium.png", "_large.png"}) {
                Files.copy(sample.resolve(color + size), images.resolve(color + size));
            }
        }
        // Port 0 is passed here, and the port the host actually listens on is read back with
        // getPort for the proxy setting.
        host = new WallpaperHost(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
    }

    @After
    public void stopHost() throws Exception {
        host.close();
        // Glide and the snackbar queue are one per process; each test's new application gets new ones.
        Glide.tearDown();
        // The singleton is a private static field, so it is cleared by reflection, with null as
        // the receiver.
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Serves a list of the version with one entry per color name ("name" and both urls). */
    protected void serve(String version, String... colors) throws Exception {
        StringBuilder entries = new StringBuilder();
        for (String color : colors) {
            // A comma goes before every entry except the first, so serve("7", "red", "green")
            // gives {"version":"7","wallpapers":[red entry,green entry]}.
            entries.append(entries.length() > 0 ? "," : "").append(entry(color));
        }
        serveText("{\"version\":\"" + version + "\",\"wallpapers\":[" + entries + "]}");
    }

    protected static String entry(String color) {
        return "{\"name\":\"" + color + "\",\"url\":{\"medium1\":\"" + IMAGES + color + "_medium.png\",\"large1\":\""
                + IMAGES + color + "_large.png\"}}";
    }

    protected void serveText(String text) throws Exception {
        // Overwrites the list file; the app sees the new text on its next fetch.
        Files.write(folder.resolve(LIST_PATH), text.getBytes("UTF-8"));
    }

    protected static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs create, start and resume and makes the window visible, so the views are laid
        // out by the time it returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** How many grid cells show their loaded image. */
    protected static int loadedCells(RecyclerView grid) {
        int loaded = 0;
        // Counts attached child views only, not adapter items.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.thumbnail);
            loaded += image.getDrawable() != null ? 1 : 0;
        }
        return loaded;
    }

    /** Runs the main looper until the condition holds, as background loads post their results. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of real time; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads real time to finish, since idling the looper only
            // runs work that has already been posted.
            Thread.sleep(20);
        }
    }

    /** Lets time pass and draws the screen, as a device does, so that view animations run. */
    protected static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // 40 frames of 16 ms give 640 ms of simulated time, and each is followed by a draw, so
        // animations that advance on draw move forward.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(new Canvas(bitmap));
        }
    }

    /** A tap (down and up) at the centre of the view, sent through its parent. */
    protected static void tap(ViewGroup parent, View child) {
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are in the parent's coordinates, which is the space
        // dispatchTouchEvent expects.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, well inside the long-press timeout, so a
        // GestureDetector reads the pair as a single tap.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Text of the snackbar shown in the view tree, or null. */
    protected static String snackbarText(View root) {
        TextView text = root.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static void clickSnackbarAction(View root) {
        root.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
