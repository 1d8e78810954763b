package unnamed;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * For each request that goes on the wire (redirects included): notes in the call's HttpMetrics
 * the address and protocol of the connection that carries it.
 */
public class NetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Connection connection = chain.connection();
        if (request.tag() instanceof HttpMetrics && connection != null) {
            HttpMetrics metrics = (HttpMetrics) request.tag();
            metrics.connectIp = connection.socket().getInetAddress().getHostAddress();
            metrics.extraInfo = connection.protocol().toString();
        }
        return chain.proceed(request);
    }
}
