package unnamed;

/**
 * Outcome of an HttpRequest, called on the main thread: status 5 with the body text, 0 when the
 * request failed.
 */
public interface HttpCallback {
    void onResult(HttpResponse response, int status, Object data);
}
