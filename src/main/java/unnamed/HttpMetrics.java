package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Timing and result of one HTTP call, carried as the request's tag. HttpHelper's event listener
 * fills the times, the interceptors the status and result; HttpHelper.reportMetrics writes it out.
 */
public class HttpMetrics {
    private static final AtomicLong nextCallId = new AtomicLong();

    public final long callId = nextCallId.incrementAndGet();

    public HttpMonitorListener monitorListener;

    // Cleared when a new socket is opened; a call that never opens one reuses a pooled connection.
    public boolean reusedConnection = true;

    public long callTime;
    public long dnsTime;
    public long connectTime;
    public long tlsTime;
    public long requestTime;
    public long uploadTime;

    public String dnsIp;
    public String connectIp;
    public String protocol;
    public String scheme;
    public String host;

    public String statusInfo;
    public String resultInfo;
    public String detailInfo;
    public String extraInfo;
}
