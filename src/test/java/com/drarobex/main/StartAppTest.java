/*
 * Walks from the welcome screen to MainActivity with the TestServers servers running, then visits
 * each of the three tabs and prints the visible text on every screen to standard output. collect
 * walks the view tree depth first, skips any view that is not VISIBLE together with its whole
 * subtree, and writes one line per non-blank TextView. print puts a title line above those lines
 * and prints them as one block.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.abglvcha.main.R;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: launches the app as a user would, WelcomeActivity through to
 * MainActivity and its three tabs, against the stand-in servers, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void welcomeOpensMainWithThreeTabs() throws Exception {
        TestServers.start();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print("WelcomeActivity", welcome.getWindow().getDecorView());
        assertTrue(((TextView) welcome.findViewById(R.id.welcome_bottom)).getText().length() > 0);
        // The welcome screen starts MainActivity and finishes itself; the intent it started is
        // handed to buildActivity so MainActivity is created with the same extras.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the fragments' first requests to the stand-in server come back.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Three pages, in the order circle, main, my, with the middle page shown first.
        assertEquals(3, main.viewPager.getAdapter().getCount());
        assertEquals(1, main.viewPager.getCurrentItem());
        String[] names = {"circle", "main", "my"};
        for (int i = 0; i < 3; i++) {
            // Passing false turns off the page animation, so one idle is enough for the page to be
            // current.
            main.viewPager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View page = ((Fragment) main.fragments.get(i)).getView();
            assertTrue(names[i] + " tab has a view", page != null);
            print("MainActivity, " + names[i] + " tab", page);
        }
        // Printing from the button group's parent also takes in the views around the group.
        print("MainActivity, tab bar", (View) main.findViewById(R.id.main_button_group).getParent());
    }

    private static void print(String title, View root) {
        StringBuilder out = new StringBuilder("=== " + title + " ===\n");
        collect(root, out);
        System.out.println(out);
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is dropped along with its children, even when some of those children are
        // VISIBLE themselves.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Text is trimmed and its newlines turned into spaces, so each view prints one line,
            // e.g. " Hi\nthere " on a TextView prints as "  [TextView] Hi there".
            if (text != null && text.toString().trim().length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                        .append(text.toString().trim().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
