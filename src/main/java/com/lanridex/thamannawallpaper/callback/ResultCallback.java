/*
 * Interface that receives the finished WallpaperResponse once a fetch completes.
 */
package com.lanridex.thamannawallpaper.callback;

import com.lanridex.thamannawallpaper.model.WallpaperResponse;

public interface ResultCallback {

    Void onResult(WallpaperResponse wallpaperResponse);

}
