/*
 * Lets the user move launcher apps between a "speed" list and a "no speed" list, and keeps the
 * choice as a comma-separated package list under the "speed_apps" preference. onCreate runs
 * loadAndRefresh on ThreadPool, which loads the lists off the main thread and then posts
 * rebuildViews to the UI thread. rebuildViews redraws both five-column grids from the two lists.
 * Each tile's click listener moves its app to the other list, redraws, drops an active connection
 * with a toast, and saves. Both lists are copy-on-write lists shared by the worker thread and the
 * UI thread.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.abglvcha.main.R;
import com.drarobex.main.BaseActivity;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.LauncherAppInfo;
import unnamed.PreferenceStore;
import unnamed.ThreadPool;

public class DrarobexAppModeActivity extends BaseActivity {
    public ScrollView rootScrollView;
    public ViewGroup speedUpList;
    public ViewGroup noSpeedUpList;
    public View noAppView;
    /**
     * Apps chosen for speeding up, in load order then add order; saveSpeedApps writes them in this
     * order.
     */
    public CopyOnWriteArrayList speedApps = new CopyOnWriteArrayList();
    /**
     * Every other launcher app; loadSpeedAppLists treats a non-empty list as "already loaded".
     */
    public CopyOnWriteArrayList noSpeedApps = new CopyOnWriteArrayList();

    // 添加应用宫格到指定容器
    public final void addAppGrid(ViewGroup container, int columns, CopyOnWriteArrayList appList, View.OnClickListener listener, int btnTextRes) {
        // Rows are built lazily. itemCount counts the tiles in the current row, a new horizontal
        // row starts whenever it is 0, and the row is attached to container once it holds columns
        // tiles or the last app is placed. An empty appList adds nothing.
        LinearLayout currentRow = null;
        int itemCount = 0;

        for (int i = 0; i < appList.size(); i++) {
            if (itemCount == 0) {
                currentRow = new LinearLayout(this);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
            }
            itemCount++;
            LauncherAppInfo appInfo = (LauncherAppInfo) appList.get(i);
            View itemView = LayoutInflater.from(this).inflate(R.layout.app_speed_item, null, false);
            LinearLayout appItem = new LinearLayout(this);
            appItem.setPadding(0, AppUtils.dpToPx(18), 0, 0);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            appItem.setOrientation(LinearLayout.VERTICAL);
            appItem.setLayoutParams(itemParams);
            appItem.setGravity(Gravity.CENTER_HORIZONTAL);
            appItem.setTag(appInfo);
            ImageView iconView = new ImageView(this);
            iconView.setImageDrawable(appInfo.icon);
            appItem.addView(iconView, new LinearLayout.LayoutParams(AppUtils.dpToPx(38), AppUtils.dpToPx(38)));

            TextView nameView = new TextView(this);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            nameParams.topMargin = AppUtils.dpToPx(8);
            nameView.setLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextColor(AppHelper.getColor(R.color.black_color));
            nameView.setTextSize(12.0f);
            nameView.setText(appInfo.label);
            appItem.addView(nameView, nameParams);

            TextView actionButton = new TextView(this);
            actionButton.setText(btnTextRes);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(38), AppUtils.dpToPx(14));
            btnParams.topMargin = AppUtils.dpToPx(10);
            actionButton.setTextSize(10.0f);
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setTextColor(AppHelper.getColor(R.color.white_color));
            actionButton.setBackgroundResource(R.drawable.rounded_rectangle_12r_green);
            actionButton.setLayoutParams(btnParams);
            appItem.addView(actionButton);

            // Every tile and spacer gets zero width with weight 1, so each of the columns slots
            // takes an equal share of the row width.
            LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            itemParams.gravity = Gravity.CENTER_HORIZONTAL;
            currentRow.addView(appItem, weightParams);

            // Only the last row can be partial, so the remainder of the total size sizes its
            // padding. Example: 12 apps in 5 columns close rows at i=4 and i=9. At i=11 the third
            // row holds 2 tiles, 12 % 5 = 2, and 3 empty ImageView spacers keep those tiles
            // aligned with the rows above. When the size is a multiple of columns, no spacer is
            // added.
            if (itemCount == columns || i == appList.size() - 1) {
                if (i == appList.size() - 1) {
                    int remainder = appList.size() % columns;
                    if (remainder != 0) {
                        for (int j = 0; j < columns - remainder; j++) {
                            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                            spacerParams.gravity = Gravity.CENTER_HORIZONTAL;
                            View spacer = new ImageView(this);
                            currentRow.addView(spacer, spacerParams);
                        }
                    }
                }
                container.addView(currentRow);
                itemCount = 0;
            }
            // One listener serves every tile; it finds the app through the tag set on appItem.
            appItem.setOnClickListener(listener);
        }
    }

    // 加载分流应用列表
    public void loadSpeedAppLists() {
        // Returns early once noSpeedApps is filled, so a repeat call does not append the saved
        // apps to speedApps a second time.
        if (this.noSpeedApps.size() > 0) return;
        this.noSpeedApps = AppUtils.getLauncherAppList();
        String speedAppsStr = PreferenceStore.getInstance().getString("speed_apps", "");
        // A blank or missing preference leaves every launcher app in noSpeedApps.
        if (AppUtils.isNullOrBlank(speedAppsStr)) return;
        // Each saved package is moved from noSpeedApps to the end of speedApps in saved order. A
        // package not in the launcher list yields null and is dropped: "a,b,c" with b absent gives
        // speedApps [a, c], and the next save omits b.
        String[] appPackages = speedAppsStr.split(",");
        for (int i = 0; i < appPackages.length; i++) {
            LauncherAppInfo appInfo = DrarobexAppModeActivity.removeAppByPackage(this.noSpeedApps, appPackages[i]);
            if (appInfo != null) this.speedApps.add(appInfo);
        }
    }

    // 根据包名移除应用
    public static LauncherAppInfo removeAppByPackage(CopyOnWriteArrayList appList, String packageName) {
        // Linear scan that removes only the first entry whose packageName matches and returns it,
        // or null when none does. Returning right after remove(i) means the shifted indexes are
        // never used.
        for (int i = 0; i < appList.size(); i++) {
            LauncherAppInfo appInfo = (LauncherAppInfo) appList.get(i);
            if (packageName.equals(appInfo.packageName)) {
                appList.remove(i);
                return appInfo;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_mode);
        rootScrollView = findViewById(R.id.app_activity_root);
        speedUpList = findViewById(R.id.speed_up_list);
        noSpeedUpList = findViewById(R.id.no_speed_up_list);
        noAppView = findViewById(R.id.app_model_no_app);
        // The app list is loaded off the main thread, and the views are rebuilt through
        // AppHelper.runOnUiThread.
        ThreadPool.execute(this::loadAndRefresh);
    }

    /**
     * Runs on a ThreadPool worker. Only the view rebuild is posted to the main thread, because
     * views must be touched there.
     */
    public final void loadAndRefresh() {
        loadSpeedAppLists();
        AppHelper.runOnUiThread(this::refreshOnUiThread);
    }

    public final void refreshOnUiThread() {
        rebuildViews();
    }

    /**
     * Both containers are cleared first because addAppGrid only appends; otherwise each rebuild
     * would stack another copy of the grids. The speed grid is drawn only when speedApps is
     * non-empty, while the other grid is always rebuilt, possibly with no tiles.
     */
    public final void rebuildViews() {
        noSpeedUpList.removeAllViews();
        speedUpList.removeAllViews();
        if (this.speedApps != null && this.speedApps.size() > 0) {
            addAppGrid(this.speedUpList, 5, this.speedApps, new View.OnClickListener() {
                public void onClick(View view) {
                    LauncherAppInfo app = (LauncherAppInfo) view.getTag();
                    speedApps.remove(app);
                    // An app removed from the speed list goes to the front of noSpeedApps, so it
                    // shows as the first tile; the opposite move appends to the end of speedApps.
                    noSpeedApps.add(0, app);
                    DrarobexAppModeActivity.this.rebuildViews();
                    // Any change to the lists drops an active connection and shows a toast asking
                    // the user to reconnect.
                    if (AppHelper.isConnected()) {
                        AppHelper.disconnect();
                        Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                    }
                    // Saving after every single move keeps the preference in step with the
                    // on-screen lists.
                    DrarobexAppModeActivity.this.saveSpeedApps();
                }
            }, R.string.app_cancel);
            // noAppView shows only when speedApps is empty.
            this.noAppView.setVisibility(View.GONE);
        } else {
            this.noAppView.setVisibility(View.VISIBLE);
        }
        addAppGrid(this.noSpeedUpList, 5, this.noSpeedApps, new View.OnClickListener() {
            public void onClick(View view) {
                LauncherAppInfo app = (LauncherAppInfo) view.getTag();
                noSpeedApps.remove(app);
                speedApps.add(app);
                DrarobexAppModeActivity.this.rebuildViews();
                if (AppHelper.isConnected()) {
                    AppHelper.disconnect();
                    Toast.makeText(DrarobexAppModeActivity.this, getString(R.string.config_changed_retry_connect), Toast.LENGTH_SHORT).show();
                }
                DrarobexAppModeActivity.this.saveSpeedApps();
            }
        }, R.string.app_add);
    }

    /**
     * An empty speedApps list is stored as an empty string, so the next load leaves every app
     * unselected.
     */
    public final void saveSpeedApps() {
        if (this.speedApps.size() == 0) {
            PreferenceStore.getInstance().putString("speed_apps", "");
            return;
        }
        // Joins the package names with commas in list order, with no leading comma: [a, b] becomes
        // "a,b", which loadSpeedAppLists splits back apart.
        boolean isFirst = true;
        StringBuilder packages = new StringBuilder();
        Iterator it = this.speedApps.iterator();
        while (it.hasNext()) {
            LauncherAppInfo app = (LauncherAppInfo) it.next();
            if (isFirst) {
                packages.append(app.packageName);
                isFirst = false;
            } else {
                packages.append(",").append(app.packageName);
            }
        }
        PreferenceStore.getInstance().putString("speed_apps", packages.toString());
    }
}
