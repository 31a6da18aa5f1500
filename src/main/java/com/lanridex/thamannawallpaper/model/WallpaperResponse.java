/*
 * Carries the outcome of one wallpaper fetch: a success flag, an error message, the requested URL,
 * the feed version and the raw wallpapers JSONArray. WallpaperFetchTask fills it through setters
 * and passes it to ResultCallback.
 */
package com.lanridex.thamannawallpaper.model;

import org.json.JSONArray;

public class WallpaperResponse {

    private boolean success;
    private String message;
    private String url;
    /**
     * Kept as a raw JSONArray; it stays null unless a 200 response is parsed.
     */
    private JSONArray wallpapers;
    private String version;

    /**
     * Leaves success false and every other field null.
     */
    public WallpaperResponse() {
    }

    /**
     * Note the parameter order: version comes before wallpapers, unlike the field order.
     */
    public WallpaperResponse(boolean success, String message, String url, String version, JSONArray wallpapers) {
        this.success = success;
        this.message = message;
        this.url = url;
        this.version = version;
        this.wallpapers = wallpapers;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWallpapers(JSONArray wallpapers) {
        this.wallpapers = wallpapers;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONArray getWallpapers() {
        return wallpapers;
    }

}
