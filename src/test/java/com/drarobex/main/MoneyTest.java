/*
 * Drives the invite, promotion, withdrawal form, withdrawal history and withdrawal detail screens
 * under Robolectric against the servers that TestServers starts, mixing taps on the UI with direct
 * form POSTs. Each test first builds server-side state through the shared UserSession singleton
 * and the api helper: it registers the app's user, adds friends who enter that user's invite ID,
 * and ends or renews the session. It then opens a screen and checks what it shows, copies, toasts
 * or starts. Network work is awaited with waitFor, which alternates real sleeps with idling the
 * main looper so that replies posted back to the UI thread are delivered.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abglvcha.main.R;
import com.drarobex.main.activity.DrarobexGetIncomeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.activity.DrarobexWithdrawHistoryActivity;
import com.drarobex.main.dataPickup.widget.DateScrollerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import unnamed.HeaderUtils;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.UserSession;

/** Invite, promotion, get income, withdraw history and withdraw detail. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /**
     * One session is shared by every test in the class and by the screens under test, so logging
     * in here is what the activities see as the current user.
     */
    private final UserSession session = UserSession.getInstance();

    @Before
    public void setUp() {
        // The servers are started before every test. Toasts are cleared so that toast() only sees
        // toasts raised by the current test.
        TestServers.start();
        ShadowToast.reset();
    }

    /**
     * Polls up to 200 times. Each round sleeps 20 ms of real time so network threads can finish,
     * then advances the main looper 20 ms so their posted callbacks run, giving about four seconds
     * in all. The condition is checked again after the loop, so it still passes if it turned true
     * in the last round, and otherwise fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Waits until any toast exists, then returns the newest toast's text. Callers reset
     * ShadowToast first when an earlier toast could match.
     */
    private static String toast() throws InterruptedException {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Account names get a number from System.nanoTime so that separate runs rarely collide. For
     * example, a nanoTime of 1000000 gives 1000000 % 899999 = 100001, plus 100000, which yields
     * "mny200001".
     */
    private static String newAccount() {
        return "mny" + (100000 + System.nanoTime() % 899999);
    }

    /** A form POST straight to the stand-in API; the reply's body, or its error message as an exception. */
    private static JSONObject api(String path, Map<String, String> form) throws Exception {
        // Builds the body in the map's order. Keys go in as they are, values are URL-encoded as
        // UTF-8, and '&' goes before every pair but the first, so form("a", "1", "b", "x y")
        // becomes "a=1&b=x+y".
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(HeaderUtils.url(path)).openConnection();
        // Asking for output makes HttpURLConnection send the request as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The reply is a JSON envelope whose "code" must be 1. For any other code, its "body" is
        // thrown as the error text.
        JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (reply.getInt("code") != 1) {
            throw new IllegalStateException(reply.getString("body"));
        }
        Object body = reply.get("body");
        // A body that is not an object, such as a plain string, is wrapped as {"text": body}, so
        // callers always get a JSONObject back.
        return body instanceof JSONObject ? (JSONObject) body : new JSONObject().put("text", body);
    }

    /**
     * Reads the arguments as key, value pairs into an insertion-ordered map, so form("uid", u,
     * "token", t) posts uid before token. A repeated key keeps its last value.
     */
    private static Map<String, String> form(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Registers a user directly through the API and leaves the app's UserSession untouched. The
     * reply body carries that user's uid, token and invite_code, which later calls read.
     */
    private static JSONObject registerElsewhere() throws Exception {
        return api("/api/user/register", form("account", newAccount(), "password", "pass1234"));
    }

    /** Registers the app's user, then friends who enter the user's invite ID: 5.00 of income each. */
    private void loggedInWithFriends(int friends) throws Exception {
        // The app's own user registers through the session, passing an empty third argument. Each
        // friend then posts the session's invite code, so 12 friends give the 60.0 of income and
        // the 12 registrations that the promotion test expects.
        succeeds(cb -> session.register(newAccount(), "pass1234", "", cb));
        for (int i = 0; i < friends; i++) {
            JSONObject friend = registerElsewhere();
            api("/api/invite/code", form("uid", friend.getString("uid"), "token", friend.getString("token"),
                    "invite", String.valueOf(session.getInviteCode())));
        }
    }

    /** Ends the app's session on the server, so its next request is refused with "Please log in again". */
    private void endSessionOnServer() throws Exception {
        // Only the server drops the token. The session keeps it locally, so the screens' next
        // requests go out with it and are refused.
        api("/api/user/logout", form("uid", session.getUid(), "token", session.getToken()));
    }

    private void logInAgain() throws Exception {
        // Logs back into the same account with the shared test password, which gives the session a
        // token the server accepts again.
        succeeds(cb -> session.login(session.getAccount(), "pass1234", cb));
    }

    /** Sends a session request and waits for its success. */
    private static void succeeds(Consumer<RequestCallback> request) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read. onFailure does nothing, so a refused request shows up as waitFor's "timed out".
        boolean[] done = new boolean[1];
        request.accept(new RequestCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Reads the text of the first item of the primary clip, which the screens' copy buttons set.
     */
    private static String clipboard(Activity activity) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lays the list out 300 px high, as a small screen would, and flings it to the end. */
    private static void scrollToEnd(RecyclerView list) {
        // The 100000 px scroll is far more than any page here holds, so after the fixed layout the
        // list stops at its last row.
        layOut(list);
        list.scrollBy(0, 100000);
    }

    /**
     * Measures with exact specs and lays the list out at 480 by 300, so rows are bound for that
     * area. It is also called after scrollToPosition so a row's view holder can be fetched.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
    }

    /**
     * A second, separately registered user acts as the inviter, which gives the app's user a valid
     * code to enter other than its own. Before that, the test checks the copy button, both buttons
     * of the share dialog, and the QR save: one non-empty .jpg in the app's "sharedata" folder
     * plus one image insert into MediaStore.
     */
    @Test
    public void inviteScreenCopiesSharesSavesTheQrImageAndTakesAnInviterCode() throws Exception {
        String inviterCode = String.valueOf(registerElsewhere().getInt("invite_code"));
        loggedInWithFriends(0);
        String myCode = String.valueOf(session.getInviteCode());
        DrarobexInviteFriendActivity activity = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        assertTrue(text(activity, R.id.invite_friends_id).contains(myCode));
        // The tips text arrives over the network, so the test waits for the expected opening
        // sentence before clicking anything.
        waitFor(() -> text(activity, R.id.invite_friends_activity_tips).startsWith("Share your invite ID."));

        activity.findViewById(R.id.invite_friends_copy).performClick();
        assertEquals(myCode, clipboard(activity));

        // Share dialog: cancel copies the share text, the positive button offers it to other apps.
        activity.findViewById(R.id.invite_friends_share_by_link).performClick();
        // The newest dialog is the share dialog just opened. Its cancel button both copies the
        // share text and closes the dialog.
        MessageDialog share = (MessageDialog) ShadowDialog.getLatestDialog();
        share.cancelButton.performClick();
        assertEquals(session.getShareText(), clipboard(activity));
        assertFalse(share.isShowing());
        // The dialog is opened again because cancel closed it. Its positive button starts an
        // ACTION_SEND intent whose EXTRA_TEXT is the same share text.
        activity.findViewById(R.id.invite_friends_share_by_link).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(session.getShareText(), sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.invite_friends_share_by_qr).performClick();
        // Idling runs the QR save posted to the main looper before the folder is listed.
        shadowOf(Looper.getMainLooper()).idle();
        File[] saved = new File(activity.getExternalFilesDir(null), "sharedata").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());

        // Earlier toasts are cleared so that toast() waits for the reply to this submission.
        ShadowToast.reset();
        type(activity, R.id.invite_code_edit, inviterCode);
        activity.findViewById(R.id.invite_code_button).performClick();
        assertEquals(activity.getString(R.string.invite_code_success), toast());
        // After a success the field is disabled and hasInvite reports false. The next test shows
        // both stay true after a refusal.
        assertFalse(activity.findViewById(R.id.invite_code_edit).isEnabled());
        assertFalse(session.hasInvite());
    }

    /**
     * Empty input and eight-character input both keep the submit button disabled. The user's own
     * invite code enables the button, but the server refuses it. The refusal is only toasted: the
     * field stays enabled and hasInvite stays true.
     */
    @Test
    public void inviterCodeNeedsNineCharactersAndServerRefusalsAreToasted() throws Exception {
        loggedInWithFriends(0);
        DrarobexInviteFriendActivity activity = Robolectric.buildActivity(DrarobexInviteFriendActivity.class).setup().get();
        type(activity, R.id.invite_code_edit, "");
        assertFalse(activity.findViewById(R.id.invite_code_button).isEnabled());
        type(activity, R.id.invite_code_edit, "12345678");
        assertFalse(activity.findViewById(R.id.invite_code_button).isEnabled());
        type(activity, R.id.invite_code_edit, String.valueOf(session.getInviteCode()));
        activity.findViewById(R.id.invite_code_button).performClick();
        assertEquals("You can't enter your own invite ID", toast());
        assertTrue(activity.findViewById(R.id.invite_code_edit).isEnabled());
        assertTrue(session.hasInvite());
    }

    /**
     * Twelve friends at 5.00 each give 60.0 of income and 12 registrations, and the first page
     * holds 10 rows.
     */
    @Test
    public void promotionShowsTotalsPagesDetailsPicksARangeAndOpensWithdrawal() throws Exception {
        loggedInWithFriends(12);
        DrarobexPromotionManagerActivity activity = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.promotion_detail_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("60.0", text(activity, R.id.current_income));
        assertEquals("12", text(activity, R.id.promotion_register_num));
        assertTrue(activity.findViewById(R.id.promotion_withdraw_button).isEnabled());
        assertEquals(10, list.getAdapter().getItemCount());

        // The next page starts below the cursor: two more rows, no repeats, then "no more".
        scrollToEnd(list);
        // After paging, the adapter reports 13 items while promotionList holds 12 entries, so the
        // adapter holds one item besides the data rows. The distinct order IDs show the second
        // page repeated none of the first.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(12, activity.promotionList.size());
        assertEquals(12, activity.promotionList.stream().map(d -> ((unnamed.PromotionDetail) d).orderId).distinct().count());

        // A range in the year 2000 holds none of today's income.
        activity.findViewById(R.id.promotion_data_select_group).performClick();
        // Idling lets the fragment transaction that shows the picker run, so findFragmentByTag can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        DateScrollerDialog picker = (DateScrollerDialog) activity.getSupportFragmentManager().findFragmentByTag("year_month_day");
        Dialog dialog = picker.getDialog();
        int[] ids = {R.id.picker_start_year, R.id.picker_start_month, R.id.picker_start_day,
                R.id.picker_end_year, R.id.picker_end_month, R.id.picker_end_day};
        // The values are set in the order of ids: start year, month and day, then end year, month
        // and day, with months counted from 1. The whole range lies long before any income was
        // earned.
        int[] values = {2000, 1, 1, 2000, 2, 28};
        for (int i = 0; i < ids.length; i++) {
            ((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
        }
        dialog.findViewById(R.id.tv_sure).performClick();
        // Confirming writes the range as "start to end" in yyyy-MM-dd form and reloads. The empty
        // result then shows the no-detail view and a head income of 0.0 formatted through
        // income_money.
        assertEquals("2000-01-01 to 2000-02-28", text(activity, R.id.promotion_data_content));
        waitFor(() -> activity.findViewById(R.id.promotion_no_detail_view).isShown());
        assertEquals(activity.getString(R.string.promotion_no_detail), text(activity, R.id.promotion_no_detail_view));
        assertEquals(String.format(activity.getString(R.string.income_money), 0.0), text(activity, R.id.promotion_head_income));

        // The week shortcut switches back to a range that covers today, so the list reappears with
        // the full 60.0.
        activity.findViewById(R.id.quick_week_group).performClick();
        waitFor(() -> list.isShown());
        assertEquals(String.format(activity.getString(R.string.income_money), 60.0), text(activity, R.id.promotion_head_income));

        // A picked range that ends today holds all of today's income.
        activity.findViewById(R.id.promotion_data_select_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog today = ((DateScrollerDialog) activity.getSupportFragmentManager().findFragmentByTag("year_month_day")).getDialog();
        // Calendar counts months from 0, hence the + 1 to match the picker's 1-based months.
        Calendar now = Calendar.getInstance();
        int[] todayValues = {2000, 1, 1, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)};
        for (int i = 0; i < ids.length; i++) {
            ((NumberPicker) today.findViewById(ids[i])).setValue(todayValues[i]);
        }
        today.findViewById(R.id.tv_sure).performClick();
        // Waits for the activity's loading flag to clear, then idles once more so results posted
        // at the end of loading reach the views.
        waitFor(() -> !activity.loading);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(activity.getString(R.string.income_money), 60.0), text(activity, R.id.promotion_head_income));
        // A full load starts a fresh list: the first page again.
        assertEquals(10, list.getAdapter().getItemCount());

        // The withdraw button opens a choice of methods. first_pay_group starts
        // DrarobexGetIncomeActivity for a result, with model 1, the income in cents (60.0 × 100 =
        // 6000) and a rate extra of 7.2.
        activity.findViewById(R.id.promotion_withdraw_button).performClick();
        Dialog methods = ShadowDialog.getLatestDialog();
        methods.findViewById(R.id.first_pay_group).performClick();
        Intent usdt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DrarobexGetIncomeActivity.class.getName(), usdt.getComponent().getClassName());
        assertEquals(1, usdt.getIntExtra("model", 0));
        assertEquals(6000, usdt.getIntExtra("money", 0));
        assertEquals(7.2, usdt.getDoubleExtra("usdt_rate", 0), 0);
    }

    /**
     * The session is ended before the screen opens, so the first load is refused and the no-detail
     * view shows load_error. Tapping that view after logging in again retries the load.
     */
    @Test
    public void promotionRetriesAfterAServerErrorAndDropsARecreatedPicker() throws Exception {
        loggedInWithFriends(12);
        endSessionOnServer();
        ActivityController<DrarobexPromotionManagerActivity> controller = Robolectric.buildActivity(DrarobexPromotionManagerActivity.class).setup();
        DrarobexPromotionManagerActivity activity = controller.get();
        waitFor(() -> text(activity, R.id.promotion_no_detail_view).equals(activity.getString(R.string.load_error)));

        // Logged in again, the retry loads the list and scrolling pages on.
        logInAgain();
        activity.findViewById(R.id.promotion_no_detail_view).performClick();
        RecyclerView list = activity.findViewById(R.id.promotion_detail_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getItemCount() == 13);

        // Recreated with the screen (rotation), the picker has lost its listener and closes.
        activity.findViewById(R.id.promotion_data_select_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys and rebuilds the activity, as a configuration change would, while
        // the picker is still showing.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the new activity has no fragment left under the picker's tag.
        assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("year_month_day"));
    }

    /**
     * Opens the withdrawal form with the extras the promotion screen sends: a model, an amount in
     * cents and a rate of 7.2.
     */
    private DrarobexGetIncomeActivity getIncome(int model, int cents) {
        Intent intent = new Intent().putExtra("model", model).putExtra("money", cents).putExtra("usdt_rate", 7.2);
        return Robolectric.buildActivity(DrarobexGetIncomeActivity.class, intent).setup().get();
    }

    /**
     * Four friends give 20.00 of income. It is passed as 2000 cents to the model 1 form, and 1280
     * cents go to the model 2 form.
     */
    @Test
    public void getIncomeSubmitsUsdtAndAlipayFromTheConfirmButtonOnly() throws Exception {
        loggedInWithFriends(4);
        DrarobexGetIncomeActivity usdt = getIncome(1, 2000);
        type(usdt, R.id.get_income_account, "TQ7usdtAddress");
        type(usdt, R.id.get_income_number, "7.2");
        // With the rate extra at 7.2, typing 7.2 shows 1.00. The same 1.0 appears later as the
        // server's pay_money for this withdrawal.
        assertEquals("1.00 USDT", text(usdt, R.id.get_income_current_money));
        usdt.findViewById(R.id.get_income_button).performClick();
        // Cancel closes the dialog and sends nothing.
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        confirm.cancelButton.performClick();
        assertFalse(confirm.isShowing());
        usdt.findViewById(R.id.get_income_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Only the toast's ending is checked. A successful submission finishes the screen with
        // RESULT_OK and saves the typed account in PreferenceStore.
        assertTrue(toast().endsWith("-1 of 7.20 submitted"));
        assertTrue(usdt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(usdt).getResultCode());
        assertEquals("TQ7usdtAddress", PreferenceStore.getInstance().getString("usdt_account", ""));

        ShadowToast.reset();
        // The model 2 form also has a name field, whose value is saved in PreferenceStore after
        // submitting.
        DrarobexGetIncomeActivity alipay = getIncome(2, 1280);
        type(alipay, R.id.get_income_account, "pay@example.com");
        type(alipay, R.id.get_income_name_edit, "Li Lei");
        type(alipay, R.id.get_income_number, "5");
        alipay.findViewById(R.id.get_income_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        assertTrue(toast().endsWith("-2 of 5.00 submitted"));
        assertEquals("Li Lei", PreferenceStore.getInstance().getString("alipay_name", ""));

        // Reads the server's list directly. Entry 0 is the later model 2 submission (channel_type
        // 2, with the name as account_ext) and entry 1 is the model 1 submission with pay_money
        // 1.0. Together with the length check, this shows the list holds exactly these two
        // withdrawals, newest first.
        JSONObject list = api("/api/withdraw/list", form("uid", session.getUid(), "token", session.getToken()));
        assertEquals(2, list.getJSONArray("list").getJSONObject(0).getInt("channel_type"));
        assertEquals("Li Lei", list.getJSONArray("list").getJSONObject(0).getString("account_ext"));
        assertEquals(1.0, list.getJSONArray("list").getJSONObject(1).getDouble("pay_money"), 0);
        assertEquals(2, list.getJSONArray("list").length());
    }

    /**
     * One friend gives 500 cents. On the model 2 form the button stays disabled until account,
     * name and amount are all filled. A lone ".", or any amount above 5.00 such as 5.01, also
     * disables it.
     */
    @Test
    public void getIncomeRefusesEmptyFieldsAndTooMuchAndToastsServerErrors() throws Exception {
        loggedInWithFriends(1);
        DrarobexGetIncomeActivity alipay = getIncome(2, 500);
        type(alipay, R.id.get_income_account, "pay@example.com");
        type(alipay, R.id.get_income_number, "1");
        assertFalse(alipay.findViewById(R.id.get_income_button).isEnabled());
        type(alipay, R.id.get_income_name_edit, "Li Lei");
        assertTrue(alipay.findViewById(R.id.get_income_button).isEnabled());
        // A lone "." is no amount yet.
        type(alipay, R.id.get_income_number, ".");
        assertFalse(alipay.findViewById(R.id.get_income_button).isEnabled());
        type(alipay, R.id.get_income_number, "5.01");
        assertFalse(alipay.findViewById(R.id.get_income_button).isEnabled());
        type(alipay, R.id.get_income_number, "1");
        // An amount of 1 passes the form's checks and reaches the server. The server's refusal is
        // toasted and the form stays open.
        alipay.findViewById(R.id.get_income_button).performClick();
        ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        assertEquals("Withdrawals start at 5.00", toast());
        assertFalse(alipay.isFinishing());
    }

    @Test
    public void withdrawHistoryPagesByCursorAndDetailCopiesAccountAndOrderId() throws Exception {
        // Twelve friends give 60.00. Ten withdrawals of 5 plus a last one of 9.44 use 59.44 of it,
        // so every submission is accepted. The submissions go through HeaderUtils.signParams
        // rather than putting uid and token in the form by hand.
        loggedInWithFriends(12);
        for (int i = 1; i <= 11; i++) {
            Map<String, String> params = form("channel_type", "2", "account", "acct" + i, "account_ext", "Li Lei", "money", i == 11 ? "9.44" : "5");
            api("/api/withdraw/submit", HeaderUtils.signParams(params));
        }
        DrarobexWithdrawHistoryActivity history = Robolectric.buildActivity(DrarobexWithdrawHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.withdraw_list);
        waitFor(() -> list.getAdapter() != null);
        // The first page holds 10 of the 11 records.
        assertEquals(10, list.getAdapter().getItemCount());

        // A refused page is toasted; logged in again, the next scroll pages on.
        endSessionOnServer();
        // The list is at the end of its first page, so this scroll asks for the next page, and the
        // refused request raises the toast.
        scrollToEnd(list);
        assertEquals("Please log in again", toast());
        logInAgain();
        // The list is already at its end, so another scroll down would not move it. Stepping back
        // 100 px lets the following scroll reach the end again and ask for the page once more.
        list.scrollBy(0, -100);
        scrollToEnd(list);
        // The 12 items are the 11 records plus one more adapter item. Index 10 holds acct1, the
        // first submission, so history is listed newest first.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("acct1", ((unnamed.WithdrawRecord) history.withdraws.get(10)).account);
        // Paging shows its progress in the footer; no loading dialog is left over the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Back at the top, the list is laid out again so that row 0, the last submission of 9.44,
        // has a bound view holder.
        list.scrollToPosition(0);
        layOut(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        assertEquals("9.44", ((TextView) row.itemView.findViewById(R.id.withdraw_item_amount)).getText().toString());
        row.itemView.performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        // The row's click starts the detail screen, and its intent is replayed into a new
        // DrarobexWithdrawDetailActivity, which shows the amount followed by " RMB".
        DrarobexWithdrawDetailActivity detail = Robolectric.buildActivity(DrarobexWithdrawDetailActivity.class, open).setup().get();
        assertEquals("9.44 RMB", text(detail, R.id.withdraw_detail_get));
        detail.findViewById(R.id.withdraw_detail_address_copy).performClick();
        assertEquals("acct11", clipboard(detail));
        detail.findViewById(R.id.withdraw_detail_order_id_copy).performClick();
        // The order ID is "W", then the user ID, then "-" and 11, the number of the withdrawal
        // shown. Copying it also raises the order_copy toast.
        assertEquals("W" + session.getUserId() + "-11", clipboard(detail));
        assertEquals(detail.getString(R.string.order_copy), toast());
        detail.findViewById(R.id.have_questions).performClick();
        // The help entry starts a screen with a "url" extra, and a direct GET to that address must
        // answer 200.
        String page = shadowOf(detail).getNextStartedActivity().getStringExtra("url");
        HttpURLConnection service = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, service.getResponseCode());
    }
}
