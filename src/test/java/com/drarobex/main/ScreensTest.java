/*
 * Drives the settings, about and tips screens under Robolectric and checks the clicks, intents and
 * texts that each one produces. Only the logout test needs the servers from TestServers, because
 * it must register a real account, waiting for the register callback through waitFor before
 * building the settings screen again. The other tests click views and read the next started intent
 * or the shown text, with no network calls. The line test changes the node preference in the
 * shared NodeManager and sets it back to 0 at its end, so later tests see the default.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.View.LoopTitleBar;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexServiceTermsActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;
import com.drarobex.main.activity.DrarobexTipsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.NodeManager;
import unnamed.RequestCallback;
import unnamed.UserSession;

/** Settings with logout, about and tips screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Polls up to 100 rounds, each sleeping 50 ms of real time and advancing the main looper by 50
     * ms so a reply posted to the main thread can land. It gives up after about five seconds
     * without failing, and leaves the caller's assert to catch a done flag that never turned true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void settingsLogoutGoesThroughTheDialog() throws Exception {
        TestServers.start();
        UserSession session = UserSession.getInstance();
        // Logs out first, so the first settings screen is built with no session and hides its
        // logout row.
        session.logout();
        DrarobexSettingActivity logged = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        assertEquals(View.GONE, logged.findViewById(R.id.setting_logout).getVisibility());
        logged.findViewById(R.id.setting_change_password).performClick();
        // With no session, change password only toasts the register prompt and starts nothing.
        assertEquals(logged.getString(R.string.register_accoun), ShadowToast.getTextOfLatestToast());

        // done[0] marks that either callback came, and done[1] that it was onSuccess, so the wait
        // also ends on failure and the assert then tells the two cases apart.
        boolean[] done = new boolean[2];
        // The clock-based suffix gives each run a different account name.
        session.register("core" + (10000000 + System.nanoTime() % 89999999), "secret12", "tip", new RequestCallback() {
            @Override
            public void onSuccess() {
                done[0] = done[1] = true;
            }

            @Override
            public void onFailure(int code, String message) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        assertTrue(done[1] && session.isLoggedIn());

        // A second screen is built after login; this one must show the logout row that the
        // logged-out screen hid.
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        View logout = activity.findViewById(R.id.setting_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel keeps the session.
        dialog.findViewById(R.id.message_dialog_cancel).performClick();
        // Cancel only closes the dialog; the session is checked straight after to show it
        // survived.
        assertFalse(dialog.isShowing());
        assertTrue(session.isLoggedIn());

        // Clicking again opens a new dialog, so it is fetched again with getLatestDialog before
        // its message is read.
        logout.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.my_fragment_logout_alert_content),
                ((TextView) dialog.findViewById(R.id.message_dialog_message)).getText().toString());
        dialog.findViewById(R.id.message_dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(session.isLoggedIn());
        // The row on the screen already open turns GONE once logout is confirmed, without the
        // screen being rebuilt.
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void settingsShowLinePreferenceAndOpenAbout() {
        // Preference 1 makes the line hint show the last-connected-line text; it is reset to 0 at
        // the end because the setting lives in the NodeManager singleton that other tests use.
        NodeManager.getInstance().setNodeSetting(1);
        DrarobexSettingActivity activity = Robolectric.buildActivity(DrarobexSettingActivity.class).setup().get();
        assertEquals(activity.getString(R.string.last_connect_line),
                ((TextView) activity.findViewById(R.id.setting_line_hit)).getText().toString());
        activity.findViewById(R.id.setting_about).performClick();
        assertEquals(DrarobexAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        NodeManager.getInstance().setNodeSetting(0);
    }

    @Test
    public void aboutOpensPrivacyPolicyAndTerms() {
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        assertEquals("Version 1.3.2", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_privacy_policy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(DrarobexServiceTermsActivity.class.getName(), privacy.getComponent().getClassName());
        // The default of true passed to getBooleanExtra makes a missing extra fail here, so the
        // privacy link must send isServiceTerms set to false, while the terms link sends no such
        // extra at all.
        assertFalse(privacy.getBooleanExtra("isServiceTerms", true));
        about.findViewById(R.id.about_terms_of_service).performClick();
        assertFalse(shadowOf(about).getNextStartedActivity().hasExtra("isServiceTerms"));
    }

    @Test
    public void tipsShowTitleAndContentAndBackCloses() {
        // The extras carry string resource ids, not text; the asserts compare the strings the
        // screen resolved from them.
        Intent intent = new Intent().putExtra(DrarobexTipsActivity.TITLE_EXTRA, R.string.best_line)
                .putExtra(DrarobexTipsActivity.CONTENT_EXTRA, R.string.best_line_hit);
        DrarobexTipsActivity tips = Robolectric.buildActivity(DrarobexTipsActivity.class, intent).setup().get();
        LoopTitleBar title = tips.findViewById(R.id.tips_activity_title);
        assertEquals(tips.getString(R.string.best_line), title.getTitle().toString());
        assertEquals(tips.getString(R.string.best_line_hit),
                ((TextView) tips.findViewById(R.id.tips_activity_content)).getText().toString());
        title.findViewById(R.id.title_bar_back).performClick();
        // The back button inside the title bar finishes the tips activity.
        assertTrue(tips.isFinishing());
    }
}
