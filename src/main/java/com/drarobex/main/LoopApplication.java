package com.drarobex.main;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import unnamed.AppHelper;

/**
 * The application object: gives the rest of the app its context and a main-thread handler.
 */
public class LoopApplication extends Application {

    private static LoopApplication instance;
    private Handler mainHandler;

    public static LoopApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        // A new application has no activities yet.
        AppHelper.activities.clear();
        AppHelper.setCurrentActivity(null);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
