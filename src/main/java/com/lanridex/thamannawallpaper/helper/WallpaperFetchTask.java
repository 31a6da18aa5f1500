/*
 * Fetches JSON from one URL on a background thread with OkHttp and parses its version string and
 * wallpapers array into a WallpaperResponse. It then hands that object to the starting Activity in
 * onPostExecute on the main thread. The Activity must implement ResultCallback, because the
 * constructor casts it. Failures do not throw: a non-200 status, a JSON error or any other
 * exception sets success false with a message, and the exception paths also report to Firebase
 * crash reporting.
 */
package com.lanridex.thamannawallpaper.helper;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanridex.thamannawallpaper.callback.ResultCallback;
import com.lanridex.thamannawallpaper.model.WallpaperResponse;
import com.google.gson.Gson;
import com.google.firebase.crash.FirebaseCrash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperFetchTask extends AsyncTask<String, Void, Void> {


    /**
     * Created up front and given the URL in the constructor. doInBackground fills it and
     * onPostExecute reads it, so the result travels through this field rather than the task's
     * return value.
     */
    private WallpaperResponse response = new WallpaperResponse();

    private ResultCallback listener;
    private String url;
    private JSONArray wallpapers = new JSONArray();

    /**
     * Throws ClassCastException here if the activity does not implement ResultCallback.
     */
    public WallpaperFetchTask(Activity activity, String url) {
        listener = (ResultCallback) activity;

        this.url = url;
        response.setUrl(this.url);
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.e("url bg task", url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        try {
            try {
                // This local shadows the field, so the result object is reached through
                // this.response.
                Response response = client.newCall(request).execute();
                // Only an exact 200 counts as success. Any other value marks failure and stores
                // body().string() as the message.
                if (response.code() == 200) {

                    Log.e("response", "sucess");
                    this.response.setSuccess(true);
                    // Success is set true before parsing. If either key is missing, getString or
                    // getJSONArray throws JSONException, and the catch below resets success to
                    // false.
                    JSONObject json = new JSONObject(response.body().string());
                    this.response.setVersion(json.getString("version"));
                    JSONArray wallpaperArray = json.getJSONArray("wallpapers");
                    this.response.setWallpapers(wallpaperArray);
                } else {
                    this.response.setSuccess(false);
                    this.response.setMessage(response.body().string());
                }
            } catch (JSONException e) {
                Log.e("ContentValues", "Json parsing error: " + e.getMessage());
                this.response.setSuccess(false);
                this.response.setMessage("Json parsing error: " + e.getMessage());
                FirebaseCrash.logcat(Log.ERROR, "ContentValues", "Json parsing error");
                FirebaseCrash.report(e);

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.logcat(Log.ERROR, "ContentValues", "Json parsing exception");
                FirebaseCrash.report(e);
                this.response.setSuccess(false);
                this.response.setMessage(e.toString());
            }
        }
        catch (Exception e) {
            Log.e("Error from web call", e.toString());
            FirebaseCrash.logcat(Log.ERROR, "ContentValues", "error from web call");
            FirebaseCrash.report(e);
            this.response.setSuccess(false);
            this.response.setMessage("Error from web call :  " + e.toString());
        }

        // Returns null because the result is passed through the response field.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.e("done bg in JSfetcher", new Gson().toJson(response));
        listener.onResult(response);
    }
}
