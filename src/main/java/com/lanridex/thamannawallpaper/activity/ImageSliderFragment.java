/*
 * Shows a list of wallpaper images full screen in a swipeable pager inside a dialog fragment, with
 * a banner ad and a Set Wallpaper button. onCreateView reads the images and the start position
 * from the fragment arguments, builds the pager adapter and jumps to the start page. Each page
 * change records currentPosition and updates the title text. The button calls the adapter's
 * onSetWallpaperClick, which opens PreviewImage for the image at currentPosition; that activity's
 * "SnackValue" result comes back through onActivityResult to the adapter's showSnack. The
 * canSetWallpaper flag, shared by both classes, blocks a second launch until a result of 1, 2 or 5
 * sets it again.
 */
package com.lanridex.thamannawallpaper.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanridex.thamannawallpaper.R;
import com.lanridex.thamannawallpaper.model.WallpaperImages;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class ImageSliderFragment extends DialogFragment {

    private ViewPager viewPager;
    private ArrayList<WallpaperImages> images;
    private SlidePagerAdapter adapter;
    private WallpaperImages currentImage;
    private ImageView previewImageView;
    private TextView titleText;
    private Button setWallpaperButton;
    private View rootView;
    private Context context;
    private AdView adView;
    private String tag = ImageSliderFragment.class.getSimpleName();


    /**
     * Returns an instance with no arguments. The caller has to set a Bundle holding "images" and
     * "position" before the view is created, because onCreateView reads both from getArguments().
     */
    static ImageSliderFragment newInstance() {
        ImageSliderFragment f = new ImageSliderFragment();
        return f;
    }
    /**
     * Only called from onCreateView with initialPosition. The explicit showPosition call sets
     * currentPosition and the title for the start page without waiting for a page-selected event.
     */
    private void goToPage(int i){
        viewPager.setCurrentItem(i, true);
        showPosition(initialPosition);
    }
    /**
     * Only onPageSelected does any work. It keeps currentPosition, which onSetWallpaperClick
     * reads, in step with the page on screen.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                      int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            showPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * initialPosition is the start page taken from the arguments. currentPosition is the page now
     * shown and chooses which image is sent to PreviewImage.
     */
    private int initialPosition = 0;
    private int currentPosition = 0;
    private int unusedFlag = 1;
    private int failureCount = 1;
    /**
     * Records the page and writes the image's getThumbnail() value after "Source: " in the title.
     * images.get throws IndexOutOfBoundsException for a position outside the list, e.g. a
     * "position" argument of 5 with 3 images.
     */
    private void showPosition(int position) {
        currentPosition = position;
        Log.e("Curnt", String.valueOf(currentPosition));
        WallpaperImages image = images.get(position);
        titleText.setText("Source: " + image.getThumbnail());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_slider, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        titleText = (TextView) rootView.findViewById(R.id.title);
        // The banner ad is requested as soon as the view exists. onResume, onPause and onDestroy
        // use adView later, so they depend on onCreateView having run.
        adView = (AdView) rootView.findViewById(R.id.adViewFragment);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        setWallpaperButton = (Button) rootView.findViewById(R.id.setWallpaper);
        context = getContext();
        // Unchecked cast of the serialized list; getArguments() must not be null here. An empty
        // list fails in goToPage, because showPosition calls images.get(initialPosition).
        images = (ArrayList<WallpaperImages>) getArguments().getSerializable("images");
        initialPosition = getArguments().getInt("position");
        Log.e(tag,"position: " + String.valueOf(initialPosition));
        Log.e(tag,"images size: " + String.valueOf(images.size()));
        adapter = new SlidePagerAdapter();
        // The listener is added after setAdapter and before goToPage, so the jump to the start
        // page already reaches pageChangeListener.
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        goToPage(initialPosition);
        setWallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.onSetWallpaperClick();
            }
        });
        return rootView;
    }
    /**
     * Gate shared with the adapter. It is cleared when a set-wallpaper run starts and set again by
     * showSnack for results 1, 2 and 5. While it is false, another tap only shows "Already
     * Changing wallpaper".
     */
    private boolean canSetWallpaper = true;

    /**
     * Pager adapter whose pages are inflated image views. It also owns the set-wallpaper launch
     * and the result messages, and works on the outer fragment's images, currentPosition,
     * canSetWallpaper and views.
     */
    public class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        /**
         * Maps a result code to a message: 1 success, 2 failure, 3 started, 4 already running.
         * Code 5, which PreviewImage returns for a cancelled crop, only restores the button, since
         * snackMessage stays empty. Codes 1, 2 and 5 re-enable the button; any other value, such
         * as the -1 default from onActivityResult, changes nothing.
         */
        private void showSnack(final int type){
            final int failedToChange = 2;

            String snackMessage = "";
            String snackAction = "";
            switch (type) {
                case 1:
                    snackMessage = "Wallpaper Changed!";
                    snackAction = "Dismiss";
                    canSetWallpaper = true;
                    setWallpaperButton.setVisibility(View.VISIBLE);
                    Intent returnIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(returnIntent);
                    break;
                case 2:
                    failureCount = failureCount == 1 ? 2 : 1;
                    snackMessage = "Failed to change wallpaper";
                    snackAction = "Dismiss";
                    canSetWallpaper = true;
                    setWallpaperButton.setVisibility(View.VISIBLE);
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
                    canSetWallpaper = true;
                    setWallpaperButton.setVisibility(View.VISIBLE);
                    break;
            }

            // An empty message means code 5 or an unknown code, so no snackbar is shown.
            if (!snackMessage.isEmpty()) {
                final Snackbar snackbar = Snackbar.make(rootView, snackMessage, Snackbar.LENGTH_LONG);
                // After a failure the action, though labelled "Dismiss", starts a new attempt on the
                // current page before closing the snackbar.
                snackbar.setAction(snackAction, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(type == failedToChange){
                            onSetWallpaperClick();
                        }
                        snackbar.dismiss();
                    }
                });
                // context must already be set by onCreateView or instantiateItem, since getColor
                // reads resources through it.
                snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.primaryLightColorWh));
                snackbar.show();
            }

        }

        /**
         * A failed load is tried once more on its own page, by the error request that loadSlide
         * sets. A finished load shows the Set Wallpaper button.
         */
        private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning false keeps Glide's own failure handling, so it goes on to the error
                // request set in loadSlide.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                             DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the drawable into the target as usual.
                setWallpaperButton.setVisibility(View.VISIBLE);
                return false;
            }
        };

        @Override
        public int getCount() {
            // One page per image. The list comes from the arguments in onCreateView.
            return images.size();
        }

        /**
         * Loads currentImage's medium-size URL into previewImageView. instantiateItem writes both
         * fields just before calling this, so it must not run before they are set. The error
         * request repeats the same URL, and the error drawable appears only if that also fails.
         * Exceptions thrown while building the request are logged and reported to Firebase Crash
         * instead of reaching the pager.
         */
        private void loadSlide() {
            Log.e("onload fun",currentImage.describe());
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_image_black_24dp);
            options.error(R.drawable.ic_error_outline_black_24dp);
            String mediumImage = currentImage.getMedium();

            try {
                Glide.with(context)
                        .applyDefaultRequestOptions(options)
                        .load(mediumImage)
                        .listener(glideListener)
                        .error(Glide.with(context).load(mediumImage).listener(glideListener))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(previewImageView);
            }
            catch (Exception e){
                Log.e("Exception glide",e.toString());
                FirebaseCrash.logcat(Log.ERROR, tag,"Exception in glide slideshow fragment");
                FirebaseCrash.report(e);
            }
        }

        /**
         * Starts one set-wallpaper run for the image at currentPosition: it shows "Changing
         * wallpaper", clears canSetWallpaper, hides the button and opens PreviewImage with the
         * image under "Image". startActivityForResult here is the fragment's own, so the result
         * comes back to this fragment under request code 2.
         */
        private void onSetWallpaperClick(){
            if(canSetWallpaper) {
                showSnack(3);
                canSetWallpaper = false;
                setWallpaperButton.setVisibility(View.INVISIBLE);
                Log.e("position", String.valueOf(currentPosition));
                // This local hides the field currentImage, so the field last written by
                // instantiateItem is left unchanged.
                WallpaperImages currentImage = images.get(currentPosition);
                Log.e("set wallpaper", currentImage.describe());
                Intent intent = new Intent(getActivity(), PreviewImage.class);
                intent.putExtra("Image",currentImage);
                startActivityForResult(intent,2);
            }
            else
                showSnack(4);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("initiate",String.valueOf(position));
            Log.e("initiate selected",String.valueOf(initialPosition));
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View viewLayout = inflater.inflate(R.layout.image_fullscreen_preview, container, false);
            previewImageView = (ImageView) viewLayout.findViewById(R.id.image_preview);
            Log.e("setting",String.valueOf(position));
            currentImage = images.get(position);
            Log.e("preload",currentImage.describe());
            // context is refreshed from the activity before loadSlide passes it to Glide.
            context = getActivity();
            loadSlide();
            // The page view is added to the container and returned as its own key, which
            // isViewFromObject and destroyItem rely on.
            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2, used by onSetWallpaperClick, is handled here. With RESULT_OK the
        // "SnackValue" extra goes to showSnack; a missing extra gives -1, which matches no case.
        // Any other result code leaves canSetWallpaper false and the button hidden.
        if (requestCode == 2){
            if(Activity.RESULT_OK == resultCode) {
                int value = data.getIntExtra("SnackValue",-1);
                Log.e("value",String.valueOf(value));
                adapter.showSnack(value);
            }
            else
                Log.e("else case",String.valueOf(resultCode));
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to come before the dialog is built, so it runs in onCreate. The theme makes
        // the dialog full screen with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    /**
     * adView is assigned in onCreateView, so these lifecycle calls need the view to have been
     * created.
     */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
