/*
 * Drives the account screens and UserSession against the test API server under Robolectric,
 * checking toasts, whether screens finish, and what the shared session holds. Each test starts
 * logged out with the toast record cleared. waitFor advances real time and main-looper time
 * together, so both network threads and the callbacks they post to the main thread make progress.
 * call turns a session request into a success flag, and type fills a field by id. Two tests point
 * the "api.base" system property at another server and restore it in a finally block.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexServiceTermsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import unnamed.HttpHelper;
import unnamed.RequestCallback;
import unnamed.UserSession;

/** Login, register, forgot password, change password and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * This is the process-wide singleton, so its state carries over between tests unless setUp
     * resets it.
     */
    private final UserSession session = UserSession.getInstance();

    @Before
    public void setUp() {
        // The servers are started before the logout below, which posts to the API when an earlier
        // test left a session behind.
        TestServers.start();
        // Clears any session an earlier test left in the shared singleton.
        session.logout();
        // Lets toast() see only the toasts this test produces.
        ShadowToast.reset();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms sleep plus 20 ms of main-looper time, about four seconds in
        // all. It returns quietly on timeout and leaves the following assertion to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String newAccount() {
        // Derives a fresh name from the clock: a nanoTime of 1234567890 leaves 669261 after %
        // 899999, which gives "acc769261".
        return "acc" + (100000 + System.nanoTime() % 899999);
    }

    /** Waits for a toast and returns its text. */
    private static String toast() throws InterruptedException {
        // If no toast appears within the wait, the text returned is null.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private boolean call(java.util.function.Consumer<RequestCallback> request) throws InterruptedException {
        // Slot 0 records that either callback ran, slot 1 that it was onSuccess; an array lets the
        // anonymous callback write to it.
        boolean[] result = new boolean[2];
        request.accept(new RequestCallback() {
            @Override
            public void onSuccess() {
                result[0] = result[1] = true;
            }

            @Override
            public void onFailure(int code, String message) {
                result[0] = true;
            }
        });
        waitFor(() -> result[0]);
        // False covers both a failure reply and a timeout.
        return result[1];
    }

    /**
     * setText fires the screen's text watchers as typing would, which is what the button-state
     * assertions depend on.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLogInOnTheLoginScreen() throws Exception {
        String name = newAccount();
        DrarobexLoginActivity register = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        // Register mode is chosen before the fields are filled, because switching modes clears
        // them.
        register.findViewById(R.id.login_activity_register_model_group).performClick();
        type(register, R.id.login_activity_username, name);
        type(register, R.id.login_activity_password, "pass1234");
        type(register, R.id.login_activity_password_tips, "my cat");
        register.findViewById(R.id.login_activity_login).performClick();
        assertEquals(register.getString(R.string.register_activity_login_success), toast());
        // A successful register finishes the login screen.
        assertTrue(register.isFinishing());
        assertTrue(session.isLoggedIn());
        assertEquals(name, session.getAccount());
        // Kept so the later login can be shown to return the same account.
        int userId = session.getUserId();

        session.logout();
        // Reset so the second toast() cannot return the register toast.
        ShadowToast.reset();
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(login, R.id.login_activity_username, name);
        type(login, R.id.login_activity_password, "pass1234");
        login.findViewById(R.id.login_activity_login).performClick();
        assertEquals(login.getString(R.string.login_activity_login_success), toast());
        assertTrue(login.isFinishing());
        assertEquals(userId, session.getUserId());
    }

    @Test
    public void changePasswordOnItsScreen() throws Exception {
        String name = newAccount();
        // Registering through the session directly means the change screen opens logged in.
        assertTrue(call(cb -> session.register(name, "first123", "", cb)));
        DrarobexChangePasswordActivity activity = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        type(activity, R.id.change_password_activity_password, "first123");
        type(activity, R.id.change_password_activity_new_password, "second12");
        type(activity, R.id.change_password_activity_new_password_ext, "second12");
        activity.findViewById(R.id.change_password_activity_change).performClick();
        assertEquals(activity.getString(R.string.change_password_activity_success), toast());
        assertTrue(activity.isFinishing());

        // After the change, the old password is refused and only the new one logs in.
        assertFalse(call(cb -> session.login(name, "first123", cb)));
        assertTrue(call(cb -> session.login(name, "second12", cb)));
    }

    @Test
    public void doneKeyOnChangePasswordKeepsTheButtonsRules() throws Exception {
        String name = newAccount();
        assertTrue(call(cb -> session.register(name, "first123", "", cb)));
        DrarobexChangePasswordActivity activity = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        type(activity, R.id.change_password_activity_password, "first123");
        type(activity, R.id.change_password_activity_new_password, "second12");
        EditText confirm = activity.findViewById(R.id.change_password_activity_new_password_ext);
        confirm.setText("second13");
        // Done is pressed while the confirmation still differs from the new password.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits until the dispatcher of HttpHelper's client has no running calls, then drains the
        // main looper, so any toast a wrong submit would cause has had time to appear.
        waitFor(() -> HttpHelper.createClient(null).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // The old password still works, which proves nothing was submitted.
        assertTrue(call(cb -> session.login(name, "first123", cb)));

        // With the entries matching, Done submits as the button does.
        confirm.setText("second12");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.change_password_activity_success), toast());
    }

    @Test
    public void forgotPasswordAndAccountSafetyShowTheHint() throws Exception {
        String name = newAccount();
        assertTrue(call(cb -> session.register(name, "pass1234", "blue door", cb)));
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        login.findViewById(R.id.login_activity_forget_password).performClick();
        // Opens the forgot screen with the exact intent the login screen started.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        DrarobexForgetPasswordActivity activity = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, forgot).setup().get();
        EditText account = activity.findViewById(R.id.forget_password_account);
        // Reached from the login screen, the account field can be edited.
        assertTrue(account.isEnabled());
        type(activity, R.id.forget_password_account, name);
        activity.findViewById(R.id.forget_password_button).performClick();
        TextView tips = activity.findViewById(R.id.forget_password_tips);
        // Waits until the hint reply fills the text.
        waitFor(() -> tips.getText().length() > 0);
        assertEquals(activity.getString(R.string.account_password_tips_result, "blue door"), tips.getText().toString());

        // Account safety: the logged-in account, fixed, and its hint asked for at once.
        Intent safe = new Intent().putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SAFE, true);
        // Relies on the session from the register call above still being logged in, since it
        // supplies the account.
        DrarobexForgetPasswordActivity safety = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class, safe).setup().get();
        TextView safeTips = safety.findViewById(R.id.forget_password_tips);
        waitFor(() -> safeTips.getText().length() > 0);
        assertEquals(name, ((EditText) safety.findViewById(R.id.forget_password_account)).getText().toString());
        assertFalse(safety.findViewById(R.id.forget_password_account).isEnabled());
        // Only containment is checked here, not the exact formatted text.
        assertTrue(safeTips.getText().toString().contains("blue door"));
    }

    @Test
    public void aboutLinksOpenPrivacyPolicyOrTerms() {
        DrarobexAboutActivity about = Robolectric.buildActivity(DrarobexAboutActivity.class).setup().get();
        about.findViewById(R.id.about_privacy_policy).performClick();
        // Builds the terms screen from the intent the about link started, so the extras it carries
        // decide which text appears.
        DrarobexServiceTermsActivity privacy = Robolectric.buildActivity(DrarobexServiceTermsActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(privacy.getString(R.string.account_privacy_text),
                ((TextView) privacy.findViewById(R.id.service_terms_text)).getText().toString());
        about.findViewById(R.id.about_terms_of_service).performClick();
        DrarobexServiceTermsActivity terms = Robolectric.buildActivity(DrarobexServiceTermsActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(terms.getString(R.string.account_terms_text),
                ((TextView) terms.findViewById(R.id.service_terms_text)).getText().toString());
    }

    @Test
    public void buttonsStayOffUntilTheFieldsPassTheirRules() {
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.login_activity_login);
        assertFalse(button.isEnabled());
        // A two-letter name keeps the button off even with a valid password, while "abcdef1" turns
        // it on.
        type(login, R.id.login_activity_username, "ab");
        type(login, R.id.login_activity_password, "pass1234");
        assertFalse(button.isEnabled());
        type(login, R.id.login_activity_username, "abcdef1");
        assertTrue(button.isEnabled());
        type(login, R.id.login_activity_password, "");
        assertFalse(button.isEnabled());
        // Register mode clears the fields; a hint of 20 or more characters blocks the button.
        login.findViewById(R.id.login_activity_register_model_group).performClick();
        // The fields were cleared by the mode switch, so the button is off again.
        assertFalse(button.isEnabled());
        // The hint is typed first, so the valid name and password that follow cannot enable the
        // button.
        type(login, R.id.login_activity_password_tips, "a hint far too long for it");
        type(login, R.id.login_activity_username, "abcdef1");
        type(login, R.id.login_activity_password, "pass1234");
        assertFalse(button.isEnabled());

        DrarobexChangePasswordActivity change = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        Button changeButton = change.findViewById(R.id.change_password_activity_change);
        type(change, R.id.change_password_activity_password, "first123");
        type(change, R.id.change_password_activity_new_password, "second12");
        type(change, R.id.change_password_activity_new_password_ext, "second13");
        // A confirmation that differs from the new password keeps the change button off.
        assertFalse(changeButton.isEnabled());
        type(change, R.id.change_password_activity_new_password_ext, "second12");
        assertTrue(changeButton.isEnabled());

        DrarobexForgetPasswordActivity forgot = Robolectric.buildActivity(DrarobexForgetPasswordActivity.class).setup().get();
        // With an empty account the hint button is off.
        assertFalse(forgot.findViewById(R.id.forget_password_button).isEnabled());
        type(forgot, R.id.forget_password_account, "abcdef1");
        assertTrue(forgot.findViewById(R.id.forget_password_button).isEnabled());
    }

    @Test
    public void serverErrorsAndNetworkFailuresShowAsToasts() throws Exception {
        String name = newAccount();
        // Registering first gives the change screen a logged-in session to reject the wrong old
        // password against.
        assertTrue(call(cb -> session.register(name, "pass1234", "", cb)));
        DrarobexChangePasswordActivity change = Robolectric.buildActivity(DrarobexChangePasswordActivity.class).setup().get();
        type(change, R.id.change_password_activity_password, "wrong123");
        type(change, R.id.change_password_activity_new_password, "second12");
        type(change, R.id.change_password_activity_new_password_ext, "second12");
        change.findViewById(R.id.change_password_activity_change).performClick();
        // The server's message is shown as the toast text.
        assertEquals("The old password is wrong", toast());
        assertFalse(change.isFinishing());

        session.logout();
        ShadowToast.reset();
        DrarobexLoginActivity login = Robolectric.buildActivity(DrarobexLoginActivity.class).setup().get();
        type(login, R.id.login_activity_username, name);
        type(login, R.id.login_activity_password, "wrong123");
        login.findViewById(R.id.login_activity_login).performClick();
        assertEquals("Wrong account or password", toast());
        assertFalse(login.isFinishing());
        // A failed login leaves the session logged out.
        assertFalse(session.isLoggedIn());

        // No server at the base: the request fails and says so.
        String base = System.getProperty("api.base");
        // A server is started only to learn a free base URL and then stopped, so requests sent
        // there cannot connect.
        ApiServer gone = new ApiServer().start();
        System.setProperty("api.base", gone.getBaseUrl());
        gone.stop();
        try {
            ShadowToast.reset();
            login.findViewById(R.id.login_activity_login).performClick();
            // The login screen still holds the earlier name and password, so the click resubmits
            // them.
            assertEquals(login.getString(R.string.web_fragment_network_error), toast());
        } finally {
            // Restored in finally so later tests reach the normal server even if the assertion
            // fails.
            System.setProperty("api.base", base);
        }
    }

    @Test
    public void sessionTheServerNoLongerKnowsEndsOnTheNextCheck() throws Exception {
        String base = System.getProperty("api.base");
        // The account is registered on a separate server. verifySession then asks the default
        // server, which never saw this session, and the test expects that failure to clear it.
        ApiServer other = new ApiServer().start();
        try {
            System.setProperty("api.base", other.getBaseUrl());
            assertTrue(call(cb -> session.register(newAccount(), "pass1234", "", cb)));
        } finally {
            System.setProperty("api.base", base);
            // Stopped only after the base has been restored.
            other.stop();
        }
        assertTrue(session.hasUid());
        session.verifySession();
        // Clearing happens in the reply callback, so the test must wait for it.
        waitFor(() -> !session.hasUid());
        assertFalse(session.isLoggedIn());
    }
}
