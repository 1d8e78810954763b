/*
 * Runs HttpHelper's shared OkHttp client against a local JDK HttpServer and checks what it writes
 * through the HttpLogger. The expected output is per-call lines prefixed by the call id, a JSON
 * metrics report under NET_STATUS_TAG, and a JSON error event under MONITOR_TAG for an error
 * status. Each request carries an HttpMetrics object as its tag, which the client fills in. The
 * static logLevel decides how much of each response is logged, and validateTimeout keeps only
 * durations within a minute.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/** HttpHelper's OkHttp client logs each call and reports its metrics. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;
    private final List<String> lines = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /**
     * lines and errors collect every message as the tag, a space and the message, which logged and
     * the error checks match against.
     */
    private final HttpLogger logger = new HttpLogger() {
        @Override
        public synchronized void log(String tag, String message) {
            lines.add(tag + " " + message);
        }

        @Override
        public synchronized void logError(String tag, String message) {
            errors.add(tag + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            try {
                // The 50 ms pause gives each call a measurable duration, which the metrics report
                // is later checked against.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseHeaders().add("X-Test", "yes");
            // Only /missing answers 404; every other path gets 200 with the two-byte body ok.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The field is cleared first, and then two loggers are set; the first test asserts that
        // the collecting logger is the one kept, so later setLogger calls are ignored once a
        // logger is present.
        HttpHelper.logger = null;
        HttpHelper.setLogger(logger);
        HttpHelper.setLogger(new HttpLogger() {
            @Override
            public void log(String tag, String message) {
            }

            @Override
            public void logError(String tag, String message) {
            }
        });
    }

    @After
    public void tearDown() {
        // logLevel and logger are static, so each test restores HEADERS and clears the logger to
        // keep the next test independent.
        HttpHelper.logLevel = HttpHelper.LogLevel.HEADERS;
        HttpHelper.logger = null;
        server.stop(0);
    }

    private HttpMetrics call(String path) throws Exception {
        HttpMetrics metrics = new HttpMetrics();
        // The HttpMetrics passed as the request tag is filled by the client, and the tests read
        // callId, protocol and callTime from it afterwards.
        Request request = new Request.Builder().url(base + path).tag(metrics).build();
        try (Response response = HttpHelper.createClient(null).newCall(request).execute()) {
            response.body().string();
        }
        return metrics;
    }

    private synchronized boolean logged(String line) {
        return lines.contains(HttpHelper.HTTP_TAG + " " + line);
    }

    @Test
    public void callIsLoggedUnderItsIdAndItsMetricsReported() throws Exception {
        assertSame(logger, HttpHelper.logger);
        // createClient returns the same client whatever metrics object is passed, so the metrics
        // must travel with each request rather than with the client.
        assertSame(HttpHelper.createClient(null), HttpHelper.createClient(new HttpMetrics()));

        HttpMetrics metrics = call("/hello");
        long id = metrics.callId;
        // Each line is the call id, a >, then the message; passing lines as the failure message
        // shows everything logged if the start line is missing.
        assertTrue(lines.toString(), logged(id + ">--> START HTTP " + base + "/hello"));
        assertTrue(logged(id + ">ConnectStart-IP: 127.0.0.1"));
        assertTrue(logged(id + "><-- 200 OK"));
        // The JDK server sends the header name as X-test, capitalizing only its first letter,
        // which is why the expected line differs from the name added in setUp.
        assertTrue(logged(id + ">X-test: yes"));
        assertTrue(logged(id + "><-- END HTTP"));
        assertEquals("http/1.1", metrics.protocol);
        assertTrue(metrics.callTime >= 0 && metrics.callTime < 60000);

        String report = null;
        // The last line under NET_STATUS_TAG wins, and the text after the tag and its space is
        // parsed as JSON.
        for (String line : lines) {
            if (line.startsWith(HttpHelper.NET_STATUS_TAG + " ")) {
                report = line.substring(HttpHelper.NET_STATUS_TAG.length() + 1);
            }
        }
        JSONObject json = new JSONObject(report);
        assertEquals("127.0.0.1", json.getString("host"));
        assertEquals("http", json.getString("scheme"));
        // data is a tab-separated record; the test relies only on field 0 being the host, field 4
        // a duration of at least the server's 50 ms pause, and field 5 the status code.
        String[] data = json.getString("data").split("\t");
        assertEquals("127.0.0.1", data[0]);
        assertTrue(Long.parseLong(data[4]) >= 50);
        assertEquals("200", data[5]);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void basicLevelLogsTheStatusLineOnlyAndErrorStatusIsReported() throws Exception {
        HttpHelper.logLevel = HttpHelper.LogLevel.BASIC;
        long id = call("/missing").callId;
        assertTrue(logged(id + "><-- 404 Not Found"));
        assertFalse(logged(id + ">X-test: yes"));
        assertFalse(logged(id + "><-- END HTTP"));

        // At BASIC only the status line is logged, yet the 404 still yields exactly one error
        // event whose JSON holds type 4, the code and the request path as api.
        assertEquals(1, errors.size());
        JSONObject event = new JSONObject(errors.get(0).substring(HttpHelper.MONITOR_TAG.length() + 1));
        assertEquals(4, event.getInt("type"));
        assertEquals(404, event.getInt("code"));
        assertEquals("/missing", event.getString("api"));
    }

    @Test
    public void timeoutsOutsideAMinuteReadAsZero() {
        // Values above 60000 or below zero read as 0, while both ends of 0..60000 are kept, so
        // 60000 stays 60000 and 250 stays 250.
        assertEquals(0, HttpHelper.validateTimeout(75000));
        assertEquals(0, HttpHelper.validateTimeout(-3));
        assertEquals(60000, HttpHelper.validateTimeout(60000));
        assertEquals(250, HttpHelper.validateTimeout(250));
        // A stamp whose closing handler never ran is a raw nanoTime.
        assertEquals(0, HttpHelper.validateTimeout(System.nanoTime()));
    }
}
