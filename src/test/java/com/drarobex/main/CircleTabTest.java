/*
 * Tests the circle tab of MainActivity, its "more" page and the web screen under Robolectric,
 * using the test API server and circle data written straight into PreferenceStore as a cache. Each
 * test starts logged out with CircleFragment.dataLoaded reset. showCircleTab builds MainActivity
 * and clicks the tab button. Grids hold rows of up to five tiles: names flattens them into text
 * like "a,b|c|", and item finds one tile by index. click zeroes AppUtils.lastClickTime before each
 * click and returns the activity start it caused. The image test runs its own HTTP server and
 * holds back the reply until it is released.
 */
package com.drarobex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.fragment.CircleFragment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AppUtils;
import unnamed.HttpRequest;
import unnamed.PreferenceStore;
import unnamed.RequestCallback;
import unnamed.UserSession;

/** The circle tab's data, grids, banner, "more" pages and links. */
@RunWith(RobolectricTestRunner.class)
public class CircleTabTest {

    @Before
    public void setUp() {
        TestServers.start();
        // Logged out, so the first showing of the tab sends no request.
        UserSession.getInstance().logout();
        // The flag is static and survives between tests; it is cleared so this test's tab can
        // request again.
        CircleFragment.dataLoaded = false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Same polling as elsewhere: up to 200 rounds of 20 ms real time plus 20 ms of main-looper
        // time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static MainActivity showCircleTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.loop_button_group).performClick();
        // Idling runs the work the tab switch posted, so the grids are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The names in a grid, row by row. */
    private static String names(MainActivity activity, int gridId) {
        StringBuilder text = new StringBuilder();
        ViewGroup grid = activity.findViewById(gridId);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Tiles in a row are joined by commas and each row ends with "|". Rows of five and
                // then one give "a,b,c,d,e|f|".
                text.append(((TextView) row.getChildAt(c).findViewById(R.id.circle_fragment_grid_item_name)).getText()).append(c + 1 < row.getChildCount() ? "," : "|");
            }
        }
        return text.toString();
    }

    private static View item(MainActivity activity, int gridId, int index) {
        // Rows hold five tiles, so index / 5 picks the row and index % 5 the column: index 7 is
        // row 1, column 2.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(gridId)).getChildAt(index / 5);
        return row.getChildAt(index % 5);
    }

    private static Intent click(View view) {
        AppUtils.lastClickTime = 0;
        view.performClick();
        // Reads the application's shadow; it returns null if the click started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void defaultDataThenServerRefreshWhichIsCachedForTheNextStart() throws Exception {
        // Without a session nothing is requested: the default data fills rows of five.
        MainActivity activity = showCircleTab();
        assertTrue(names(activity, R.id.circle_hot_group).startsWith("TikTok,YouTube,Twitter,Instagram,Facebook|Telegram,"));
        // Three hot rows means eleven to fifteen default tiles, and the banner has a single page.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.circle_hot_group)).getChildCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.circle_class_group)).getChildCount());
        assertEquals(1, ((TopView) activity.findViewById(R.id.circle_view_pager)).getAdapter().getCount());

        boolean[] done = new boolean[1];
        // Registering gives a session, so the next showing of the tab asks the server.
        UserSession.getInstance().register("cir" + (100000 + System.nanoTime() % 899999), "pass1234", "", new RequestCallback() {
            public void onSuccess() { done[0] = true; }
            public void onFailure(int code, String message) { }
        });
        waitFor(() -> done[0]);
        // A fresh MainActivity: the first showing had no session and sent no request, so this one
        // does.
        activity = showCircleTab();
        MainActivity shown = activity;
        // Waits until the server reply replaces the default tiles.
        waitFor(() -> names(shown, R.id.circle_hot_group).equals("Help|"));
        assertEquals("Help|", names(activity, R.id.circle_hot_group));
        assertEquals("Tools,Media|", names(activity, R.id.circle_class_group));
        // The reply's version is stored next to the cached data.
        assertEquals("9", PreferenceStore.getInstance().getString("circle_fragment_version", ""));
        // A class tile's page lists that class's apps from the refreshed data.
        Intent media = click(item(activity, R.id.circle_class_group, 1));
        DrarobexCircleAPPActivity page = Robolectric.buildActivity(DrarobexCircleAPPActivity.class, media).setup().get();
        TextView first = ((ViewGroup) ((ViewGroup) page.findViewById(R.id.circle_app_group)).getChildAt(0)).getChildAt(0).findViewById(R.id.circle_fragment_grid_item_name);
        assertEquals("News", first.getText().toString());

        // One request per process: the next tab shows the cached reply.
        MainActivity next = showCircleTab();
        // Read with no wait, so the text must come from the cache already at creation.
        assertEquals("Help|", names(next, R.id.circle_hot_group));
    }

    @Test
    public void dataWithoutAListAndAReplyWithoutDataKeepTheTab() throws Exception {
        // Cached data without a class list: the hot grid fills and the class grid stays empty.
        PreferenceStore.getInstance().putString("circle_fragment_data", new JSONObject()
                .put("hot_list", new org.json.JSONArray().put(new JSONObject().put("name", "Hot1").put("url", "https://h.test/")))
                .toString());
        // Cached data paired with a stored version; the hot list is the only list present.
        PreferenceStore.getInstance().putString("circle_fragment_version", "9");
        MainActivity activity = showCircleTab();
        assertEquals("Hot1|", names(activity, R.id.circle_hot_group));
        assertEquals("", names(activity, R.id.circle_class_group));

        // A successful reply without data leaves the version and the cache as they were.
        String cached = PreferenceStore.getInstance().getString("circle_fragment_data", "");
        ((CircleFragment) activity.circleFragment).onRequestResult(null, HttpRequest.STATUS_BODY,
                "{\"code\":1,\"body\":{\"hot_version\":\"10\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9", PreferenceStore.getInstance().getString("circle_fragment_version", ""));
        assertEquals(cached, PreferenceStore.getInstance().getString("circle_fragment_data", ""));
    }

    @Test
    public void linksOpenTheWebPageTheInstalledAppOrTheBrowser() throws Exception {
        // Four hot tiles, one for each kind of link: a plain page, a page flagged outside=1, an
        // installed app and an app that is not installed.
        PreferenceStore.getInstance().putString("circle_fragment_data", new JSONObject()
                .put("hot_list", new org.json.JSONArray()
                        .put(new JSONObject().put("name", "Page").put("url", "https://page.test/a"))
                        .put(new JSONObject().put("name", "Outside").put("url", "https://page.test/b?outside=1"))
                        .put(new JSONObject().put("name", "App").put("url", "https://app.test/").put("package_name", "com.example.app"))
                        .put(new JSONObject().put("name", "NoApp").put("url", "https://noapp.test/").put("package_name", "com.example.none")))
                .put("class_list", new org.json.JSONArray().put(new JSONObject().put("name", "Video").put("url", "circleClass://3")))
                .put("banner_list", new org.json.JSONArray().put(new JSONObject().put("img_url", "/b.png").put("url", "https://banner.test/")))
                .toString());
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        // Registering a launcher filter for com.example.app makes it resolvable; com.example.none
        // gets no entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, launcher);
        MainActivity activity = showCircleTab();

        Intent page = click(item(activity, R.id.circle_hot_group, 0));
        // A plain https link opens the in-app web screen with its url.
        assertEquals(DrarobexWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://page.test/a", page.getStringExtra("url"));
        // The outside=1 query opens the browser with ACTION_VIEW.
        Intent browser = click(item(activity, R.id.circle_hot_group, 1));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://page.test/b?outside=1", browser.getDataString());
        // An installed app is started by its launcher component instead of its url.
        assertEquals(app, click(item(activity, R.id.circle_hot_group, 2)).getComponent());
        // When the package is missing, the tile falls back to the web page for its url.
        assertEquals("https://noapp.test/", click(item(activity, R.id.circle_hot_group, 3)).getStringExtra("url"));

        Intent classPage = click(item(activity, R.id.circle_class_group, 0));
        assertEquals(DrarobexCircleAPPActivity.class.getName(), classPage.getComponent().getClassName());
        assertEquals(1, classPage.getIntExtra("index", -1));
        assertEquals(3, classPage.getIntExtra("class", -1));
        assertEquals(0, click(activity.findViewById(R.id.circle_app_hot_more)).getIntExtra("index", -1));
        assertEquals(1, click(activity.findViewById(R.id.circle_app_class_more)).getIntExtra("index", -1));

        // The banner opens its link without a title; the web page loads it.
        TopView banner = activity.findViewById(R.id.circle_view_pager);
        // The banner is given a 400x150 size and laid out, so its first page exists as a child
        // view that can be clicked.
        banner.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        banner.layout(0, 0, 400, 150);
        Intent bannerPage = click(banner.getChildAt(0));
        assertEquals("https://banner.test/", bannerPage.getStringExtra("url"));
        DrarobexWebActivity web = Robolectric.buildActivity(DrarobexWebActivity.class, bannerPage).setup().get();
        assertEquals(View.GONE, web.findViewById(R.id.web_activity_title_group).getVisibility());
        assertEquals("https://banner.test/", shadowOf((WebView) web.findViewById(R.id.web_activity_web_view)).getLastLoadedUrl());
    }

    @Test
    public void morePageListsTheChosenClassAndSwitchesClasses() throws Exception {
        PreferenceStore.getInstance().putString("circle_fragment_data", new JSONObject()
                .put("hot_list", new org.json.JSONArray().put(new JSONObject().put("name", "Hot1").put("url", "https://h.test/")))
                .put("class_list", new org.json.JSONArray()
                        .put(new JSONObject().put("name", "A").put("url", "circleClass://0")
                                .put("list", new org.json.JSONArray().put(new JSONObject().put("name", "A1").put("url", "https://a.test/"))))
                        .put(new JSONObject().put("name", "B").put("url", "circleClass://5")
                                .put("list", new org.json.JSONArray().put(new JSONObject().put("name", "B1").put("url", "https://b.test/")))))
                .toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexCircleAPPActivity.class).putExtra("index", 1).putExtra("class", 5);
        DrarobexCircleAPPActivity activity = Robolectric.buildActivity(DrarobexCircleAPPActivity.class, intent).setup().get();
        ViewGroup apps = activity.findViewById(R.id.circle_app_group);
        TextView first = ((ViewGroup) apps.getChildAt(0)).getChildAt(0).findViewById(R.id.circle_fragment_grid_item_name);
        assertEquals("B1", first.getText().toString());

        ((ViewGroup) activity.findViewById(R.id.circle_app_class_group)).getChildAt(0).performClick();
        View a1 = ((ViewGroup) apps.getChildAt(0)).getChildAt(0);
        assertEquals("A1", ((TextView) a1.findViewById(R.id.circle_fragment_grid_item_name)).getText().toString());
        Intent page = click(a1);
        assertEquals("https://a.test/", page.getStringExtra("url"));
    }

    @Test
    public void gridImageIsLoadedFromTheServerOverThePlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the loaded image decodes into a bitmap.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The latch holds the reply back, so the placeholder can be checked before any image
        // arrives.
        CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/i.png", exchange -> {
            try {
                // Waits for the release for at most five seconds.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // Port 0 let the system pick a free port; the URL reads it back.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/i.png";
            PreferenceStore.getInstance().putString("circle_fragment_data", new JSONObject()
                    .put("hot_list", new org.json.JSONArray().put(new JSONObject().put("name", "Img").put("img_url", url).put("url", "https://i.test/")))
                    .put("class_list", new org.json.JSONArray().put(new JSONObject().put("name", "C").put("url", "circleClass://1")))
                    .toString());
            MainActivity activity = showCircleTab();
            ImageView image = item(activity, R.id.circle_hot_group, 0).findViewById(R.id.circle_fragment_grid_item_img);
            // The placeholder shows until the server answers.
            assertEquals(R.drawable.circle_default, shadowOf(image.getDrawable()).getCreatedFromResId());
            // Releases the held reply.
            answer.countDown();
            // Waits until the image view shows something other than the placeholder.
            waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.circle_default);
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
            assertNotEquals(R.drawable.circle_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        } finally {
            // Stops the server with no grace delay, even if an assertion failed.
            server.stop(0);
        }
    }
}
