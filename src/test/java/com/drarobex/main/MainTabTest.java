/*
 * Tests the main tab inside MainActivity: the connect button, the line name and mode labels, and
 * the change-model screen that sets them. Connecting needs VPN permission, asked with request code
 * 102; once granted, MainActivity starts LchaService with the START action. One test registers a
 * real user through TestServers, waits for the node list and speed test, then connects and
 * disconnects. Another picks a mode and region on DrarobexChangeModelActivity, opened with code
 * 101, and checks the values stored and shown. setUp clears the static AppHelper and NodeManager
 * state, and tearDown stops any service a test built and logs out.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import unnamed.AppHelper;
import unnamed.NodeManager;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.UserSession;

/** The main tab's connect button, line and mode, and the screen that changes them. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by the connect test, so tearDown knows whether there is a running service to stop.
     */
    private LchaService service;

    @Before
    public void setUp() {
        TestServers.start();
        // vpnService and nodeAddress are static, so a value left by an earlier test would make the
        // tab look connected or already given a line.
        AppHelper.vpnService = null;
        AppHelper.nodeAddress = null;
        AppHelper.exitRequested = false;
        // With instance cleared, the next getInstance builds a new NodeManager that loads its
        // settings again.
        NodeManager.instance = null;
        NodeManager.regions = new ConcurrentHashMap<>();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // Stops the VPN so its running state does not carry into the next test.
        if (service != null) {
            service.stopVpn();
        }
        // Undoes the registration made by the connect test; the other tests reach it without
        // having logged in.
        UserSession.getInstance().logout();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two regions as the node list gives them: 5 Tokyo and 7 Seoul. */
    static void seedRegions() throws Exception {
        // Parses a fixed two-region list, 5 Tokyo and 7 Seoul, each with one loopback address, and
        // replaces the region map. The change-model screen then has rows without any network call.
        NodeManager.regions = NodeManager.getInstance().parseRegions(new JSONArray(
                "[{\"region\":5,\"name\":\"Tokyo\",\"iso\":\"JP\",\"type_list\":[{\"address\":\"/127.0.0.1:1\"}]},"
                        + "{\"region\":7,\"name\":\"Seoul\",\"iso\":\"KR\",\"type_list\":[{\"address\":\"/127.0.0.1:2\"}]}]"));
    }

    /**
     * Pops the next service the application started, or null, and checks it targets LchaService
     * with the START action; the intent is returned so it can be used to build the service.
     */
    private static Intent assertServiceStarted() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(LchaService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.drarobex.main.vpn.START", started.getAction());
        return started;
    }

    @Test
    public void connectAsksVpnPermissionWith102ThenMainActivityStartsService() {
        // A non-null prepare result means permission is still needed, so the tab must launch this
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        TextView button = (TextView) activity.findViewById(R.id.main_fragment_connect_button);
        assertEquals(activity.getString(R.string.vpnui_connect), button.getText().toString());
        assertEquals(activity.getString(R.string.vpnui_state_disconnected),
                ((TextView) activity.findViewById(R.id.main_fragment_connect_state)).getText().toString());

        button.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 102 is the request code MainActivity matches when the permission answer comes back.
        assertEquals(102, request.requestCode);
        assertEquals("android.net.vpn.PREPARE", request.intent.getAction());
        // No service may start before the user answers.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The user allows the VPN.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // An OK result for code 102 is what makes MainActivity start the service.
        assertServiceStarted();
    }

    @Test
    public void refusedPermissionStartsNothing() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.findViewById(R.id.main_fragment_connect_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled answer for the same request must not start the service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loggedInUserGetsLinesThenConnectsAndDisconnects() throws Exception {
        // A one-element array, because the anonymous callback can only write to an effectively
        // final local.
        boolean[] done = new boolean[1];
        // The suffix is nanoTime modulo 1000000, so a nanoTime of 123456789 gives "ui456789"; each
        // run uses a new name on the test server.
        UserSession.getInstance().register("ui" + System.nanoTime() % 1000000, "pass1234", "", new RequestCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String message) {
                // Any failure of the registration is turned into an assertion error.
                throw new AssertionError(message);
            }
        });
        waitFor(() -> done[0]);
        // Back on the main screen after the login, the tab asks for the user's lines.
        controller.pause().resume();
        // The tab has a line only when the speed test is done and a node address was chosen; both
        // come from background work, hence the polling.
        waitFor(() -> NodeManager.getInstance().isSpeedTestDone() && AppHelper.nodeAddress != null);
        assertTrue(NodeManager.regions.size() > 0);
        TextView lineName = (TextView) activity.findViewById(R.id.main_fragment_line_name);
        // The line label shows the region name NodeManager picked.
        assertEquals(NodeManager.getInstance().getRegionName(), lineName.getText().toString());

        // The permission is granted already: the OK result comes at once, without a dialog.
        ShadowVpnService.setPrepareResult(null);
        TextView button = (TextView) activity.findViewById(R.id.main_fragment_connect_button);
        button.performClick();
        // With permission already granted, no dialog is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Intent start = assertServiceStarted();
        // Builds LchaService from the start intent and delivers one start command, flags 0 and
        // start id 1, as the system would.
        service = Robolectric.buildService(LchaService.class, start).create().startCommand(0, 1).get();
        // Lets the connected state posted by the service reach the tab before its texts are read.
        idle();
        TextView state = (TextView) activity.findViewById(R.id.main_fragment_connect_state);
        assertEquals(activity.getString(R.string.vpnui_state_connected), state.getText().toString());
        assertEquals(activity.getString(R.string.vpnui_disconnect), button.getText().toString());

        // While connected the same button disconnects.
        button.performClick();
        idle();
        assertFalse(AppHelper.isVpnRunning());
        assertEquals(activity.getString(R.string.vpnui_state_disconnected), state.getText().toString());
        assertEquals(activity.getString(R.string.vpnui_connect), button.getText().toString());
    }

    /**
     * Polls up to 500 times, each round advancing the looper clock 20 ms and sleeping 20 ms of
     * real time, roughly ten seconds in all: background threads get real time and their posted
     * callbacks get to run. The final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void modeAndRegionChosenOnChangeModelShowOnMainTab() throws Exception {
        // Gives the change-model screen two regions to list without any server.
        seedRegions();
        TextView lineName = (TextView) activity.findViewById(R.id.main_fragment_line_name);
        TextView model = (TextView) activity.findViewById(R.id.main_fragment_model);
        // Speed mode is what the tab shows before any choice is made.
        assertEquals(activity.getString(R.string.vpnui_model_speed), model.getText().toString());

        activity.findViewById(R.id.main_fragment_line_group).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 101 is the code MainActivity matches to refresh its line and mode labels.
        assertEquals(101, request.requestCode);
        assertEquals(DrarobexChangeModelActivity.class.getName(), request.intent.getComponent().getClassName());

        // Built from the same intent so the change-model screen starts as MainActivity launched
        // it.
        DrarobexChangeModelActivity changeModel =
                Robolectric.buildActivity(DrarobexChangeModelActivity.class, request.intent).setup().get();
        idle();
        // Taps the change_model_safe_mode option; it is stored below as select_model 2.
        changeModel.findViewById(R.id.change_model_safe_mode).performClick();
        RecyclerView list = changeModel.regionRecyclerView;
        // The auto row plus one row a region; auto is the saved choice at first.
        assertEquals(3, list.getChildCount());
        // Auto is the saved choice at first, so only its row has the check mark.
        assertSelectedRow(list, "Auto");
        clickRow(list, "Seoul");
        assertSelectedRow(list, "Seoul");
        // The region pick is kept both in NodeManager and in PreferenceStore, under select_region,
        // so it holds after a restart.
        assertEquals(7, NodeManager.getInstance().getSelectRegion());
        assertEquals(7, PreferenceStore.getInstance().getInt("select_region", 0));
        assertEquals(2, PreferenceStore.getInstance().getInt("select_model", 1));

        // The result code the change-model screen set is handed to MainActivity by hand, as if
        // returning from it.
        changeModel.finish();
        shadowOf(activity).receiveResult(request.intent, shadowOf(changeModel).getResultCode(), null);
        // The labels now show the region and mode picked on the other screen.
        assertEquals("Seoul", lineName.getText().toString());
        assertEquals(activity.getString(R.string.vpnui_model_safe), model.getText().toString());
    }

    /**
     * Clicks the first visible row whose title matches; fails if no row has this title.
     */
    static void clickRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.change_model_item_title);
            if (title.contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Exactly the row with this title shows the check mark. */
    static void assertSelectedRow(RecyclerView list, String title) {
        // Checks every visible row: only the row titled title may show a check mark, and the
        // failure message names the row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CharSequence rowTitle = ((TextView) row.findViewById(R.id.change_model_item_title)).getText();
            ImageView check = (ImageView) row.findViewById(R.id.change_model_item_select);
            // Rows not chosen show a null bitmap.
            boolean checked = ((BitmapDrawable) check.getDrawable()).getBitmap() != null;
            // The failure message is the row's title, so a wrong mark names its row.
            assertEquals(rowTitle.toString(), title.contentEquals(rowTitle), checked);
        }
    }
}
