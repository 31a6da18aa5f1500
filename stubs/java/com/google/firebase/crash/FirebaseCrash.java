package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, which is not served here. It writes what it is given to
 * the Android log and sends nothing.
 */
public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }

    public static void logcat(int level, String tag, String message) {
        // Only writes to logcat, whereas the real call also keeps the line for crash reports.
        Log.println(level, tag, message);
    }
}
