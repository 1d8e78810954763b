package unnamed;

import org.json.JSONObject;

/**
 * What AppUtils.parseResponse reports: the body of a code 1 reply, or the code and message of a
 * failed one.
 */
public interface ResponseCallback {
    void onSuccess(JSONObject body);

    void onFailure(int code, String message);
}
