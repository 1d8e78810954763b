package unnamed;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Once per call: notes scheme and host, the status or the failure in the call's HttpMetrics,
 * reports an error status (event 4) or a failure (event 999) with the metrics so far. A call that
 * gets its response has its metrics reported by HttpHelper's callEnd, once the body is read.
 * A request without HttpMetrics passes through untouched.
 */
public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Object tag = request.tag();
        if (!(tag instanceof HttpMetrics)) {
            return chain.proceed(request);
        }
        HttpMetrics metrics = (HttpMetrics) tag;
        HttpUrl url = request.url();
        metrics.scheme = url.scheme();
        metrics.host = url.host();
        try {
            Response response = chain.proceed(request);
            metrics.statusInfo = String.valueOf(response.code());
            metrics.resultInfo = response.message();
            if (!response.isSuccessful()) {
                HttpHelper.reportEvent(4, response.code(), url.encodedPath(), metrics.connectIp, url.host());
            }
            return response;
        } catch (IOException e) {
            metrics.statusInfo = "failed";
            metrics.detailInfo = e.toString();
            HttpHelper.reportEvent(999, metrics.connectIp, e.getMessage(), url.host(), url.encodedPath(), e);
            HttpHelper.reportMetrics(metrics);
            throw e;
        }
    }
}
