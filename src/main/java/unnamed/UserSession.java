/*
 * Keeps one process-wide account session as a JSON object, loaded from the preference store on
 * first access and written back there by every save. Login, register, password change and the
 * session check all go through one request helper whose reply parser stores the returned body as
 * the new user object and announces a status change. Logout and a code-3 failure of the check
 * store an empty object instead. The getters read single fields from whichever object was stored
 * last, so they answer empty strings, zero or false until a successful reply arrives. The hint
 * request shares the reply parsing but never touches the stored object.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The logged-in user: the session the API issued (uid, token, secret) and the account details of
 * the last login, register, session check or inviter code, kept in PreferenceStore under
 * "user_session" so they survive a restart. Callbacks come on the main thread.
 */
public class UserSession {

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still share
     * one object.
     */
    private static UserSession instance;

    /**
     * Starts as an empty object, so the getters answer empty values if the stored text fails to
     * parse; it is only ever replaced whole, never edited field by field.
     */
    private JSONObject user = new JSONObject();
    /**
     * Holds the latest login request so cancelLogin can stop it; each login call overwrites it.
     */
    private HttpRequest loginRequest;
    private HttpRequest registerRequest;
    private HttpRequest changePwdRequest;
    /**
     * Epoch milliseconds of the last verifySession that had a uid. It is zero until then, so the
     * first onUserAction after startup always triggers a check.
     */
    private long lastVerifyTime;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
            try {
                // A missing preference reads as "{}", giving an empty session. If parsing throws,
                // only the stack trace is printed and the empty object from the field initializer
                // stays.
                instance.user = new JSONObject(PreferenceStore.getInstance().getString("user_session", "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Mirrors the loaded state into the shared flag before any caller reads it; save keeps
            // the flag in step afterwards.
            AppHelper.loggedIn = instance.hasUid();
        }
        return instance;
    }

    public void login(String account, String password, RequestCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("account", account);
        params.put("password", password);
        // The returned request is kept for cancelLogin, and the stored details change only if
        // parseLoginResponse reports success.
        loginRequest = sendAccountRequest("/api/user/login", params, callback);
    }

    public void register(String account, String password, String tips, RequestCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("account", account);
        params.put("password", password);
        params.put("tips", tips);
        registerRequest = sendAccountRequest("/api/user/register", params, callback);
    }

    public void changePwd(String oldPassword, String newPassword, RequestCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        changePwdRequest = sendAccountRequest("/api/user/change_pwd", params, callback);
    }

    public void cancelLogin() {
        // The null check in cancel makes this harmless before any login has been sent.
        cancel(loginRequest);
    }

    public void cancelRegister() {
        cancel(registerRequest);
    }

    public void cancelChangePwd() {
        cancel(changePwdRequest);
    }

    /**
     * Reloads the account details. A reply with code 3 means the server no longer knows the
     * session, which then ends here too.
     */
    public void verifySession() {
        // Without a uid there is nothing to check, and lastVerifyTime stays unchanged.
        if (!hasUid()) {
            return;
        }
        // Stamped before sending, so further user actions within ten minutes skip the check even
        // while this request is still in flight or after it fails.
        lastVerifyTime = System.currentTimeMillis();
        // Sent through sendAccountRequest, so a successful reply replaces the stored details just
        // as a login does; only failures need handling here.
        sendAccountRequest("/api/user/info", new ArrayMap<>(), new RequestCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String message) {
                // Other codes, including 0 for a network failure, leave the session as it was.
                if (code == 3) {
                    clear();
                }
            }
        });
    }

    /**
     * A user action checks the session again when the last check is over ten minutes old.
     */
    public void onUserAction() {
        // For example, with a check at 1,000,000 ms, an action at 1,500,000 gives 500,000 and
        // skips, while one at 1,700,000 gives 700,000 and checks again.
        if (System.currentTimeMillis() - lastVerifyTime > 600000) {
            verifySession();
        }
    }

    /**
     * Tells the server to drop the session and forgets it here at once.
     */
    public void logout() {
        if (hasUid()) {
            // No callback is set, so the reply is ignored and the local session is cleared without
            // waiting for it.
            new HttpRequest().post(HeaderUtils.url("/api/user/logout"), HeaderUtils.buildParams(new ArrayMap<>()));
        }
        // Runs even without a uid, so every logout stores an empty object and fires a status
        // event.
        clear();
    }

    /**
     * Asks for the password hint saved with an account at registration.
     */
    public void requestPasswordTips(String account, ResponseCallback callback) {
        Map<String, String> params = new ArrayMap<>();
        params.put("account", account);
        // The reply goes straight to the caller's ResponseCallback, so the stored session is
        // untouched; the parameters go through addClientParams rather than buildParams.
        new HttpRequest().setCallback((response, status, data) -> {
            if (status == HttpRequest.STATUS_BODY) {
                AppUtils.parseResponse((String) data, callback);
            } else {
                // Any status other than a body becomes code 0 with the network error text.
                callback.onFailure(0, AppHelper.getString(R.string.web_fragment_network_error));
            }
        }).post(HeaderUtils.url("/api/user/tips"), HeaderUtils.addClientParams(params));
    }

    /**
     * A reply carrying the user's details: on code 1 they replace the stored ones.
     */
    public void parseLoginResponse(String response, final RequestCallback callback) {
        // parseResponse decides between success and failure. On success the body is saved before
        // callback.onSuccess runs, so the caller already sees the new values there.
        AppUtils.parseResponse(response, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                save(body);
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /**
     * Shared by login, register, changePwd and verifySession. A body goes to parseLoginResponse;
     * every other status becomes a code 0 failure. The request is returned so callers can cancel
     * it.
     */
    private HttpRequest sendAccountRequest(String path, Map<String, String> params, final RequestCallback callback) {
        HttpRequest request = new HttpRequest().setCallback((response, status, data) -> {
            if (status == HttpRequest.STATUS_BODY) {
                parseLoginResponse((String) data, callback);
            } else {
                callback.onFailure(0, AppHelper.getString(R.string.web_fragment_network_error));
            }
        });
        request.post(HeaderUtils.url(path), HeaderUtils.buildParams(params));
        return request;
    }

    private static void cancel(HttpRequest request) {
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Replaces the whole object, so any field missing from the new body disappears. It then
     * persists the object, updates the logged-in flag and only then notifies listeners, so they
     * read the new state.
     */
    private void save(JSONObject body) {
        user = body;
        PreferenceStore.getInstance().putString("user_session", body.toString());
        AppHelper.loggedIn = hasUid();
        // MainActivity refreshes the my tab, the main tab and the red dot on 1000.
        AppHelper.notifyEvent(BaseActivity.EVENT_STATUS_CHANGED);
    }

    private void clear() {
        // An empty object makes hasUid false, and it still passes through save, so it is persisted
        // and announced like any other change.
        save(new JSONObject());
    }

    public boolean hasUid() {
        // A missing "uid" field reads as an empty string through optString, so an empty session is
        // never logged in.
        return !TextUtils.isEmpty(getUid());
    }

    public boolean isLoggedIn() {
        return hasUid();
    }

    public String getUid() {
        return user.optString("uid");
    }

    public String getToken() {
        return user.optString("token");
    }

    public String getSecret() {
        return user.optString("secret");
    }

    public String getAccount() {
        return user.optString("account");
    }

    public int getUserId() {
        // optInt gives 0 when the field is missing or not numeric.
        return user.optInt("user_id");
    }

    public int getInviteCode() {
        return user.optInt("invite_code");
    }

    public String getInviteLink() {
        return user.optString("invite_link");
    }

    public String getPrimaryLink() {
        // Returns exactly the invite link; there is no separate field for it.
        return getInviteLink();
    }

    public String getShareText() {
        return user.optString("share_text");
    }

    /**
     * True while the user may still enter an inviter's code.
     */
    public boolean hasInvite() {
        return user.optBoolean("has_invite");
    }

    public int getLoginMode() {
        return user.optInt("login_mode");
    }

    public long getLotteryDelay() {
        return user.optLong("lottery_delay");
    }

    public boolean supportsChangeModel() {
        return user.optBoolean("change_model");
    }

    public byte[] getTokenBytes() {
        // The token is stored as hex text. An empty token gives an empty array.
        return hexBytes(getToken());
    }

    public byte[] getSecretBytes() {
        return hexBytes(getSecret());
    }

    private static byte[] hexBytes(String hex) {
        // Two hex characters make one byte, and length/2 rounds down, so an odd trailing character
        // is dropped: "0a1" gives one byte, 0x0a. A pair that is not hex makes parseInt throw
        // NumberFormatException. The cast to byte wraps values above 127, so "ff" becomes -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
