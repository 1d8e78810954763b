/*
 * Drives the main screen under Robolectric to check the back key, tab highlighting, event
 * delivery, message handling after destroy, and app-wide exit. setUp clears the static AppHelper
 * flags and builds a fresh MainActivity, because those flags outlive a single test. Work posted to
 * the main looper runs only when a test idles it, and the event test relies on that. Timed
 * behaviour such as the exit window and the delayed process kill is reached by advancing the
 * looper clock with idleFor.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.WelcomeActivity;
import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.AppHelper;

/** The main screen's back key, tabs, events and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can drive the screen's lifecycle (pause, stop, destroy) after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Called before the activity is built, so whatever the screen starts during setup finds
        // TestServers already running.
        TestServers.start();
        // Both flags are static: a leftover exit request makes launched screens finish at once
        // (see the last test), and a leftover unread flag would show the red dot from the start.
        AppHelper.exitRequested = false;
        AppHelper.setUnreadMessage(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work the screen posted while being created, so assertions see its settled state.
        idle();
    }

    @After
    public void tearDown() {
        // exitApp in the exit test leaves this set; clearing it keeps later tests' screens from
        // finishing as soon as they are created.
        AppHelper.exitRequested = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first back press only shows the app_exist toast, a press after 1100 ms counts as a first
     * press again, and a second press inside the window finishes the screen and kills the process
     * after a short delay.
     */
    @Test
    public void backTwiceWithinASecondExits() {
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The count starts over after a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Clears the earlier toast so the next assertion proves this press showed a new one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.app_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Second press within the one-second window, so this one finishes the screen instead of
        // toasting.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroyed within the 100 ms, the screen still leaves the kill to run.
        controller.pause().stop().destroy();
        // 150 ms is past the 100 ms kill delay; ShadowProcess records the kill instead of ending
        // the test process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Back on a tab other than the main one only switches pages: pages are 0 loop, 1 main, 2 my.
     */
    @Test
    public void backFromAnotherTabReturnsToMainTab() {
        activity.findViewById(R.id.my_button_group).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertFalse(activity.isFinishing());
        // No toast means this press did not count toward the two-press exit.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void tabClicksAndSwipesHighlightOneTab() {
        // The main tab (page 1) is highlighted right after setup.
        assertHighlighted(1);
        activity.findViewById(R.id.loop_button_group).performClick();
        idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertHighlighted(0);
        activity.findViewById(R.id.my_button_group).performClick();
        idle();
        assertHighlighted(2);

        // A swipe to the right goes back one page.
        int width = activity.viewPager.getWidth();
        // A zero width would make the fake drag move nothing, so the swipe below would prove
        // nothing.
        assertTrue(width > 0);
        activity.viewPager.beginFakeDrag();
        // Dragging right by 0.6 of the width, past half a page, lets the pager settle on the
        // previous page, 2 to 1.
        activity.viewPager.fakeDragBy(width * 0.6f);
        activity.viewPager.endFakeDrag();
        // Gives the settle scroll time to finish and the page-change callback time to recolour the
        // labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertHighlighted(1);
    }

    /**
     * Checks all three tab labels in page order: only the label at index tab may have the
     * main_high colour, the rest drarobex_grep; the failure message names the tab index.
     */
    private void assertHighlighted(int tab) {
        int high = AppHelper.getColor(R.color.main_high);
        int grey = AppHelper.getColor(R.color.drarobex_grep);
        int[] texts = {R.id.loop_button_text, R.id.main_button_text, R.id.my_button_text};
        for (int i = 0; i < texts.length; i++) {
            int color = ((android.widget.TextView) activity.findViewById(texts[i])).getCurrentTextColor();
            assertEquals("tab " + i, i == tab ? high : grey, color);
        }
    }

    @Test
    public void eventReachesCurrentActivity() {
        // Hidden at first because setUp cleared the unread flag.
        View redDot = activity.findViewById(R.id.my_button_red);
        assertEquals(View.GONE, redDot.getVisibility());
        AppHelper.setUnreadMessage(true);
        AppHelper.notifyEvent(BaseActivity.EVENT_STATUS_CHANGED);
        // notifyEvent hands the event over by posting, so nothing changes until the looper runs.
        assertEquals(View.GONE, redDot.getVisibility());
        idle();
        assertEquals(View.VISIBLE, redDot.getVisibility());
    }

    @Test
    public void destroyedScreenNoLongerTakesNewMessages() {
        // The screen is destroyed before the message arrives; the red dot staying hidden shows the
        // destroyed screen no longer reacts to new messages.
        controller.pause().stop().destroy();
        MQMessageManager.getInstance(activity).putMQMessage(new MQMessage("msg-late", "Late reply"));
        idle();
        assertEquals(View.GONE, activity.myRedDot.getVisibility());
        // Clears the unread flag in case storing the message set it.
        AppHelper.setUnreadMessage(false);
    }

    @Test
    public void exitAppClosesScreensAndLaterLaunches() {
        // A second screen is open so exitApp has another screen to close.
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        activity.finish();
        AppHelper.exitApp();
        // exitApp finishes screens that are still open, not only the current one.
        assertTrue(about.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // After an exit request a new launch finishes at once and starts no next screen.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
