package unnamed;

/**
 * The exchange an HttpRequest hands to its listener: the URL asked and the HTTP status of the
 * reply (0 when none came).
 */
public class HttpResponse {
    public final String url;
    public final int code;

    public HttpResponse(String url, int code) {
        this.url = url;
        this.code = code;
    }
}
