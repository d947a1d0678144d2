/*
 * Activity base class that runs the standard creation step and then paints system bars dark gray.
 * The navigation bar is colored on API levels 21 through 25, and the status bar below API 23.
 */
package com.calsatec.mute.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The upper bound leaves the navigation bar color untouched from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Color.parseColor("#333333"));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.parseColor("#333333"));
        }
    }

}
