/*
 * Reads the activity list from the app's own package info and runs each activity through
 * Robolectric's full lifecycle. It idles the main looper so posted work runs, checks that a window
 * exists, then pauses, stops and destroys the activity. Alias entries are skipped. The tips and
 * withdraw-detail screens get the extras their callers pass. At least twenty activities must open.
 */
package com.drarobex.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexTipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.WithdrawRecord;

/**
 * Opens every activity the manifest lists (the natively implemented DrarobexLossPreventionActivity
 * excepted), with the extras its callers pass, and closes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class AllActivitiesTest {

    @Test
    public void everyManifestActivityOpens() throws Exception {
        // Started first so screens that send requests on creation have a server.
        TestServers.start();
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int opened = 0;
        for (ActivityInfo info : activities) {
            // An alias entry has targetActivity set and points at a real activity that is also in
            // the list, so it is skipped.
            if (info.targetActivity != null || info.name.endsWith(".DrarobexLossPreventionActivity")) {
                continue;
            }
            Intent intent = new Intent().setClassName(context, info.name);
            if (info.name.equals(DrarobexTipsActivity.class.getName())) {
                // Both extras carry string resource ids, not text.
                intent.putExtra(DrarobexTipsActivity.TITLE_EXTRA, R.string.app_name)
                        .putExtra(DrarobexTipsActivity.CONTENT_EXTRA, R.string.best_line_hit);
            } else if (info.name.endsWith(".DrarobexWithdrawDetailActivity")) {
                // Only the fields the detail screen is given here are set; the others keep their
                // Java defaults.
                WithdrawRecord record = new WithdrawRecord();
                record.orderId = "1";
                record.account = "account";
                record.createTime = System.currentTimeMillis();
                intent.putExtra("data", record);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(info.name, controller.get().getWindow().getDecorView());
            controller.pause().stop().destroy();
            opened++;
        }
        // The floor keeps an empty or cut-short list from passing silently.
        assertTrue("activities opened: " + opened, opened >= 20);
    }
}
