package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The API's URLs and the fields every request carries. Every URL hangs off one base: the system
 * property api.base when it is set (a server on this machine), else the app's own host.
 */
public class HeaderUtils {

    public static String getBaseUrl() {
        return System.getProperty("api.base", "https://" + HttpHelper.primaryDomain);
    }

    public static String url(String path) {
        return getBaseUrl() + path;
    }

    public static String getNodeListUrl() {
        return url("/api/node/list");
    }

    /**
     * The circle tab's data.
     */
    public static String getCircleDataUrl() {
        return url("/api/circle/data");
    }

    public static String getInviteConfigUrl() {
        return url("/api/invite/config");
    }

    public static String getInviteCodeUrl() {
        return url("/api/invite/code");
    }

    public static String getPromotionUrl() {
        return url("/api/promotion/list");
    }

    public static String getWithdrawListUrl() {
        return url("/api/withdraw/list");
    }

    /**
     * The withdrawal submit URL.
     */
    public static String getWithdrawSubmitUrl() {
        return url("/api/withdraw/submit");
    }

    /**
     * Adds the fields that describe the app: platform and language.
     */
    public static Map<String, String> addClientParams(Map<String, String> params) {
        params.put("platform", "android");
        params.put("lang", Locale.getDefault().getLanguage());
        return params;
    }

    /**
     * addClientParams plus the session (uid and token) once there is one.
     */
    public static Map<String, String> buildParams(Map<String, String> params) {
        addClientParams(params);
        UserSession session = UserSession.getInstance();
        if (session.hasUid()) {
            params.put("uid", session.getUid());
            params.put("token", session.getToken());
        }
        return params;
    }

    /**
     * buildParams plus a timestamp and a sign: the SHA-256 hex of every field as "key=value&" in
     * key order, followed by the session secret.
     */
    public static Map<String, String> signParams(Map<String, String> params) {
        buildParams(params);
        params.put(HttpHelper.TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append(UserSession.getInstance().getSecret());
        params.put(HttpHelper.SIGN_KEY, sha256Hex(text.toString()));
        return params;
    }

    public static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
