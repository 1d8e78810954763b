/*
 * Checks that a customer-service message arriving while MainActivity runs sets the unread flag,
 * shows both the red dot and the my tab's badge, and toasts the reply, while a broadcast the
 * activity ignores changes nothing. After each step the main looper is idled, so work queued on it
 * has run before the asserts read the views.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abglvcha.main.R;
import com.drarobex.main.activity.MainActivity;
import com.meiqia.core.MQMessageManager;
import com.meiqia.core.bean.MQMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppHelper;

/** A new customer-service message shows the red dot, the my tab's badge and a toast. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageBroadcastTest {

    @Test
    public void newMessageSetsTheRedDotAndToastsTheReply() {
        TestServers.start();
        // Starts with the unread flag cleared so both views begin hidden; it is cleared again at
        // the end because AppHelper keeps the flag after this test ends.
        AppHelper.setUnreadMessage(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View badge = activity.findViewById(R.id.my_fragment_service_red);
        assertEquals(View.GONE, activity.myRedDot.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());

        // An action MainActivity listens for but does not act on changes nothing.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("agent_inputting_action"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.myRedDot.getVisibility());

        // The message goes into the message manager rather than straight to the activity, so the
        // test covers the whole route from the message store to the dot, the badge and the toast.
        MQMessageManager.getInstance(activity).putMQMessage(new MQMessage("msg-1", "We will call you back"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppHelper.hasUnreadMessage());
        assertEquals(View.VISIBLE, activity.myRedDot.getVisibility());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The toast is the message text with the "Customer service: " prefix in front of it.
        assertEquals("Customer service: We will call you back", ShadowToast.getTextOfLatestToast());
        AppHelper.setUnreadMessage(false);
    }
}
