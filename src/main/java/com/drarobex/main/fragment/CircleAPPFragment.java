/*
 * Shows a grid of app shortcuts, four per row, built from the circle JSON saved in preferences or
 * from CircleFragment's built-in default. The "index" argument picks the mode. In hot mode the hot
 * list is shown and the class tab bar is hidden. In class mode a row of class tabs appears and the
 * chosen class's apps fill the grid. Tapping a tab stores its id and rebuilds both the tabs and
 * the grid. Tapping an app opens its url or package, but is ignored on a double click or when the
 * activity is not valid.
 */
package com.drarobex.main.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abglvcha.main.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.CircleItem;
import unnamed.ImageLoader;
import unnamed.PreferenceStore;

/**
 * Context: 圈子应用列表页面
 */

public class CircleAPPFragment extends BaseFragment {

    public final static String NATIVE_URL_PREFIX = "native://CircleAPPFragment/";

    /**
     * Argument "index": 0 lists the hot apps, 1 the apps of one class ("class" = its id, default
     * the first class). The lists come from the circle data CircleFragment keeps; a class item
     * carries its apps in "list".
     */
    public JSONObject data;
    /**
     * -1 means no class is chosen; showClassTabs then replaces it with the id of the first class.
     */
    public int selectedClass = -1;
    public ViewGroup classGroup;
    public ViewGroup appGroup;
    public TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.circle_app_fragment_layout, container, false);
        classGroup = contentView.findViewById(R.id.circle_app_class_group);
        appGroup = contentView.findViewById(R.id.circle_app_group);
        emptyView = contentView.findViewById(R.id.circle_app_empty);
        try {
            // Bad stored JSON gives an empty object, so both lists are missing and the empty view
            // shows.
            data = new JSONObject(PreferenceStore.getInstance().getString("circle_fragment_data", CircleFragment.DEFAULT_DATA));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        // Missing arguments act like index 0, the hot list.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getInt("index", 0) == 1) {
            selectedClass = args.getInt("class", -1);
            showClassTabs();
        } else {
            classGroup.setVisibility(View.GONE);
            showApps(data.optJSONArray("hot_list"));
        }
        return contentView;
    }

    public static int getClassId(JSONObject classJson) {
        try {
            return Integer.parseInt(Uri.parse(classJson.optString("url")).getHost());
        } catch (Exception e) {
            return -1;
        }
    }

    public final void showClassTabs() {
        JSONArray classes = data.optJSONArray("class_list");
        classGroup.removeAllViews();
        if (classes == null || classes.length() == 0) {
            showApps(null);
            return;
        }
        JSONObject selected = null;
        // Every class is scanned with no early exit, so if two classes share an id the last one
        // wins.
        for (int i = 0; i < classes.length(); i++) {
            JSONObject classJson = classes.optJSONObject(i);
            if (getClassId(classJson) == selectedClass) {
                selected = classJson;
            }
        }
        // An unknown id, such as the default -1, falls back to the first class and records its id.
        if (selected == null) {
            selected = classes.optJSONObject(0);
            selectedClass = getClassId(selected);
        }
        for (int i = 0; i < classes.length(); i++) {
            final JSONObject classJson = classes.optJSONObject(i);
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.circle_app_class_tab, classGroup, false);
            tab.setText(classJson.optString("name"));
            // Compared by reference: optJSONObject returns the stored element, so only the chosen
            // class's tab is highlighted.
            boolean checked = classJson == selected;
            tab.setTextColor(AppHelper.getColor(checked ? R.color.main_high : R.color.drarobex_grep));
            // A tap rebuilds everything, because showClassTabs clears the tab group and showApps
            // clears the grid first.
            tab.setOnClickListener(v -> {
                selectedClass = getClassId(classJson);
                showClassTabs();
            });
            classGroup.addView(tab);
        }
        showApps(selected.optJSONArray("list"));
    }

    public final void showApps(JSONArray apps) {
        appGroup.removeAllViews();
        int count = apps == null ? 0 : apps.length();
        // The empty view shows when the list is null or has no items.
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        int rowItems = 4;
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            JSONObject json = apps.optJSONObject(i);
            CircleItem item = new CircleItem(json.optString("img_url"), json.optString("name"), json.optString("url"), json.optString("package_name"));
            // A new row starts every fourth item. With 6 apps, row one holds items 0 to 3 and row
            // two holds items 4 and 5. Because each item has weight 1, those last two each take
            // half the row's width.
            if (i % rowItems == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                appGroup.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            View itemLayout = LayoutInflater.from(getContext()).inflate(R.layout.circle_fragment_grid_view_item, row, false);
            ((TextView) itemLayout.findViewById(R.id.circle_fragment_grid_item_name)).setText(item.getName());
            ImageView image = itemLayout.findViewById(R.id.circle_fragment_grid_item_img);
            // The default circle image shows until the remote image has loaded.
            ImageLoader.with(image).load(item.getImgUrl()).placeholder(R.drawable.circle_default).into(image);
            itemLayout.setOnClickListener(v -> onAppClick(item));
            row.addView(itemLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
    }

    public final void onAppClick(CircleItem item) {
        if (AppUtils.isDoubleClick() || !AppHelper.isActivityValid(getActivity())) {
            return;
        }
        AppUtils.openPage(getActivity(), item.getUrl(), item.getPackageName());
    }
}
