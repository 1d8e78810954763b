/*
 * An activity whose onCreate and helper methods have native bodies, which the static initializer
 * registers with Loader under index 0.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.view.View;

import com.drarobex.main.BaseActivity;

import daozhang.Loader;
import daozhang.hidden.Hidden0;

public class DrarobexLossPreventionActivity extends BaseActivity {

    public static String firstToken;

    public static String secondToken;

    public static String thirdToken;

    public static String fourthToken;

    // The method bodies are implemented natively and bound when the class loads.
    static {
        // Runs in the static initializer, so the natives are bound before onCreate or any other
        // native method here can be called.
        Loader.registerNativesForClass(0, DrarobexLossPreventionActivity.class);
        Hidden0.special_clinit_0_00(DrarobexLossPreventionActivity.class);
    }

    public static native void q(DrarobexLossPreventionActivity activity, View view);

    public static native void r(DrarobexLossPreventionActivity activity);

    public static native void s(DrarobexLossPreventionActivity activity);

    private native void t();

    private native void u();

    private native void v(View view);

    @Override
    public native void onCreate(Bundle savedInstanceState);

}
