package com.drarobex.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import unnamed.AppHelper;
import unnamed.StatusBarHelper;

/**
 * Base of the app's activities: a main-thread handler that receives AppHelper.notifyEvent
 * messages, the status bar style, closing on app exit and an optional hook that takes the back
 * key first (read by MainActivity).
 */
public class BaseActivity extends FragmentActivity implements Handler.Callback {

    /**
     * Event sent when the user's or the connection's status changed.
     */
    public static final int EVENT_STATUS_CHANGED = 1000;

    public boolean translucentApplied = false;
    public BackInterceptor backInterceptor;
    private Handler mainHandler;

    /**
     * Takes the back key before the activity does; true when it consumed it.
     */
    public interface BackInterceptor {
        boolean interceptBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.addActivity(this);
        AppHelper.setCurrentActivity(this);
        if (shouldShowToolbar()) {
            StatusBarHelper.setStatusBarStyle(this, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppHelper.setCurrentActivity(this);
        // An exit asked for while this screen was in the background closes it when it returns.
        if (AppHelper.exitRequested && shouldAutoFinish()) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelper.removeActivity(this);
    }

    /**
     * Whether the screen has the app's light title bar at its top, under a status bar with dark
     * icons. Screens that draw their own top return false.
     */
    public boolean shouldShowToolbar() {
        return true;
    }

    /**
     * Whether this activity closes by itself when the app exits.
     */
    public boolean shouldAutoFinish() {
        return true;
    }

    /**
     * Called on the main thread when the user's or the connection's status changed.
     */
    public void onStatusChanged() {
    }

    public BackInterceptor getBackInterceptor() {
        return backInterceptor;
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper(), this);
        }
        return mainHandler;
    }

    /**
     * Messages from AppHelper.notifyEvent; true when consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == EVENT_STATUS_CHANGED) {
            onStatusChanged();
        }
        return false;
    }
}
