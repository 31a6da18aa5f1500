/*
 * Serializable bean holding the thumbnail, medium and large strings for one wallpaper.
 */
package com.lanridex.thamannawallpaper.model;

import java.io.Serializable;

public class WallpaperImages implements Serializable {

    private String thumbnail;
    private String large;
    private String medium;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    /**
     * Leaves out the thumbnail, and prints "null" for any field that was never set.
     */
    public String describe() {
        return "medium1: " + medium + ", large1: " + large;
    }
}
