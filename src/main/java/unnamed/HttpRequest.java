package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One form POST to the API through HttpHelper's OkHttp client. The call runs on OkHttp's threads;
 * the listener is called on the main thread with status 5 and the body text when the server
 * answered, or 0 when the request failed. A cancelled request calls nothing.
 */
public class HttpRequest {
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_BODY = 5;

    private final Map<String, String> extraParams = new ArrayMap<>();
    private HttpCallback callback;
    private volatile Call call;
    private volatile boolean cancelled;

    public HttpRequest setCallback(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public HttpRequest setOnResponseListener(HttpCallback callback) {
        return setCallback(callback);
    }

    public HttpRequest setListener(RequestListener listener) {
        return setCallback(listener::onRequestResult);
    }

    /**
     * A field sent besides the map given to send/post/request.
     */
    public HttpRequest addParam(String key, String value) {
        extraParams.put(key, value);
        return this;
    }

    public void send(String url, Map<String, String> params) {
        request(url, params);
    }

    public void post(String url, Map<String, String> params) {
        request(url, params);
    }

    public void request(final String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        Map<String, String> all = new ArrayMap<>();
        all.putAll(params);
        all.putAll(extraParams);
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        try {
            // The metrics tag is what HttpHelper's event listener and interceptors fill in.
            HttpMetrics metrics = new HttpMetrics();
            Request request = new Request.Builder().url(url).post(form.build()).tag(metrics).build();
            call = HttpHelper.createClient(metrics).newCall(request);
        } catch (Throwable e) {
            // A URL OkHttp can't parse fails like an unreachable one.
            deliver(new HttpResponse(url, 0), STATUS_FAILED, e.toString());
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(new HttpResponse(url, 0), STATUS_FAILED, e.toString());
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    String body = r.body().string();
                    deliver(new HttpResponse(url, r.code()), r.isSuccessful() ? STATUS_BODY : STATUS_FAILED, body);
                } catch (IOException e) {
                    onFailure(c, e);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private void deliver(final HttpResponse response, final int status, final Object data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!cancelled && callback != null) {
                callback.onResult(response, status, data);
            }
        });
    }
}
