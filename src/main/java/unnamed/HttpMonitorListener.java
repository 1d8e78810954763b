package unnamed;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Told of a call's request once its headers are sent and of its response once the headers arrive.
 */
public interface HttpMonitorListener {
    void onRequest(Request request);

    void onResponse(Response response);
}
