package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.LoopApplication;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide state and helpers: the application context and resources, the main thread, the
 * activity that receives events, the running VPN service and the exit flag.
 */
public class AppHelper {

    /**
     * Set by LchaService while it runs, null otherwise.
     */
    public static volatile LchaService vpnService;

    /**
     * Node address chosen by NodeManager; LchaService.isConnected counts the tunnel as connected
     * only once it is set.
     */
    public static volatile InetSocketAddress nodeAddress;

    /**
     * Consecutive failures of the tunnel connection, counted by SelectorLoop.
     */
    public static final AtomicInteger failureCount = new AtomicInteger(0);

    /**
     * Set once the user asked to leave the app. Activities that start afterwards close at once.
     */
    public static volatile boolean exitRequested = false;

    /**
     * Whether a user is logged in, kept by UserSession.
     */
    public static volatile boolean loggedIn = false;

    public static volatile boolean unreadMessage = false;

    public static final List<BaseActivity> activities = new CopyOnWriteArrayList<>();
    public static WeakReference<BaseActivity> currentActivity = new WeakReference<>(null);

    public static Context getAppContext() {
        return LoopApplication.getInstance();
    }

    /**
     * The activity on screen when there is one, so that views inflated with it get its theme;
     * the application otherwise.
     */
    public static Context getContext() {
        BaseActivity activity = currentActivity.get();
        if (isActivityValid(activity)) {
            return activity;
        }
        return getAppContext();
    }

    public static Resources getResources() {
        return getAppContext().getResources();
    }

    public static String getString(int id) {
        return getAppContext().getString(id);
    }

    public static int getColor(int id) {
        return getAppContext().getColor(id);
    }

    public static Handler getMainHandler() {
        return LoopApplication.getInstance().getMainHandler();
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public static void removeActivity(BaseActivity activity) {
        activities.remove(activity);
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    public static void setCurrentActivity(BaseActivity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Delivers a message with this what on the main thread to the current activity's
     * handleMessage. Without an activity the event is dropped.
     */
    public static void notifyEvent(int what) {
        BaseActivity activity = currentActivity.get();
        if (activity != null && !activity.isDestroyed()) {
            activity.getMainHandler().sendEmptyMessage(what);
        }
    }

    public static boolean isVpnRunning() {
        return vpnService != null;
    }

    public static boolean isConnected() {
        LchaService service = vpnService;
        return service != null && service.isConnected();
    }

    public static void disconnect() {
        LchaService service = vpnService;
        if (service != null) {
            service.stopVpn();
        }
    }

    public static void setNodeAddress(InetSocketAddress address) {
        nodeAddress = address;
    }

    /**
     * While the tunnel runs the process must stay, so leaving the main screen only moves the task
     * back instead of killing the process.
     */
    public static boolean isKeepAliveEnabled() {
        return isVpnRunning();
    }

    public static boolean hasUnreadMessage() {
        return unreadMessage;
    }

    public static void setUnreadMessage(boolean unread) {
        unreadMessage = unread;
    }

    /**
     * Leaves the app: stops the tunnel, closes every activity that closes on exit and kills the
     * process 100 ms later, after the finishes have run.
     */
    public static void exitApp() {
        exitRequested = true;
        disconnect();
        for (BaseActivity activity : new ArrayList<>(activities)) {
            if (activity.shouldAutoFinish() && !activity.isFinishing()) {
                activity.finish();
            }
        }
        getMainHandler().postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
    }

    /**
     * Tells the user that the account's plan does not allow this choice.
     */
    public static void showLimitDialog(Activity activity) {
        if (!isActivityValid(activity)) {
            return;
        }
        final MessageDialog dialog = MessageDialog.create(activity);
        dialog.setTitle(R.string.change_model_tips);
        dialog.setMessage(R.string.core_limit_content);
        dialog.setPositiveText(R.string.app_make_sure);
        dialog.setOnPositiveButtonClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Opens the customer service page on the API host in the app's web screen; the user sees the
     * replies there, so the unread mark is cleared.
     */
    public static void openCustomerService(Activity activity) {
        setUnreadMessage(false);
        AppUtils.openPageWithTitle(activity, HeaderUtils.url("/service"));
    }

    /**
     * After an entry of the app was enabled or disabled, restarts the launchers so they read the
     * app's entries again.
     */
    public static void refreshLauncher() {
        Context context = getAppContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> launchers = context.getPackageManager()
                .queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : launchers) {
            if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                activityManager.killBackgroundProcesses(info.activityInfo.packageName);
            }
        }
    }

    /**
     * Makes an address usable as a URL: "" for none, "https:" before a scheme-relative one and
     * "http://" before a bare host.
     */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        if (!url.contains("://")) {
            return "http://" + url;
        }
        return url;
    }
}
