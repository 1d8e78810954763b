/*
 * Builds one shared OkHttpClient and the logging and reporting around it. createClient assembles
 * the client once: timeouts from buildBaseClient, a cookie jar, direct connections, a connection
 * pool, two interceptors, a socket factory that passes new sockets to AppHelper.vpnService.protect
 * when that service is set, and an event listener. The listener reads the HttpMetrics object
 * carried as each request's tag, records addresses, protocol and phase timings as OkHttp reports
 * events, and at callEnd hands it to reportMetrics. Logging, event reports and metrics all go
 * through the static logger, which setLogger installs once; without a logger, log and reportEvent
 * do nothing.
 */
package unnamed;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public abstract class HttpHelper {
    /**
     * Tag for every line written through log; MONITOR_TAG is used by reportEvent and
     * NET_STATUS_TAG by reportMetrics.
     */
    public static final String HTTP_TAG = "http";

    public static final String MONITOR_TAG = "http_monitor";

    public static final String NET_STATUS_TAG = "http_net_status";

    public static final String TIMESTAMP_KEY = "timestamp";

    public static final String SIGN_KEY = "sign";

    public static final String primaryDomain = "primary-host.example";

    public static final String secondaryDomain = "secondary-host.example";

    /**
     * Read on each log call. HEADERS makes writeRequestLog write the whole request and
     * writeResponseLog write every header plus an end marker; NONE and BASIC behave alike here,
     * logging no request and only the response status line.
     */
    public static volatile LogLevel logLevel = LogLevel.HEADERS;

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Filled by the first createClient call and returned unchanged by every later one, so settings
     * such as useDefaultSsl only matter before that first call.
     */
    public static OkHttpClient httpClient;

    /**
     * True keeps OkHttp's own TLS setup; false makes createClient install the socket factory from
     * buildSslSocketFactory, backed by the platform trust manager, together with hostnameVerifier.
     */
    public static boolean useDefaultSsl = true;

    public static X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Defers every check to the platform's default HTTPS hostname verifier; createClient installs
     * it only on the path where useDefaultSsl is false.
     */
    public static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    };

    public enum LogLevel {
        NONE, BASIC, HEADERS;

        /**
         * Returns a fresh array on each call, in the same order as values(), so a caller may
         * modify it freely.
         */
        public static LogLevel[] valuesArray() {
            return new LogLevel[]{NONE, BASIC, HEADERS};
        }
    }

    public static void logRequest(Request req) {
        writeRequestLog(req);
    }

    public static Response logResponse(Response resp) {
        return writeResponseLog(resp);
    }

    /**
     * Clamps a reported timing to 0..60000 ms and turns anything outside that range into 0: 60000
     * stays, while 60001 and -1 become 0. A phase whose end event never ran still holds a raw
     * System.nanoTime stamp, which is almost always outside that range, so this keeps such stamps
     * out of the report.
     */
    public static long validateTimeout(long value) {
        if (value > 60000 || value < 0) {
            return 0;
        }
        return value;
    }

    /**
     * Returns the first X509TrustManager in array order, or null when there is none; a null array
     * throws NullPointerException from the loop.
     */
    public static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        return null;
    }

    /**
     * Creates a new client on each call, with a 3 s connect timeout and 5 s read and write
     * timeouts; createClient derives its builder from this client, so those timeouts carry over.
     */
    public static OkHttpClient buildBaseClient() {
        return new OkHttpClient()
                .newBuilder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Builds the client only while httpClient is null; otherwise it returns the cached client
     * unchanged.
     */
    public static OkHttpClient createClient(HttpMetrics metrics) {
        if (httpClient == null) {
            HttpCookieJar cookieJar = new HttpCookieJar();

            // NO_PROXY makes OkHttp connect directly, regardless of system proxy settings, and the
            // pool keeps at most 15 idle connections, each for up to 5 minutes.
            OkHttpClient.Builder builder = buildBaseClient()
                    .newBuilder()
                    .cookieJar(cookieJar)
                    .proxy(Proxy.NO_PROXY)
                    .connectionPool(new ConnectionPool(15, 5, TimeUnit.MINUTES))
                    .addInterceptor(new RequestInterceptor())
                    .addNetworkInterceptor(new NetworkInterceptor())
                    .socketFactory(new SocketFactory() {
                        @Override
                        public Socket createSocket() throws IOException {
                            // Returns an unconnected socket from a SocketChannel. When vpnService
                            // is set, the socket is bound to an ephemeral local port (port 0) and
                            // protected before it is handed back, so protection is in place before
                            // any connect.
                            Socket socket = SocketChannel.open().socket();

                            if (AppHelper.vpnService != null) {
                                socket.bind(new InetSocketAddress(0));
                                AppHelper.vpnService.protect(socket);
                            }

                            return socket;
                        }

                        @Override
                        public Socket createSocket(String host, int port) throws IOException {
                            // Unlike the no-argument variant, this one connects before returning.
                            // Socket.connect without a timeout blocks until the connection
                            // succeeds or fails.
                            Socket socket = new Socket();

                            if (AppHelper.vpnService != null) {
                                socket.bind(new InetSocketAddress(0));
                                AppHelper.vpnService.protect(socket);
                            }

                            socket.connect(new InetSocketAddress(host, port));
                            return socket;
                        }

                        @Override
                        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
                            Socket socket = new Socket();

                            // An explicit local address is bound whether or not vpnService is set,
                            // and protection follows that bind.
                            socket.bind(new InetSocketAddress(localAddress, localPort));

                            if (AppHelper.vpnService != null) {
                                AppHelper.vpnService.protect(socket);
                            }

                            socket.connect(new InetSocketAddress(host, port));
                            return socket;
                        }

                        @Override
                        public Socket createSocket(InetAddress host, int port) throws IOException {
                            Socket socket = new Socket();

                            if (AppHelper.vpnService != null) {
                                socket.bind(new InetSocketAddress(0));
                                AppHelper.vpnService.protect(socket);
                            }

                            socket.connect(new InetSocketAddress(host, port));
                            return socket;
                        }

                        @Override
                        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                            Socket socket = new Socket();

                            socket.bind(new InetSocketAddress(localAddress, localPort));

                            if (AppHelper.vpnService != null) {
                                AppHelper.vpnService.protect(socket);
                            }

                            socket.connect(new InetSocketAddress(address, port));
                            return socket;
                        }
                    })
                    .eventListener(new EventListener() {
                        @Override
                        public void callStart(Call call) {
                            super.callStart(call);
                            long callId = 0;
                            try {
                                // Every handler reads the object from call.request().tag() cast to
                                // HttpMetrics and swallows all Throwables. A request without such
                                // an object therefore yields no metrics but still proceeds.
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                // Timing fields first hold a start stamp in nanoseconds; the
                                // paired handler replaces it with elapsed milliseconds. For
                                // example, a start of 1000000000 ns and an end of 1250000000 ns
                                // give 250. The pairs are callStart/callEnd for callTime,
                                // dnsStart/dnsEnd for dnsTime, connectStart/connectEnd for
                                // connectTime, secureConnectStart/secureConnectEnd for tlsTime and
                                // requestHeadersEnd/responseBodyEnd for uploadTime.
                                metrics.callTime = System.nanoTime();
                                callId = metrics.callId;
                                log(callId, false, "--> START HTTP " + call.request().url().toString());
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void callEnd(Call call) {
                            super.callEnd(call);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();
                                metrics.callTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.callTime);
                                // The body is done, so uploadTime is in milliseconds by now.
                                reportMetrics(metrics);
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                            try {
                                // OkHttp hands no socket here: the socket factory above has
                                // already protected it.
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();
                                // A new socket clears reusedConnection, so connectionAcquired leaves
                                // requestTime alone and connectEnd stamps it once the connect time is measured.
                                metrics.reusedConnection = false;
                                metrics.connectTime = System.nanoTime();

                                // If getAddress returns null, the resulting NullPointerException
                                // is swallowed, and super.connectStart below still runs because it
                                // sits outside the try.
                                metrics.connectIp = inetSocketAddress.getAddress().getHostAddress();
                                log(metrics.callId, false, "ConnectStart-IP: " + inetSocketAddress.getAddress().getHostAddress());
                            } catch (Throwable throwable) {
                            }
                            super.connectStart(call, inetSocketAddress, proxy);
                        }

                        @Override
                        public void connectionAcquired(Call call, Connection connection) {
                            try {
                                // Protects the socket of every acquired connection, pooled ones
                                // included, binding it to port 0 only if it is not bound yet; a
                                // socket that is already connected counts as bound, so the bind is
                                // skipped for it.
                                if (AppHelper.vpnService != null && connection.socket() != null) {
                                    if (!connection.socket().isBound()) {
                                        connection.socket().bind(new InetSocketAddress(0));
                                    }
                                    AppHelper.vpnService.protect(connection.socket());
                                }

                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                // When reusedConnection is still true, connectStart has not
                                // cleared it for this call, so requestTime and connectIp are taken
                                // here from the pooled connection instead of in the connect
                                // handlers.
                                if (metrics.reusedConnection) {
                                    metrics.requestTime = System.nanoTime();
                                    metrics.connectIp = connection.route().socketAddress().getAddress().getHostAddress();
                                    log(metrics.callId, false, "ConnectionAcquired-IP: " + connection.route().socketAddress().getAddress().getHostAddress());
                                }
                            } catch (Throwable throwable) {
                            }

                            super.connectionAcquired(call, connection);
                        }

                        @Override
                        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
                            super.dnsEnd(call, domainName, inetAddressList);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();
                                // Keeps only the first resolved address; an empty or null list
                                // leaves dnsIp as it was, while dnsTime is still converted.
                                if (inetAddressList != null && inetAddressList.size() > 0) {
                                    metrics.dnsIp = inetAddressList.get(0).getHostAddress();
                                }
                                metrics.dnsTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.dnsTime);
                                log(metrics.callId, false, "DnsTime: " + metrics.dnsTime + "ms");
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void dnsStart(Call call, String domainName) {
                            super.dnsStart(call, domainName);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                metrics.dnsTime = System.nanoTime();
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                                      Protocol protocol) {
                            super.connectEnd(call, inetSocketAddress, proxy, protocol);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                // In OkHttp's event order, connectEnd follows secureConnectEnd, so
                                // connectTime also covers the TLS handshake and requestTime starts
                                // only after it.
                                metrics.connectTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.connectTime);
                                metrics.requestTime = System.nanoTime();

                                log(metrics.callId, false, "ConnectTime: " + metrics.connectTime + "ms");
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void secureConnectStart(Call call) {
                            super.secureConnectStart(call);

                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                metrics.tlsTime = System.nanoTime();
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void secureConnectEnd(Call call, Handshake handshake) {
                            super.secureConnectEnd(call, handshake);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                metrics.tlsTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.tlsTime);

                                log(metrics.callId, false, "TlsTime: " + metrics.tlsTime + "ms");
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void requestHeadersEnd(Call call, Request request) {
                            super.requestHeadersEnd(call, request);

                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                // uploadTime starts once the request headers are written and stops
                                // at responseBodyEnd, so it spans sending the request through
                                // reading the whole response body; if responseBodyEnd never fires,
                                // the raw stamp remains and validateTimeout later reports 0.
                                metrics.uploadTime = System.nanoTime();
                                HttpMonitorListener monitorListener = metrics.monitorListener;
                                if (monitorListener != null) {
                                    // The listener receives the request passed to this event, the
                                    // one sent on the network after interceptors have run.
                                    monitorListener.onRequest(request);
                                }
                                logRequest(request);
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void responseBodyStart(Call call) {
                            super.responseBodyStart(call);
                        }

                        @Override
                        public void responseBodyEnd(Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                metrics.uploadTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.uploadTime);
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void responseHeadersEnd(Call call, Response response) {
                            super.responseHeadersEnd(call, response);
                            try {
                                HttpMetrics metrics = (HttpMetrics) call.request().tag();

                                // Protocol.toString gives the protocol's wire name, so an HTTP/2
                                // call to an https URL is recorded as h2 + https and a plain
                                // HTTP/1.1 call as http/1.1.
                                metrics.protocol = response.protocol().toString();
                                if (TextUtils.isEmpty(response.request().url().toString()) == false &&
                                        response.request().url().toString().startsWith("https")) {
                                    metrics.protocol = metrics.protocol + " + https";
                                }
                                log(metrics.callId, false, "Protocol: " + metrics.protocol);

                                // the request time ends when the response headers arrive
                                metrics.requestTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - metrics.requestTime);

                                log(metrics.callId, false, "RequestTime: " + metrics.requestTime + "ms");

                                // Response logging runs here at header time, before the body is
                                // read, so it covers only the status line and headers.
                                logResponse(response);

                                HttpMonitorListener monitorListener = metrics.monitorListener;
                                if (monitorListener != null) {
                                    monitorListener.onResponse(response);
                                }
                            } catch (Throwable throwable) {
                            }
                        }
                    });

            if (useDefaultSsl) {
                httpClient = builder.build();
            } else {
                try {
                    // Passing all nulls means no client key and no extra certificates, so
                    // buildSslSocketFactory falls back to the platform trust manager.
                    SslConfig config = buildSslSocketFactory(null, null, null, null);

                    builder.hostnameVerifier(hostnameVerifier).sslSocketFactory(config.socketFactory, config.trustManager);

                    httpClient = builder.build();
                } catch (Exception e) {
                    // On any failure the client is still built, with OkHttp's default TLS, so this
                    // path always leaves httpClient set.
                    httpClient = builder.build();
                    e.printStackTrace();
                }
            }
        }
        return httpClient;
    }

    /**
     * Returns its argument unchanged so it can sit inline in a response chain. The status line is
     * logged at every level; headers and the end marker are logged only at HEADERS. A missing tag,
     * or one that is not an HttpMetrics, lands in the catch, which logs the error under call id 0.
     */
    public static Response writeResponseLog(Response newResponse) {
        long callId = 0;
        try {
            HttpMetrics metrics = (HttpMetrics) newResponse.request().tag();

            callId = metrics.callId;
            boolean logHeaders = logLevel == LogLevel.HEADERS;
            log(callId, false, "<-- " + newResponse.code() + ' ' + newResponse.message());
            if (logHeaders) {
                Headers headers = newResponse.headers();
                int count = headers.size();
                for (int i = 0; i < count; i++) {
                    String name = headers.name(i);
                    log(callId, false, name + ": " + headers.value(i));
                }
                log(callId, false, "<-- END HTTP");
            }
        } catch (Exception e) {
            log(callId, false, "<-- END HTTP logResponse error: " + e);
        }
        return newResponse;
    }

    /**
     * Writes the request's toString only at HEADERS; with a missing or foreign tag it logs an
     * error line under call id 0 instead.
     */
    public static void writeRequestLog(Request request) {
        long callId = 0;
        try {
            HttpMetrics metrics = (HttpMetrics) request.tag();

            callId = metrics.callId;
            if (logLevel == LogLevel.HEADERS) {
                log(callId, false, request.toString());
            }
        } catch (Exception e) {
            log(callId, false, "--> END " + request.method() + " logRequest error: " + e);
        }
    }

    /**
     * Holds a socket factory together with the trust manager it was built from, the pair that
     * OkHttp's sslSocketFactory takes.
     */
    public static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * Returns null unless both a BKS stream and a password are given; the same password opens the
     * store and its keys. The stream is not closed here.
     */
    public static KeyManager[] createKeyManagers(InputStream bksFile, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        if (bksFile == null || password == null) return null;

        KeyStore clientKeyStore = KeyStore.getInstance("BKS");
        clientKeyStore.load(bksFile, password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeyStore, password.toCharArray());
        return kmf.getKeyManagers();
    }

    public static TrustManager[] createTrustManagers(InputStream... certificates) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (certificates == null || certificates.length <= 0) return null;

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store to which the certificates are added.
        keyStore.load(null);
        int index = 0;
        for (InputStream certificate : certificates) {
            // Aliases are the zero-based positions, so three streams become entries 0, 1 and 2;
            // each stream is closed after its certificate is read.
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

            try {
                if (certificate != null)
                    certificate.close();
            } catch (IOException e) {
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        return tmf.getTrustManagers();
    }

    /**
     * Prefixes the call id, so id 42 with DnsTime: 12ms becomes 42>DnsTime: 12ms. With no logger
     * the message is dropped; error chooses logError over log.
     */
    public static void log(long callId, boolean error, String message) {
        if (logger != null) {
            message = (callId + ">" + message);
            if (error) {
                logger.logError(HTTP_TAG, message);
            } else {
                logger.log(HTTP_TAG, message);
            }
        }
    }

    /**
     * Picks the trust manager in this order: the one passed in, else the first X509 one built from
     * the given certificates, else the platform default. Only that one manager goes into the TLS
     * context, alongside any client key managers from the BKS stream.
     */
    public static SslConfig buildSslSocketFactory(X509TrustManager trustManager, InputStream bksFile, String password, InputStream[] certificates)
            throws IOException,
            KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {
        SslConfig result = new SslConfig();

        KeyManager[] keyManagers;
        TrustManager[] trustManagers;

        keyManagers = createKeyManagers(bksFile, password);
        trustManagers = createTrustManagers(certificates);
        if (trustManager == null) {
            if (trustManagers != null) {
                trustManager = findX509TrustManager(trustManagers);
            } else {
                // fall back to the platform's default certificate checks
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManager = findX509TrustManager(factory.getTrustManagers());
            }
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers or a null SecureRandom leave those choices to the installed providers'
        // defaults.
        sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

        result.socketFactory = sslContext.getSocketFactory();
        result.trustManager = trustManager;

        return result;
    }

    /**
     * Collects the stack trace of e and of each of its causes into error_detail, and also prints
     * them to standard error. The text is cut to its first 2000 characters before the certificate
     * exception names are appended, so those names survive the cut: a 3500-character trace
     * mentioning CertificateExpiredException becomes 2000 characters followed by that name.
     */
    public static void putErrorDetails(Throwable e, JSONObject param) {
        if (e == null) {
            return;
        }
        StringWriter writer = null;
        PrintWriter pw = null;
        try {
            writer = new StringWriter();
            pw = new PrintWriter(writer);
            e.printStackTrace(pw);
            e.printStackTrace();
            Throwable cause = e.getCause();
            while (cause != null) {
                cause.printStackTrace(pw);
                cause.printStackTrace();
                cause = cause.getCause();
            }

            pw.close();

            String result = writer.toString();
            String suffix = "";
            if (result.contains("CertificateNotYetValidException")) {
                suffix += "CertificateNotYetValidException";
            }
            if (result.contains("CertificateExpiredException")) {
                suffix += "CertificateExpiredException";
            }

            if (result.length() >= 2000) {
                result = result.substring(0, 2000);
            }

            if (!TextUtils.isEmpty(suffix)) {
                result += suffix;
            }

            param.put("error_detail", result);
            // error_name receives the exception's Class object, not a string.
            param.put("error_name", e.getClass());
        } catch (Throwable e2) {
            e2.printStackTrace();
        } finally {
            Util.closeQuietly(pw);
        }
    }

    public static HttpLogger logger;

    /**
     * Only the first non-null logger is kept and later calls are ignored, while a call with null
     * leaves the slot open.
     */
    public static void setLogger(HttpLogger logger) {
        if (HttpHelper.logger == null) {
            HttpHelper.logger = logger;
        }
    }

    /**
     * The positions in args depend on type: 1 is host, ip, fixed; 3 is ip, api, host; 4 is code,
     * api, ip, host; 5 and 6 are host; 999 is ip, more, host, api and an optional Throwable. Type
     * 2 logs nothing, and any other type logs only its type.
     */
    public static void reportEvent(int type, Object... args) {
        if (logger == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            switch (type) {
                case 1:
                    obj.put("host", args[0]);
                    obj.put("ip", args[1]);
                    obj.put("fixed", args[2]);
                    break;

                case 2:
                    return;

                case 3:
                    obj.put("ip", args[0]);
                    obj.put("api", args[1]);
                    obj.put("host", args[2]);
                    break;

                case 4:
                    obj.put("code", args[0]);
                    obj.put("api", args[1]);
                    obj.put("ip", args[2]);
                    obj.put("host", args[3]);
                    break;

                case 5:
                    obj.put("host", args[0]);
                    break;

                case 6:
                    obj.put("host", args[0]);
                    break;

                case 999:
                    obj.put("ip", args[0]);
                    obj.put("more", args[1]);
                    obj.put("host", args[2]);
                    obj.put("api", args[3]);
                    // The inner try lets a 999 event without a fifth argument still get its type
                    // and be logged.
                    try {
                        Object exception = args[4];
                        if (exception instanceof Throwable) {
                            putErrorDetails((Throwable) exception, obj);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
            // Too few args throws inside the switch and skips this put, so the partial object is
            // logged without a type: type 4 with three args logs only code, api and ip.
            obj.put("type", type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        logger.logError(MONITOR_TAG, obj.toString());
    }

    /**
     * Builds one tab-separated line: the IP, then the dns, connect, TLS and upload times clamped
     * by validateTimeout, then the four info fields. connectIp wins over dnsIp; with neither, the
     * line starts at the DNS time and is one field shorter. A null logger throws here and the
     * exception is swallowed, so nothing is reported.
     */
    public static void reportMetrics(HttpMetrics metrics) {
        try {
            StringBuffer sb = new StringBuffer();
            if (!TextUtils.isEmpty(metrics.connectIp)) {
                sb.append(metrics.connectIp + "\t");
            } else if (!TextUtils.isEmpty(metrics.dnsIp)) {
                sb.append(metrics.dnsIp + "\t");
            }

            sb.append(validateTimeout(metrics.dnsTime) + "\t")
                    .append(validateTimeout(metrics.connectTime) + "\t")
                    .append(validateTimeout(metrics.tlsTime) + "\t")
                    .append(validateTimeout(metrics.uploadTime) + "\t")
                    .append(metrics.statusInfo + "\t")
                    .append(metrics.resultInfo + "\t")
                    .append(metrics.detailInfo + "\t")
                    .append(metrics.extraInfo);

            JSONObject obj = new JSONObject();
            obj.put("data", sb.toString());
            obj.put("scheme", metrics.scheme);
            obj.put("host", metrics.host);
            logger.log(NET_STATUS_TAG, obj.toString());
        } catch (Throwable e) {
        }
    }
}
