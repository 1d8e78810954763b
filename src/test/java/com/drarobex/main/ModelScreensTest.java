/*
 * Tests four settings screens on their own, without MainActivity. The change-model screen stores
 * app mode as select_model 3 and opens the app-mode screen. The app-mode screen keeps the chosen
 * launcher apps as a comma-separated speed_apps string in list order. The icon-mask screen enables
 * exactly one launcher entry and can recover the default. The node-preference screen stores
 * node_setting and marks one row. setUp clears the static vpnService and the NodeManager
 * singleton, so settings are read fresh in each test.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexAppModeActivity;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.NodePreferenceSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppHelper;
import unnamed.NodeManager;
import unnamed.PreferenceStore;

/** Change model, app mode, icon mask and node preference. */
@RunWith(RobolectricTestRunner.class)
public class ModelScreensTest {

    @Before
    public void setUp() {
        AppHelper.vpnService = null;
        NodeManager.instance = null;
        NodeManager.regions = new ConcurrentHashMap<>();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeModelStoresModeAndOpensAppMode() {
        // Starts from mode 1 so the switch to 3 below is a real change.
        NodeManager.getInstance().setSelectModel(1);
        DrarobexChangeModelActivity changeModel =
                Robolectric.buildActivity(DrarobexChangeModelActivity.class).setup().get();
        View arrow = changeModel.findViewById(R.id.app_model_down);
        // The arrow to the app-mode screen stays hidden until app mode is chosen.
        assertEquals(View.INVISIBLE, arrow.getVisibility());
        changeModel.findViewById(R.id.change_model_app_mode).performClick();
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(3, PreferenceStore.getInstance().getInt("select_model", 1));

        // A new NodeManager that loads its settings reads 3 back, so the mode was stored and not
        // only kept in memory.
        NodeManager restarted = new NodeManager();
        restarted.loadSettings();
        assertEquals(3, restarted.getSelectModel());

        // The arrow opens the app-mode screen.
        arrow.performClick();
        Intent next = shadowOf(changeModel).getNextStartedActivity();
        assertEquals(DrarobexAppModeActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Registers a fake launcher activity, packageName plus ".Main", so a MAIN/LAUNCHER query
     * returns this app with the given label.
     */
    private static void addLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /** Opens the app mode screen and waits for its background list load. */
    private static DrarobexAppModeActivity openAppMode() throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, until either grid has a child. The
        // sleep gives the background load real time, and the idle runs the result it posts.
        DrarobexAppModeActivity activity = Robolectric.buildActivity(DrarobexAppModeActivity.class).setup().get();
        for (int i = 0; i < 200 && activity.noSpeedUpList.getChildCount() + activity.speedUpList.getChildCount() == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        return activity;
    }

    /** The app cell at this index of a grid (five cells a row). */
    private static View cell(ViewGroup grid, int index) {
        // Grids hold one child per row of five cells, so index 7 is row 1, column 2.
        return ((ViewGroup) grid.getChildAt(index / 5)).getChildAt(index % 5);
    }

    @Test
    public void appModeListIsStoredAsSpeedApps() throws Exception {
        addLauncherApp("com.example.mail", "Mail");
        addLauncherApp("com.example.maps", "Maps");
        DrarobexAppModeActivity activity = openAppMode();
        // Both fake apps start in the not-speeded list.
        assertEquals(2, activity.noSpeedApps.size());
        // noAppView shows while the speed list is empty.
        assertEquals(View.VISIBLE, activity.noAppView.getVisibility());

        // Added apps go to the end of the list, which is the stored order.
        cell(activity.noSpeedUpList, 1).performClick();
        cell(activity.noSpeedUpList, 0).performClick();
        // Maps was added first, so it comes first in the stored string.
        assertEquals("com.example.maps,com.example.mail", PreferenceStore.getInstance().getString("speed_apps", null));
        assertEquals(View.GONE, activity.noAppView.getVisibility());

        // Cell 0 of the speed list is maps; removing it leaves only mail stored.
        cell(activity.speedUpList, 0).performClick();
        assertEquals("com.example.mail", PreferenceStore.getInstance().getString("speed_apps", null));

        // A new screen reads the stored list back.
        DrarobexAppModeActivity again = openAppMode();
        // The saved list splits the apps again: mail speeded, maps not.
        assertEquals(1, again.speedApps.size());
        assertEquals(1, again.noSpeedApps.size());
        // Each cell's tag holds its app info, so the package name shows which app the cell is.
        assertEquals("com.example.mail", ((unnamed.LauncherAppInfo) cell(again.speedUpList, 0).getTag()).packageName);

        cell(again.speedUpList, 0).performClick();
        // Removing the last app stores an empty string rather than removing the key, and noAppView
        // shows again.
        assertEquals("", PreferenceStore.getInstance().getString("speed_apps", null));
        assertEquals(View.VISIBLE, again.noAppView.getVisibility());
    }

    /**
     * The index of each entry matches the icon cell id: 0 is WelcomeActivity itself, 1 to 8 are
     * the other launcher entries.
     */
    private static final String[] ALIASES = {"com.drarobex.main.activity.WelcomeActivity", "com.drarobex.main.file",
            "com.drarobex.main.safe", "com.drarobex.main.email", "com.drarobex.main.favorites", "com.drarobex.main.read",
            "com.drarobex.main.banner", "com.drarobex.main.oder", "com.drarobex.main.map"};

    /** Only the entry at index enabled is on; the WelcomeActivity entry is on by default. */
    private static void assertOnlyEnabled(int enabled) {
        // Fails if any entry other than the one at enabled is on. For WelcomeActivity, the default
        // state counts as on; for the other entries only an explicit enable does.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (int i = 0; i < ALIASES.length; i++) {
            int state = pm.getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), ALIASES[i]));
            boolean on = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || (i == 0 && state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            assertEquals(ALIASES[i], i == enabled, on);
        }
    }

    /** The icon cell with this id (three a row). */
    private static View iconCell(DrarobexIconMaskActivity activity, int id) {
        // Icon cells sit three per row, so id 8 is row 2, column 2.
        return ((ViewGroup) activity.gridContainer.getChildAt(id / 3)).getChildAt(id % 3);
    }

    @Test
    public void iconMaskEnablesExactlyOneAliasAndRecovers() {
        DrarobexIconMaskActivity activity = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        // Nine icons laid out as three rows.
        assertEquals(3, activity.gridContainer.getChildCount());
        // With the default entry active there is nothing to recover.
        assertTrue(!activity.recoveryButton.isClickable());

        iconCell(activity, 3).performClick();
        // The chosen cell id is stored as selected_icon.
        assertEquals(3, PreferenceStore.getInstance().getInt("selected_icon", 0));
        assertOnlyEnabled(3);
        // Picking another icon turns the previous entry off, so only one is ever on.
        iconCell(activity, 8).performClick();
        assertOnlyEnabled(8);

        // A screen opened while another entry is active offers recovery.
        DrarobexIconMaskActivity again = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        assertTrue(again.recoveryButton.isClickable());
        again.recoveryButton.performClick();
        // Recovery stores 0 and enables only the default entry.
        assertEquals(0, PreferenceStore.getInstance().getInt("selected_icon", -1));
        assertOnlyEnabled(0);
    }

    /** Whether the icon cell with this id shows the check mark. */
    private static boolean checked(DrarobexIconMaskActivity activity, int id) {
        // The check mark counts as shown when its image has a drawable.
        return ((android.widget.ImageView) iconCell(activity, id).findViewById(R.id.icon_mask_grid_item_check)).getDrawable() != null;
    }

    @Test
    public void iconMaskRecoveryKeepsOneEntryAndMovesTheCheckMark() {
        // Puts the app on entry 3 first, so the next screen opens on a non-default entry.
        iconCell(Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get(), 3).performClick();
        // Opened on a disguise, the default cell tapped, then recovery: the default entry stays on.
        DrarobexIconMaskActivity activity = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        // Taps the default cell before recovering; the default entry must still end up on.
        iconCell(activity, 0).performClick();
        activity.recoveryButton.performClick();
        assertOnlyEnabled(0);

        // Recovery, then another cell on the same screen: only that cell's entry and mark are on.
        iconCell(activity, 5).performClick();
        // A new screen after picking cell 5 sees a non-default entry, so recovery is offered.
        DrarobexIconMaskActivity again = Robolectric.buildActivity(DrarobexIconMaskActivity.class).setup().get();
        again.recoveryButton.performClick();
        // Recovery moves the mark to cell 0 and clears it from cell 5.
        assertTrue(checked(again, 0) && !checked(again, 5));
        iconCell(again, 7).performClick();
        assertOnlyEnabled(7);
        // Checks all nine cells, so no stale mark is left from an earlier pick.
        for (int id = 0; id < 9; id++) {
            assertEquals(String.valueOf(id), id == 7, checked(again, id));
        }
    }

    /**
     * Each pick is stored as node_setting and read back by a new NodeManager, and only its row's
     * mark is visible.
     */
    @Test
    public void nodePreferenceIsStoredAndMarked() {
        NodePreferenceSettingActivity activity =
                Robolectric.buildActivity(NodePreferenceSettingActivity.class).setup().get();
        int[] marks = {R.id.line_selected_1, R.id.line_selected_2, R.id.line_selected_3};
        int[] rows = {R.id.fastest_node, R.id.last_line, R.id.last_region};
        // Rows are clicked in the order 2, 1, 0, so each pick differs from the one before and a
        // mark that did not move would fail.
        for (int pick : new int[]{2, 1, 0}) {
            activity.findViewById(rows[pick]).performClick();
            assertEquals(pick, PreferenceStore.getInstance().getInt("node_setting", -1));
            assertEquals(pick, new NodeManager().getNodeSetting());
            for (int i = 0; i < marks.length; i++) {
                assertEquals(i == pick ? View.VISIBLE : View.GONE, activity.findViewById(marks[i]).getVisibility());
            }
        }
        // The hint text under the rows must not be empty.
        assertNotEquals("", ((android.widget.TextView) activity.findViewById(R.id.line_hit)).getText().toString());
    }
}
