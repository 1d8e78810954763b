package unnamed;

/**
 * The same outcome as HttpCallback, for listeners set through HttpRequest.setListener.
 */
public interface RequestListener {
    void onRequestResult(HttpResponse response, int status, Object data);
}
