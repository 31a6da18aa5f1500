/*
 * Starts the local wallpaper server on the port given in the http.proxyPort property, launches
 * MainActivity, and pumps the main looper until the grid's cells have images or 30 seconds pass.
 * It then draws the window into a PNG and prints the toolbar title, the visible texts and the cell
 * counts. The server stays up for all of this and is closed by try-with-resources at the end.
 */
package com.lanridex.thamannawallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanridex.thamannawallpaper.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import wallpaperhost.WallpaperHost;

/**
 * Starts the app as a device would (README): the wallpaper host replacement on 127.0.0.1 at
 * http.proxyPort, serving stubs/host/data, then MainActivity from the launcher intent. Waits for
 * the grid, saves target/screen.png and prints what the screen shows. Not a test: surefire runs
 * it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A missing http.proxyPort property makes parseInt throw NumberFormatException before
        // anything starts.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        try (WallpaperHost host = new WallpaperHost(Paths.get("stubs/host/data"), port)) {
            MainActivity activity = HostedAppTest.launch().get();
            RecyclerView grid = activity.findViewById(R.id.recycler_view);
            // On timeout the loop only breaks, so the screenshot shows whatever has loaded and
            // nothing fails.
            long end = System.currentTimeMillis() + 30000;
            // Keeps waiting while no cell has an image or fewer cells do than the adapter has
            // items: with 12 items and 8 loaded it goes on. An empty adapter also keeps it waiting
            // the full 30 s, because 0 loaded counts as not ready.
            while (HostedAppTest.loadedCells(grid) == 0 || HostedAppTest.loadedCells(grid) < grid.getAdapter().getItemCount()) {
                if (System.currentTimeMillis() > end) {
                    break;
                }
                // idle runs the tasks posted to the main thread, and the sleep gives background
                // loads time to post their results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            // createBitmap throws IllegalArgumentException if the decor view has not been laid out
            // and is 0 wide or high.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must exist or
            // FileOutputStream throws.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            printTexts(screen);
            System.out.println("grid cells: " + grid.getChildCount() + " (" + HostedAppTest.loadedCells(grid) + " with an image)");
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth first. isShown also checks ancestors, so texts inside hidden groups are
     * skipped even though the groups are still walked.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
