/*
 * Robolectric tests of the slideshow that a grid cell opens, and of setting a wallpaper from it.
 * Set Wallpaper starts PreviewImage for a result. PreviewImage downloads the large image to a .png
 * file, starts UCropActivity on it and then asks which screens to set. After a delay it finishes
 * with a "SnackValue" extra, which MainActivity turns into its snackbar: 1 after success, 5 after
 * a cancelled crop and 2 after a failure. Native graphics mode decodes bitmaps for real, so the
 * pixels of the set wallpaper can be checked. Every activity in the chain is built and given its
 * result by hand.
 */
package com.lanridex.thamannawallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanridex.thamannawallpaper.activity.MainActivity;
import com.lanridex.thamannawallpaper.activity.PreviewImage;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetWallpaperTest extends HostedAppTest {

    /**
     * Set by openSlideshow and read by every helper, so openSlideshow must run first in each test.
     */
    private MainActivity activity;
    private View slideshow;

    /** Launches the app with three wallpapers and taps the grid cell. */
    private void openSlideshow(int cell) throws Exception {
        serve("1", "red", "green", "blue");
        activity = launch().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Waits for three attached cells, not for their images, so the tap has a target.
        waitUntil(() -> grid.getChildCount() == 3);
        // The tap goes through the grid so that it takes the ItemClickTouchListener path, as a
        // user's tap does.
        tap(grid, grid.getChildAt(cell));
        slideshow = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow")).getView();
        // The tests treat a visible Set Wallpaper button as the sign that the slideshow is ready.
        waitUntil(() -> slideshow.findViewById(R.id.setWallpaper).getVisibility() == View.VISIBLE);
    }

    private String title() {
        return ((TextView) slideshow.findViewById(R.id.title)).getText().toString();
    }

    /** Taps Set Wallpaper and starts the PreviewImage that it asks for. */
    private PreviewImage setWallpaper(IntentForResult[] request) {
        slideshow.findViewById(R.id.setWallpaper).performClick();
        // The request goes into the caller's one-element array because the method returns the
        // preview, and sendBack needs the request later to deliver the result.
        request[0] = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PreviewImage.class.getName(), request[0].intent.getComponent().getClassName());
        // Robolectric only records the start, so PreviewImage is built from the recorded intent.
        return Robolectric.buildActivity(PreviewImage.class, request[0].intent).setup().get();
    }

    private static IntentForResult cropRequest(PreviewImage preview) throws Exception {
        // The crop starts only after PreviewImage's background download, so the test polls; peek
        // leaves the request in the queue for the get that follows.
        waitUntil(() -> shadowOf(preview).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(69, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        return crop;
    }

    /** Lets PreviewImage's closing delay pass, checks the value it sends and hands it back. */
    private void sendBack(IntentForResult request, PreviewImage preview, int snackValue) {
        // 2000 ms of simulated time covers PreviewImage's delay before it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(snackValue, shadowOf(preview).getResultIntent().getIntExtra("SnackValue", -1));
        // Delivers the preview's result to MainActivity as the framework would, then idles so
        // MainActivity's result handling runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedCellOpensSlideshowWhoseTitleFollowsThePage() throws Exception {
        openSlideshow(1);
        ViewPager pager = slideshow.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Source: green", title());
        ImageView image = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.image_preview);
        assertNotNull(image.getDrawable());

        // Changing the page updates the title at once.
        pager.setCurrentItem(2);
        assertEquals("Source: blue", title());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // A launch intent that carries "Position" opens the slideshow at that index with no tap; 0
        // gives red.
        Intent launcher = activity.getIntent().putExtra("Position", 0);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        slideshow = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("slideshow")).getView();
        assertEquals("Source: red", title());
    }

    @Test
    public void aSlideWhoseImageFailsIsTriedOnceMoreInItsOwnPage() throws Exception {
        // With the red medium image gone, every load of it fails, both in the grid and in the
        // slide.
        Files.delete(folder.resolve("Walls/TamannaWallpapers/red_medium.png"));
        openSlideshow(0);
        // Glide logs each failed load: one for the grid cell, then the slide's first try and its retry.
        BooleanSupplier threeFailures = () -> ShadowLog.getLogsForTag("Glide").stream()
                .filter(log -> log.msg.startsWith("Load failed for " + IMAGES + "red_medium.png")).count() == 3;
        waitUntil(threeFailures);
        // Drawing frames after the third failure and counting again shows that no further retry
        // happens.
        frames(activity);
        assertTrue(threeFailures.getAsBoolean());
    }

    @Test
    public void setWallpaperCropsTheLargeImageAndSetsItForBothScreens() throws Exception {
        openSlideshow(0);
        IntentForResult[] request = new IntentForResult[1];
        PreviewImage preview = setWallpaper(request);
        IntentForResult crop = cropRequest(preview);
        // Only names are compared. The source is a VJ name with 8 and 4 digits, such as
        // VJ12345678_1234.png, and the output adds "Cropped" before the extension, giving
        // VJ12345678_1234Cropped.png.
        String source = ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getLastPathSegment();
        String output = ((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getLastPathSegment();
        assertTrue(source.matches("VJ\\d{8}_\\d{4}\\.png"));
        assertEquals(source.replace(".png", "Cropped.png"), output);

        // The real crop screen runs on the intent and loads the source; its crop menu item writes
        // the output file and finishes the screen.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        UCropView cropView = cropScreen.findViewById(com.yalantis.ucrop.R.id.ucrop);
        waitUntil(() -> cropView.getCropImageView().getDrawable() != null);
        shadowOf(cropScreen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        waitUntil(cropScreen::isFinishing);
        // The output file ends up non-empty in PreviewImage's cache dir.
        assertTrue(new File(preview.getCacheDir(), output).length() > 0);

        shadowOf(preview).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 2 of the dialog sets both the home screen and the lock screen, as the loop below
        // checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        WallpaperManager wallpapers = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        for (int screen : new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            int pixel = shadowOf(wallpapers).getBitmap(screen).getPixel(1, 1);
            // The red sample gives a high red and a low green value, read at (1,1) from each
            // screen's bitmap.
            assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 100);
        }
        assertEquals("Wallpaper Changed", ((TextView) preview.findViewById(R.id.ProgressText)).getText().toString());

        // Success sends 1; afterwards the slideshow's button is shown again and MainActivity
        // starts MainActivity.
        sendBack(request[0], preview, 1);
        assertEquals(View.VISIBLE, slideshow.findViewById(R.id.setWallpaper).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledOrFailedCropSendsFiveOrTwoAndTheFailureSnackbarRetries() throws Exception {
        openSlideshow(0);
        IntentForResult[] request = new IntentForResult[1];
        PreviewImage preview = setWallpaper(request);
        IntentForResult crop = cropRequest(preview);
        // A cancelled crop finishes PreviewImage at once, without the closing delay, and sends 5.
        shadowOf(preview).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertTrue(preview.isFinishing());
        assertEquals(5, shadowOf(preview).getResultIntent().getIntExtra("SnackValue", -1));
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals(View.VISIBLE, slideshow.findViewById(R.id.setWallpaper).getVisibility());

        preview = setWallpaper(request);
        crop = cropRequest(preview);
        // With its input file deleted, UCropActivity fails to load and finishes with result code
        // 96 and an error in its result intent.
        new File(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()).delete();
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        waitUntil(cropScreen::isFinishing);
        assertEquals(96, shadowOf(cropScreen).getResultCode());
        shadowOf(preview).receiveResult(crop.intent, 96, shadowOf(cropScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // PreviewImage toasts the crop library's own error message and shows its failure snackbar.
        assertEquals(UCrop.getError(shadowOf(cropScreen).getResultIntent()).getMessage(), ShadowToast.getTextOfLatestToast());
        assertEquals("Failed to change wallpaper", snackbarText(preview.getWindow().getDecorView()));

        sendBack(request[0], preview, 2);
        assertEquals(View.VISIBLE, slideshow.findViewById(R.id.setWallpaper).getVisibility());
        // For 2, MainActivity shows the failure snackbar, and that snackbar's action starts
        // PreviewImage again.
        assertEquals("Failed to change wallpaper", snackbarText(slideshow.getRootView()));
        clickSnackbarAction(slideshow.getRootView());
        assertEquals(PreviewImage.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loadFailureSecondTapAndOfflinePreviewAreHandled() throws Exception {
        openSlideshow(2);
        // The large image is removed after the slideshow has opened, so only PreviewImage's
        // download fails.
        Files.delete(folder.resolve("Walls/TamannaWallpapers/blue_large.png"));
        IntentForResult[] request = new IntentForResult[1];
        PreviewImage preview = setWallpaper(request);
        View previewScreen = preview.getWindow().getDecorView();
        // The slideshow's "Changing wallpaper" snackbar is dismissed first, with an animation.
        waitUntil(() -> {
            // Each round advances 16 ms so that the slideshow's snackbar can finish its dismiss
            // animation before the failure snackbar appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return "Failed to change wallpaper".equals(snackbarText(previewScreen));
        });
        // A second tap while PreviewImage is still open starts nothing.
        slideshow.findViewById(R.id.setWallpaper).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        sendBack(request[0], preview, 2);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline now; the preview for page 1 shows the no-internet text and snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((ViewPager) slideshow.findViewById(R.id.viewpager)).setCurrentItem(1);
        PreviewImage offline = setWallpaper(request);
        assertEquals("No internet connection available. Press reload once you get online.",
                ((TextView) offline.findViewById(R.id.ProgressText)).getText().toString());
        View offlineScreen = offline.getWindow().getDecorView();
        assertEquals("No internet! Please Reload !", snackbarText(offlineScreen));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, the snackbar's action retries the download, and the crop starts on a .png
        // file while the preview stays open.
        clickSnackbarAction(offlineScreen);
        assertTrue(((Uri) cropRequest(offline).intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath().endsWith(".png"));
        assertFalse(offline.isFinishing());
    }
}
