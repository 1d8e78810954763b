/*
 * Tests the "my" tab of MainActivity under Robolectric, starting each test logged out with the
 * unread flag cleared and the tab selected. Helpers tap an entry and report which activity class
 * its intent names. A login helper drives the login screen the tab opens, pausing and stopping the
 * main activity around it and then starting and resuming it, after which the tab shows the new
 * user. Tests cover the user row logged out and logged in, which entries need a login, and the
 * service badge driven by AppHelper's unread flag.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexAppModeActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexSettingActivity;
import com.drarobex.main.activity.DrarobexWithdrawHistoryActivity;
import com.drarobex.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.UserSession;

/** The my tab's user info, service info, badge and entries. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest {

    /**
     * Kept as a field so tests can pause, stop, start and resume the same MainActivity around
     * other screens.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestServers.start();
        UserSession.getInstance().logout();
        AppHelper.setUnreadMessage(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The tab is selected once here, and idling lets its views settle before any findViewById.
        activity.findViewById(R.id.my_button_group).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing was started, Void.class for an intent with no component, and
     * otherwise the class the intent names. lastClickTime is zeroed first so an earlier click's
     * time does not affect this one.
     */
    private Class<?> open(int id) {
        AppUtils.lastClickTime = 0;
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? Void.class : classOf(intent);
    }

    /**
     * Resolves the intent's target by name so it can be compared with a class literal. An unknown
     * name fails the test.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in on the login screen the tab opened, then comes back to the tab. */
    private void logInThroughTheTab(String account) throws InterruptedException {
        // The tab is expected to open DrarobexLoginActivity with 1 under MODEL_EXTRA_KEY.
        AppUtils.lastClickTime = 0;
        activity.findViewById(R.id.my_fragment_user_group).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrarobexLoginActivity.class, classOf(intent));
        assertEquals(1, intent.getIntExtra(DrarobexLoginActivity.MODEL_EXTRA_KEY, 0));
        // The main activity is paused and stopped while the login screen is in front. It is
        // started and resumed again after login finishes.
        controller.pause().stop();
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class, intent).setup().get();
        // Taps the register-mode entry before filling the fields, because the account name is new
        // each time.
        login.findViewById(R.id.login_activity_register_model_group).performClick();
        ((EditText) login.findViewById(R.id.login_activity_username)).setText(account);
        ((EditText) login.findViewById(R.id.login_activity_password)).setText("pass1234");
        login.findViewById(R.id.login_activity_login).performClick();
        // Uses the same polling as waitFor, stopping when the login screen finishes or after about
        // four seconds.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(login.isFinishing());
        controller.start().resume();
        idle();
    }

    @Test
    public void tabShowsUserInfoAfterLogin() throws Exception {
        // Logged out, the row shows the login label, hides the ID and leaves the invite code
        // empty.
        assertEquals(activity.getString(R.string.my_fragment_login), text(R.id.my_fragment_user_name));
        assertEquals(View.GONE, activity.findViewById(R.id.my_fragment_user_id).getVisibility());
        assertEquals("", text(R.id.my_fragment_invite_code));

        // A fresh account name, "my" followed by a number from System.nanoTime.
        String account = "my" + (100000 + System.nanoTime() % 899999);
        logInThroughTheTab(account);
        UserSession session = UserSession.getInstance();
        assertEquals(account, text(R.id.my_fragment_user_name));
        assertEquals("ID: " + session.getUserId(), text(R.id.my_fragment_user_id));
        assertEquals(activity.getString(R.string.invite_friend_my_id, String.valueOf(session.getInviteCode())),
                text(R.id.my_fragment_invite_code));

        // Copy puts the ID on the clipboard.
        AppUtils.lastClickTime = 0;
        // Copying puts the numeric user ID, not the invite code, on the clipboard and raises the
        // my_fragment_copy_id toast.
        activity.findViewById(R.id.my_fragment_copy_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(String.valueOf(session.getUserId()), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.my_fragment_copy_id), ShadowToast.getTextOfLatestToast());

        // Logging out elsewhere shows the login entry again when the tab comes back.
        session.logout();
        // Only pausing and resuming, with no login screen involved, brings the tab back to its
        // logged-out label.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.my_fragment_login), text(R.id.my_fragment_user_name));
    }

    @Test
    public void entriesOpenTheirScreensAndAccountPagesNeedLogin() throws Exception {
        // Settings, app mode and icon mask open directly. Invite, promotion and withdraw history
        // open the login screen until a user is logged in.
        assertEquals(DrarobexSettingActivity.class, open(R.id.my_fragment_setting));
        assertEquals(DrarobexAppModeActivity.class, open(R.id.my_fragment_app_mode));
        assertEquals(DrarobexIconMaskActivity.class, open(R.id.my_fragment_icon_mask));
        assertEquals(DrarobexLoginActivity.class, open(R.id.my_fragment_invite));
        assertEquals(DrarobexLoginActivity.class, open(R.id.my_fragment_promotion));
        assertEquals(DrarobexLoginActivity.class, open(R.id.my_fragment_withdraw_history));

        logInThroughTheTab("my" + (100000 + System.nanoTime() % 899999));
        assertEquals(DrarobexInviteFriendActivity.class, open(R.id.my_fragment_invite));
        assertEquals(DrarobexPromotionManagerActivity.class, open(R.id.my_fragment_promotion));
        assertEquals(DrarobexWithdrawHistoryActivity.class, open(R.id.my_fragment_withdraw_history));
        // Tapping the user row when logged in opens nothing.
        assertEquals(null, open(R.id.my_fragment_user_group));
    }

    @Test
    public void unreadReplyShowsTheBadgeUntilCustomerServiceOpens() {
        View badge = activity.findViewById(R.id.my_fragment_service_red);
        assertEquals(View.GONE, badge.getVisibility());
        // The flag is set, then EVENT_STATUS_CHANGED is sent and the looper idled. After that,
        // both the service badge and the my button's dot are visible.
        AppHelper.setUnreadMessage(true);
        AppHelper.notifyEvent(BaseActivity.EVENT_STATUS_CHANGED);
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_button_red).getVisibility());

        // Opening customer service starts DrarobexWebActivity and hides the badge at once.
        assertEquals(DrarobexWebActivity.class, open(R.id.my_fragment_service));
        assertEquals(View.GONE, badge.getVisibility());
    }
}
