/*
 * Shows a splash layout and at once forwards to MainActivity. When an app-wide exit has been
 * requested, it instead finishes and kills the process 100 ms later.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.LoopApplication;

import unnamed.AppHelper;
import unnamed.StatusBarHelper;

public class WelcomeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        this.setTheme(R.style.welcome_style_onCreate);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_layout);

        StatusBarHelper.setStatusBarStyle(this, true);

        if (AppHelper.exitRequested) {

            this.finish();
            LoopApplication.getInstance().getMainHandler().postDelayed(() -> killProcess(), 100);

        } else {
            this.openMainActivity();
        }

    }

    public void openMainActivity() {
        TextView textView = findViewById(R.id.welcome_bottom);
        // The bottom label gets a fixed string just before the activity finishes.
        textView.setText("\u7eff\u8336DRAROBEX\u63d0\u4f9b\u4e13\u4e1a\u5feb\u901f\u7a33\u5b9a\u7684VPN\u670d\u52a1");
        startActivity(new Intent(this, MainActivity.class));
        // Passing 0 for both animations switches to MainActivity with no transition.
        overridePendingTransition(0, 0);
        finish();
    }

    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
