package com.ixvono.omnipos.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvono.omnipos.classes.GlobalExceptionHandler;

/**
 * Common base of every screen. Each start installs the crash handler, which stores the report the
 * dashboard offers to send and restarts the app there.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(getApplicationContext()));
    }
}
