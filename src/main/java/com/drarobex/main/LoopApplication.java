package com.drarobex.main;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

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
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
