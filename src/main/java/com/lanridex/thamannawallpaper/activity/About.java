/*
 * Shows the about screen by inflating the activity_about layout; the activity has no behaviour
 * beyond that.
 */
package com.lanridex.thamannawallpaper.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanridex.thamannawallpaper.R;

public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
