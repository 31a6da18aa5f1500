/*
 * Downloads one wallpaper image, lets the user crop it and applies it to the home screen, the lock
 * screen or both, then returns a result code to the caller. onCreate reads the "Image" extra and
 * calls loadImage, which fetches the large URL as a bitmap. saveBitmap writes that bitmap as a PNG
 * to the cache, and startCrop opens the uCrop screen. onActivityResult passes the crop output
 * through handleCropResult, handleUri, loadFileImage and loadWallpaperImage. The last of these
 * reloads the cropped file and either asks which screen to use (API 24 and up) or sets the home
 * wallpaper. Success, failure and a cancelled crop each end in showSnack, which puts its code in
 * the "SnackValue" extra and finishes.
 */
package com.lanridex.thamannawallpaper.activity;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.transition.Transition;
import com.lanridex.thamannawallpaper.R;
import com.lanridex.thamannawallpaper.model.CacheFile;
import com.lanridex.thamannawallpaper.model.WallpaperImages;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewImage extends AppCompatActivity {

    /**
     * Snackbar anchor; onCreate looks it up under the R.id.progressBar id.
     */
    private CoordinatorLayout coordinatorLayout;
    private TextView progressText;
    private final int STATE_IDLE = 0;
    private final int STATE_WORKING = 1;
    private final int STATE_FAILED = 2;
    private int failureCount = 1;
    private ProgressBar progressBar;
    private ImageView doneImage;
    /**
     * Read from the "position" extra, default 2, and only logged here.
     */
    private int position = 1;
    private int reloadCount = 0;
    private WallpaperImages image;
    /**
     * The application context, used for Glide requests and colours. Glide loads started with it
     * follow the application's lifecycle, not this activity's.
     */
    private Context context;
    private String tag = ImageSliderFragment.class.getSimpleName();
    /**
     * Shared by the network load and the cropped-file load. A failure reports the exception and
     * ends in result 2. Both callbacks return false, which keeps Glide's normal handling, so the
     * SimpleTarget still receives a ready bitmap.
     */
    private RequestListener<Bitmap> loadListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            Log.e("Exception", e.toString());
            Log.e("Resourse ready", "false");
            FirebaseCrash.report(e);
            showSnack(2);
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Writes the downloaded bitmap into the cache and hands that file to the crop screen. Errors
     * opening or writing the file are logged and end in failure (2).
     */
    private void saveBitmap(Bitmap bitmap) {
        CacheFile cacheFile = createCacheFile();
        File file = cacheFile.getFile();
        String fileName = cacheFile.getName();
        String filePath = cacheFile.getPath();
        Uri fileUri = Uri.fromFile(file);
        Log.e("file name", fileName);
        Log.e("file path name", filePath);

        if (file == null) {
            Log.d(tag, "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream output = new FileOutputStream(file);
            // PNG is lossless, so compress ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            // The stream is closed before startCrop, so the crop screen reads the complete file.
            output.close();
            Log.d(tag, "source uri " + fileUri);
            startCrop(fileUri, fileName);
        } catch (FileNotFoundException e) {
            Log.d(tag, "File not found: " + e.getMessage());
            showSnack(2);
        } catch (IOException e) {
            Log.d(tag, "Error accessing file: " + e.getMessage());
            showSnack(2);
        }
    }

    /**
     * choice is a WallpaperManager flag or their sum: 1 sets the home wallpaper through setBitmap,
     * 2 sets the lock wallpaper, and 3 runs both branches. The lock branch re-encodes the bitmap
     * as JPEG in memory for setStream with backup allowed (true), and is guarded for API 24, which
     * the dialog path already requires. Any exception reports failure (2).
     */
    private void applyWallpaper(Bitmap bitmap, int choice) {
        Log.e("state block 1", "set wallpaper run");

        try {
            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);

         /* HOME_SCREEN_WALLPAPER = 1
            LOCK_SCREEN_WALLPAPER = 2
            BOTH_SCREEN_WALLPAPER = 3 */

            if (choice == WallpaperManager.FLAG_SYSTEM || choice == (WallpaperManager.FLAG_SYSTEM + WallpaperManager.FLAG_LOCK)) {
                myWallpaperManager.setBitmap(bitmap);
                Log.e("state block 2", "set wallpaper run");
            }

            if (choice == WallpaperManager.FLAG_LOCK || choice == (WallpaperManager.FLAG_SYSTEM + WallpaperManager.FLAG_LOCK)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    ByteArrayInputStream ins = new ByteArrayInputStream(bytes.toByteArray());
                    myWallpaperManager.setStream(ins, null, true, WallpaperManager.FLAG_LOCK);
                }
            }
            Log.e("state block 3", "set wallpaper run");
            showSnack(1);

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, tag, "Wallpaper change failed");
            FirebaseCrash.report(e);
            showSnack(2);
        }

    }

    /**
     * Accepts only file-scheme URIs, which is what startCrop's destination produces. A null or
     * other URI only shows a toast and sets no result, so the activity stays open.
     */
    private void handleUri(Uri uri) {
        if (uri != null && uri.getScheme().equals("file")) {
            try {
                loadFileImage(uri);
            } catch (Exception e) {
                Toast.makeText(PreviewImage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(tag, uri.toString(), e);
            }
        } else {
            Toast.makeText(PreviewImage.this, "unexpected_error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The crop output goes to the cache as the source name plus "Cropped.png", so source name
     * VJ<stamp> gives VJ<stamp>Cropped.png next to the source PNG. uCrop is started with this
     * activity, so its result arrives in onActivityResult under UCrop.REQUEST_CROP.
     */
    private void startCrop(Uri uri, String fileName) {
        String destinationFileName = fileName + "Cropped";
        String eFileName = destinationFileName + ".png";
        Log.e("Source:", String.valueOf(uri));
        Log.e("destination:", eFileName);
        Log.e("get cache dir:", String.valueOf(Uri.fromFile(new File(getCacheDir(), eFileName))));
        UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), eFileName)));
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(ContextCompat.getColor(this, R.color.primaryColor));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDarkColor));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.primaryColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.primaryTextColor));
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * Turns an outcome code into UI and then returns it to the caller as the "SnackValue" extra
     * with RESULT_OK. Code 5 finishes at once. Every other code finishes 2000 ms later through a
     * Handler on the calling thread's looper, so the message stays on screen briefly. Only code 2
     * shows a snackbar, and code 1 just updates progressText.
     */
    private void showSnack(int type){
        int failedToChange = 2;

        String snackMessage = "";
        String snackAction = "";
        Log.e("Snack", String.valueOf(type));
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("SnackValue",type);
        switch (type) {
            case 1:
                snackMessage = "Wallpaper Changed!";
                snackAction = "Dismiss";
                progressText.setText("Wallpaper Changed");
                break;
            case 2:
                failureCount = failureCount == 1 ? 2 : 1;
                snackMessage = "Failed to change wallpaper";
                snackAction = "Dismiss";
                break;
            case 3:
                snackMessage = "Changing wallpaper";
                snackAction = "Dismiss";
                break;
            case 4:
                snackMessage = "Already Changing wallpaper";
                snackAction = "Dismiss";
                break;
            case 5:
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
        }

        if(type != 5) {
            if (type == failedToChange) {
                final Snackbar snackbar = Snackbar.make(coordinatorLayout, snackMessage, Snackbar.LENGTH_LONG);
                snackbar.setAction(snackAction, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.primaryLightColorWh));
                snackbar.show();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            },2000);
        }
    }

    /**
     * Offers three choices whose list index (0 home, 1 lock, 2 both) is passed to onApplyChoice.
     * setCancelable(false) stops back and outside touches from cancelling, so the user has to pick
     * one.
     */
    private void showApplyDialog(final Bitmap bitmap) {
        final CharSequence[] items = {"Apply Home Screen Wallpaper","Apply Lock Screen Wallpaper","Apply For Both Screen"};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select");
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                onApplyChoice(item, bitmap);
                dialog.dismiss();
            }
        });
        AlertDialog alert_dialog = builder.create();
        alert_dialog.getListView().setDividerHeight(1);
        AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));    // set color
        listView.setDividerHeight(1); // set height
        alert_dialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void loadFileImage(Uri uri){
        Log.e("File size", String.valueOf(new File(uri.getPath()).length()));
        loadWallpaperImage(uri);
    }

    /**
     * UCrop.getOutput reads the output URI from the result intent; this is the file URI chosen in
     * startCrop.
     */
    private void handleCropResult(Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        handleUri(resultUri);
    }

    /**
     * Decodes the cropped file as a bitmap. On API 24 and up the user picks the target screen.
     * Below that the home wallpaper (flag 1) is set directly, since setting the lock screen
     * through setStream needs API 24.
     */
    private void loadWallpaperImage(Uri resultUri) {
        try {
            Glide.with(context)
                    .asBitmap()
                    .load(resultUri)
                    .listener(loadListener)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            Log.e("Resourse ready", "true");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                showApplyDialog(bitmap);
                            else
                                applyWallpaper(bitmap, 1);
                        }
                    });
        } catch (Exception e) {
            Log.e("Wallpaper change failed", e.toString());
            FirebaseCrash.logcat(Log.ERROR, tag, "Wallpaper change failed");
            FirebaseCrash.report(e);
            showSnack(2);
        }
    }

    /**
     * Shows uCrop's error message, or a generic one when none is attached, then reports failure
     * (2).
     */
    private void handleCropError(Intent result) {
        Log.e(tag, "handleCropError: ");
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e(tag, "handleCropError: ", cropError);
            Toast.makeText(PreviewImage.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(PreviewImage.this, "Unexpected error", Toast.LENGTH_SHORT).show();
        }

        showSnack(2);
    }

    /**
     * Runs only while the device is online and reloadCount is below 2. Otherwise it shows the
     * no-internet prompt, whose Reload action calls this method again. The bitmap goes to a
     * SimpleTarget with no size given, so saveBitmap gets it at its original size. Exceptions from
     * saving or from building the request end in failure (2).
     */
    private void loadImage() {
        if(isOnline() && reloadCount < 2) {
            String url = image.getLarge();
            Log.e("set wallpaper url", url);
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .listener(loadListener)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                try {
                                    saveBitmap(bitmap);
                                }
                                catch (Exception e){
                                    Log.e("Wallpaper change failed", e.toString());
                                    FirebaseCrash.logcat(Log.ERROR, tag, "Wallpaper change failed");
                                    FirebaseCrash.report(e);
                                    showSnack(2);
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("Wallpaper change failed", e.toString());
                FirebaseCrash.logcat(Log.ERROR, tag, "Wallpaper change failed");
                FirebaseCrash.report(e);
                showSnack(2);
            }
        }
        else{
            showNoInternet();
        }
    }

    /**
     * Leaves the activity open with a Reload action and sets no result, so the caller hears
     * nothing until a later attempt ends.
     */
    private void showNoInternet() {

        progressText.setText("No internet connection available. Press reload once you get online.");
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, "No internet! Please Reload !", Snackbar.LENGTH_LONG);
        snackbar.setAction("Reload", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(ContextCompat.getColor(coordinatorLayout.getContext(), R.color.primaryLightColorWh));
        snackbar.show();

    }

    /**
     * Builds a cache path made of "VJ", a day-month-year_hour-minute stamp and ".png". The
     * returned name has no extension, and the returned path is the cache directory. The stamp only
     * goes down to the minute, so two downloads in the same minute write the same file. Returns
     * null when the cache directory is missing and cannot be created.
     */
    private CacheFile createCacheFile() {
        File rootPath = getCacheDir();
        if (!rootPath.exists()) {
            if (!rootPath.mkdirs()) {
                return null;
            }
        }
        String filePath = rootPath.getAbsolutePath();
        String fileName  = "VJ";
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
        String mImageName  = fileName + timeStamp;
        String imageFileName = mImageName + ".png";
        File file = new File(rootPath.getPath() + File.separator + imageFileName);
        return(new CacheFile(file,mImageName,filePath));
    }

    /**
     * Turns a dialog index into a flag value. Any other index applies nothing and leaves the
     * activity open with no result.
     */
    public void onApplyChoice(int type, Bitmap bitmap) {
        switch(type)
        {
            case 0:
                applyWallpaper(bitmap,WallpaperManager.FLAG_SYSTEM); //For Home Screen
                break;
            case 1:
                applyWallpaper(bitmap,WallpaperManager.FLAG_LOCK); //For Lock Screen
                break;
            case 2:
                applyWallpaper(bitmap,WallpaperManager.FLAG_SYSTEM + WallpaperManager.FLAG_LOCK); //For Both
                break;
        }
    }

    /**
     * True only with an active network that reports connected. A missing ConnectivityManager or no
     * active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Handles the uCrop screen. Whatever the outcome, progressText first reads "Changing
     * Wallpaper". RESULT_OK from the crop request goes on to load the cropped file, while
     * RESULT_OK for any other request is failure (2). uCrop's error result goes to
     * handleCropError, and a cancelled crop returns code 5 at once so the caller can restore its
     * button. Other result codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("request code", String.valueOf(requestCode));
        Log.e("back in preview", String.valueOf(resultCode));
        progressText.setText("Changing Wallpaper");
        if (resultCode == RESULT_OK) {
            // 69: crop request
            if (requestCode == UCrop.REQUEST_CROP) {
                handleCropResult(data);
            }
            else {
                Log.e("request code else case",String.valueOf(requestCode));
                showSnack(2);
            }
        }
        // 96: crop error result
        else if (resultCode == UCrop.RESULT_ERROR) {
            Log.e("comparo", String.valueOf(resultCode) + " , " + String.valueOf(UCrop.RESULT_ERROR));
            handleCropError(data);
        }
        else if (resultCode == RESULT_CANCELED) {
            Log.e("request code cancelled",String.valueOf(requestCode));
            showSnack(5);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_image);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The app name is set as HTML with a font colour, so the title shows in black.
            actionBar.setTitle(Html.fromHtml("<font color='#000000'>" + getString(R.string.app_name) + "</font>"));

        }
        else
            Log.e("Action bar", "null");

        Intent intent = getIntent();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.ProgressText);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        doneImage = (ImageView) findViewById(R.id.DoneImage);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // The "Image" extra must be present, because loadImage reads its large URL straight away.
        image = (WallpaperImages) intent.getSerializableExtra("Image");
        position = intent.getIntExtra("position",2);
        Log.e("Int", String.valueOf(position));
        // context must be set before loadImage, which passes it to Glide.
        context = getApplicationContext();
        loadImage();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
    /**
     * Declared after the methods that use it. It is assigned in onCreate, before onResume, onPause
     * or onDestroy can run.
     */
    private AdView adView ;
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
