package server;

// Stand-in for the app's API server, which can't be had: a small working replacement on
// 127.0.0.1 (com.sun.net.httpserver) that keeps accounts, sessions, promotion income and
// withdrawals in memory. Every endpoint takes the app's form POST and answers
// {"code":1,"body":...}; errors carry another code (0 refused, 2 nothing new, 3 unknown session)
// and the message in "body". The node list points at 127.0.0.1 and the ports in the system
// property node.port (comma separated, one region each; region 1 is the app's default region).
// Besides the API it serves one plain page, the customer-service page at /service.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiServer {
    /** Income an inviter gets when someone enters their invite ID, in hundredths. */
    public static final int INVITE_REWARD = 500;
    public static final int MIN_WITHDRAW = 500;
    public static final double USDT_RATE = 7.2;
    static final int CIRCLE_VERSION = 9;
    static final int INVITE_VERSION = 3;
    static final String[][] REGIONS = {{"America", "US"}, {"Japan", "JP"}, {"Singapore", "SG"}};

    static class Account {
        int id;
        int inviteCode;
        String name;
        String passwordHash;
        String tips;
        Account inviter;
        int balance;
        final List<JSONObject> income = new ArrayList<>();
        final List<JSONObject> withdrawals = new ArrayList<>();
    }

    static class Session {
        Account account;
        String token;
        String secret;
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private long lastTime;

    public ApiServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // The server's one dispatcher thread runs every exchange, so the maps need no locks.
    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/service")) {
            byte[] page = ("<html><body><p>Stand-in customer-service page of the local API server.</p>"
                    + "<p>Replies from customer service arrive as messages in the app.</p></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(page);
            }
            return;
        }
        if (!exchange.getRequestURI().getPath().startsWith("/api/")) {
            // Other pages and images (invite links, circle icons) are not served here.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> p = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            reply = new JSONObject().put("code", 1).put("body", route(exchange, p));
        } catch (ApiError e) {
            reply = new JSONObject(Map.of("code", e.code, "body", e.getMessage()));
        } catch (Exception e) {
            reply = new JSONObject(Map.of("code", 0, "body", String.valueOf(e)));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange exchange, Map<String, String> p) throws JSONException {
        switch (exchange.getRequestURI().getPath()) {
            case "/api/user/register": {
                String name = p.getOrDefault("account", "");
                check(name.matches("[a-zA-Z0-9]{6,19}"), "An account has 6 to 19 letters or digits");
                checkPassword(p.get("password"));
                String tips = p.getOrDefault("tips", "");
                check(tips.length() <= 20, "The password hint may have at most 20 characters");
                check(!accounts.containsKey(name), "This account is already registered");
                Account a = new Account();
                a.id = 10001 + accounts.size();
                // A bijection onto 9-digit numbers, so IDs are unique and not in sign-up order.
                a.inviteCode = 100000000 + (int) ((a.id * 7919L) % 900000000L);
                a.name = name;
                a.passwordHash = hash(name, p.get("password"));
                a.tips = tips;
                accounts.put(name, a);
                return userBody(newSession(a));
            }
            case "/api/user/login": {
                Account a = accounts.get(p.getOrDefault("account", ""));
                check(a != null && a.passwordHash.equals(hash(a.name, p.get("password"))), "Wrong account or password");
                return userBody(newSession(a));
            }
            case "/api/user/change_pwd": {
                Session s = session(p);
                check(s.account.passwordHash.equals(hash(s.account.name, p.get("old_password"))), "The old password is wrong");
                checkPassword(p.get("new_password"));
                s.account.passwordHash = hash(s.account.name, p.get("new_password"));
                return userBody(s);
            }
            case "/api/user/info":
                return userBody(session(p));
            case "/api/user/logout":
                sessions.remove(session(p).token);
                return new JSONObject();
            case "/api/user/tips": {
                Account a = accounts.get(p.getOrDefault("account", ""));
                check(a != null, "No such account");
                check(!a.tips.isEmpty(), "No password hint was saved for this account");
                return new JSONObject().put("tips", a.tips);
            }
            case "/api/node/list":
                session(p);
                return nodeList(exchange);
            case "/api/circle/data":
                checkVersion(p, CIRCLE_VERSION);
                return new JSONObject().put("hot_version", String.valueOf(CIRCLE_VERSION)).put("data", circleData());
            case "/api/invite/config":
                // The same tips for every account: the app caches them by version alone.
                session(p);
                checkVersion(p, INVITE_VERSION);
                return new JSONObject().put("hot_version", String.valueOf(INVITE_VERSION)).put("data", String.format(
                        "Share your invite ID. Each friend who enters it earns you %.2f; withdrawals start at %.2f.",
                        INVITE_REWARD / 100.0, MIN_WITHDRAW / 100.0));
            case "/api/invite/code":
                return submitInviter(session(p), p.getOrDefault("invite", "").trim());
            case "/api/promotion/list":
                return promotions(session(p).account, p);
            case "/api/withdraw/submit":
                return withdraw(signedSession(p).account, p);
            case "/api/withdraw/list":
                return page(session(p).account.withdrawals, "createtime", 0, p.get("end_time"), false, count(p));
            default:
                throw new ApiError(0, "No such API: " + exchange.getRequestURI().getPath());
        }
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new ApiError(0, message);
        }
    }

    private static void checkPassword(String password) {
        check(password != null && password.matches("[a-zA-Z0-9]{6,16}"), "A password has 6 to 16 letters or digits");
    }

    /** A client that already holds this version gets code 2: nothing new. */
    private static void checkVersion(Map<String, String> p, int version) {
        try {
            if (Integer.parseInt(p.getOrDefault("hot_version", "0")) >= version) {
                throw new ApiError(2, "Up to date");
            }
        } catch (NumberFormatException e) {
            // An unreadable version gets the current data.
        }
    }

    private static int count(Map<String, String> p) {
        return Integer.parseInt(p.getOrDefault("count", "10"));
    }

    private long now() {
        // Strictly increasing, so a time cursor never splits records that share a millisecond.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private String randomHex() {
        return sha256(String.valueOf(random.nextLong())).substring(0, 32);
    }

    private static String hash(String name, String password) {
        return sha256(name + ":" + password);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Session newSession(Account a) {
        Session s = new Session();
        s.account = a;
        s.token = randomHex();
        s.secret = randomHex();
        sessions.put(s.token, s);
        return s;
    }

    private Session session(Map<String, String> p) {
        Session s = sessions.get(p.getOrDefault("token", ""));
        if (s == null || !String.valueOf(s.account.id).equals(p.get("uid"))) {
            throw new ApiError(3, "Please log in again");
        }
        return s;
    }

    /** The session, once "sign" matches the SHA-256 of the sorted fields and the session secret. */
    private Session signedSession(Map<String, String> p) {
        Session s = session(p);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append(s.secret);
        check(sha256(text.toString()).equals(p.get("sign")), "Bad signature");
        return s;
    }

    private JSONObject userBody(Session s) throws JSONException {
        Account a = s.account;
        String link = getBaseUrl() + "/invite/" + a.inviteCode;
        return new JSONObject().put("uid", String.valueOf(a.id)).put("token", s.token).put("secret", s.secret)
                .put("account", a.name).put("user_id", a.id).put("invite_code", a.inviteCode)
                .put("invite_link", link).put("share_text", "Join me: " + link + " and enter my invite ID " + a.inviteCode)
                // 1: signed in with account and password, the only way this server knows.
                .put("login_mode", 1).put("has_invite", a.inviter == null);
    }

    private JSONObject nodeList(HttpExchange exchange) throws JSONException {
        JSONArray list = new JSONArray();
        String[] ports = System.getProperty("node.port", "").split(",");
        for (int i = 0; i < ports.length; i++) {
            if (ports[i].trim().isEmpty()) {
                continue;
            }
            String[] region = REGIONS[i % REGIONS.length];
            JSONArray nodes = new JSONArray().put(new JSONObject().put("weight", 1).put("address", "/127.0.0.1:" + ports[i].trim()));
            list.put(new JSONObject().put("region", i % REGIONS.length + 1).put("name", region[0]).put("iso", region[1])
                    .put("dns", "127.0.0.1").put("type_list", nodes));
        }
        return new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).put("node_list", list);
    }

    private JSONObject circleData() throws JSONException {
        String base = getBaseUrl();
        return new JSONObject()
                .put("hot_list", new JSONArray().put(new JSONObject().put("name", "Help").put("img_url", "/img/help.png").put("url", base + "/help")))
                .put("class_list", new JSONArray()
                        .put(circleClass("Tools", 0, app("Help", base + "/help"), app("Search", base + "/search"), app("Notes", base + "/notes")))
                        .put(circleClass("Media", 1, app("News", base + "/news"), app("Radio", base + "/radio"))))
                .put("banner_list", new JSONArray().put(new JSONObject().put("img_url", "/img/banner.png").put("url", base + "/news")));
    }

    private static JSONObject circleClass(String name, int id, JSONObject... apps) throws JSONException {
        return new JSONObject().put("name", name).put("img_url", "/img/" + name.toLowerCase() + ".png")
                .put("url", "circleClass://" + id).put("list", new JSONArray(apps));
    }

    private static JSONObject app(String name, String url) throws JSONException {
        return new JSONObject().put("name", name).put("img_url", "/img/" + name.toLowerCase() + ".png").put("url", url);
    }

    private JSONObject submitInviter(Session s, String code) throws JSONException {
        Account inviter = null;
        for (Account a : accounts.values()) {
            if (String.valueOf(a.inviteCode).equals(code)) {
                inviter = a;
            }
        }
        check(inviter != null, "No user has this invite ID");
        check(inviter != s.account, "You can't enter your own invite ID");
        check(s.account.inviter == null, "An inviter is already set");
        s.account.inviter = inviter;
        inviter.balance += INVITE_REWARD;
        // Type 3 is reward income.
        inviter.income.add(0, new JSONObject().put("type", 3).put("order_type", "Invited " + s.account.name).put("ratio", 100)
                .put("order_id", "R" + s.account.id).put("isFirst", true).put("money", INVITE_REWARD).put("time", now()));
        return userBody(s);
    }

    /** Totals over the range (all time without bounds) and one page of income, newest first. */
    private JSONObject promotions(Account a, Map<String, String> p) throws JSONException {
        boolean init = "1".equals(p.get("init"));
        long start = Long.parseLong(p.getOrDefault("start_time", "0"));
        long end = Long.parseLong(p.getOrDefault("end_time", String.valueOf(Long.MAX_VALUE)));
        if (init && p.containsKey("end_time")) {
            // A full load counts the whole end day (the app's picker sends its 00:00); paging
            // cursors stay exact.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(end);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            day.add(Calendar.DAY_OF_MONTH, 1);
            end = day.getTimeInMillis() - 1;
        }
        JSONObject body = page(a.income, "time", start, String.valueOf(end), init, count(p));
        int[] all = new int[4];
        int[] range = new int[4];
        int invited = 0;
        for (JSONObject r : a.income) {
            all[r.getInt("type")] += r.getInt("money");
            if (r.getLong("time") >= start && r.getLong("time") <= end) {
                range[r.getInt("type")] += r.getInt("money");
            }
            invited += r.getInt("type") == 3 ? 1 : 0;
        }
        body.put("balance", a.balance).put("reg_count", invited).put("total_money", all[1] + all[2] + all[3])
                .put("proxy_money", all[2]).put("min_money", MIN_WITHDRAW);
        if (init) {
            body.put("current_total_money", range[1] + range[2] + range[3]).put("current_direct_money", range[1])
                    .put("current_proxy_money", range[2]).put("current_reward_money", range[3])
                    // Bit 1 USDT, bit 2 Alipay.
                    .put("pay_type", 3).put("usdt_rate", USDT_RATE);
        }
        return body;
    }

    /**
     * Records (newest first) from start up to the end cursor, exclusive unless inclusive is set,
     * at most count of them; "time" is the cursor for the next page.
     */
    private static JSONObject page(List<JSONObject> records, String timeKey, long start, String endText, boolean inclusive,
                                   int count) throws JSONException {
        long end = endText == null ? Long.MAX_VALUE : Long.parseLong(endText);
        JSONArray list = new JSONArray();
        boolean more = false;
        long cursor = end;
        for (JSONObject r : records) {
            long t = r.getLong(timeKey);
            if (t < start || t > end || (t == end && !inclusive)) {
                continue;
            }
            if (list.length() == count) {
                more = true;
                break;
            }
            list.put(r);
            cursor = t;
        }
        return new JSONObject().put("list", list).put("has_more", more).put("time", cursor);
    }

    private String withdraw(Account a, Map<String, String> p) throws JSONException {
        int channel = Integer.parseInt(p.getOrDefault("channel_type", "0"));
        check(channel == 1 || channel == 2, "Unknown withdrawal method");
        check(!p.getOrDefault("account", "").trim().isEmpty(), "Enter the account to pay to");
        int cents = (int) Math.round(Double.parseDouble(p.getOrDefault("money", "0")) * 100);
        check(cents >= MIN_WITHDRAW, String.format("Withdrawals start at %.2f", MIN_WITHDRAW / 100.0));
        check(cents <= a.balance, "The amount is more than the balance");
        a.balance -= cents;
        String wid = "W" + a.id + "-" + (a.withdrawals.size() + 1);
        JSONObject record = new JSONObject().put("wid", wid).put("channel_type", channel).put("account", p.get("account"))
                .put("account_ext", p.getOrDefault("account_ext", "")).put("status", 1).put("createtime", now()).put("money", cents);
        if (channel == 1) {
            // pay_money_type 1: paid in USDT.
            record.put("pay_money", Double.parseDouble(p.getOrDefault("pay_money", "0"))).put("pay_money_type", 1)
                    .put("pay_rate", Double.parseDouble(p.getOrDefault("pay_rate", "0")));
        }
        a.withdrawals.add(0, record);
        return String.format("Withdrawal %s of %.2f submitted", wid, cents / 100.0);
    }
}
