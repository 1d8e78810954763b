/*
 * Circle home page with three parts: a banner TopView, a grid of class entries and a grid of hot
 * apps, five items per row. The "more" buttons open DrarobexCircleAPPActivity. Content first comes
 * from JSON saved under "circle_fragment_data", or from DEFAULT_DATA, and is parsed into
 * bannerItems, classItems and hotItems before the views are filled. When a user id exists and the
 * static dataLoaded flag is still false, requestData fetches fresh data. CircleResponseCallback
 * saves it, applies it through applyResponse, then calls bindViews on the UI thread to refill the
 * same views.
 */
package com.drarobex.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.abglvcha.main.R;
import com.drarobex.main.View.TopView;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppHelper;
import unnamed.AppUtils;
import unnamed.CircleItem;
import unnamed.HeaderUtils;
import unnamed.HttpRequest;
import unnamed.HttpResponse;
import unnamed.ImageLoader;
import unnamed.PreferenceStore;
import unnamed.UserSession;

/**
 * Context: 圈子页面
 */
public class CircleFragment extends BaseFragment {

    /**
     * Fallback JSON with hot_list, class_list and banner_list, used when nothing is saved.
     * CircleAPPFragment reads the same key with the same default, and takes its class ids from the
     * class urls' hosts.
     */
    public final static String DEFAULT_DATA = "{\"hot_list\":[{\"name\":\"TikTok\",\"img_url\":\"/img/circle_tiktok.png\",\"url\":\"https://www.tiktok.com/\",\"package_name\":\"com.zhiliaoapp.musically\"},{\"name\":\"YouTube\",\"img_url\":\"/img/circle_youtube.png\",\"url\":\"https://www.youtube.com\",\"package_name\":\"com.google.android.youtube\"},{\"name\":\"Twitter\",\"img_url\":\"/img/circle_twitter.png\",\"url\":\"https://twitter.com/\",\"package_name\":\"com.twitter.android\"},{\"name\":\"Instagram\",\"img_url\":\"/img/circle_instagram.png\",\"url\":\"https://www.instagram.com/\",\"package_name\":\"com.instagram.android\"},{\"name\":\"Facebook\",\"img_url\":\"/img/circle_facebook.png\",\"url\":\"https://www.facebook.com/\",\"package_name\":\"com.facebook.katana\"},{\"name\":\"Telegram\",\"img_url\":\"/img/circle_telegram.png\",\"url\":\"https://web.telegram.org\"},{\"name\":\"Google\",\"img_url\":\"/img/circle_google.png\",\"url\":\"https://www.google.com/\"},{\"name\":\"谷歌商店\",\"img_url\":\"/img/circle_gugeshangdian.png\",\"url\":\"https://play.google.com/\",\"package_name\":\"com.android.vending\"},{\"name\":\"美国之音\",\"img_url\":\"/img/circle_meiguozhiyinvoa.png\",\"url\":\"https://www.voachinese.com/\"},{\"name\":\"NetFlix\",\"img_url\":\"/img/circle_netflix.png\",\"url\":\"https://www.netflix.com/\",\"package_name\":\"com.netflix.mediaclient\"},{\"name\":\"亚马逊\",\"img_url\":\"/img/circle_yamaxun.png\",\"url\":\"https://www.amazon.com/\"},{\"name\":\"币安\",\"img_url\":\"/img/circle_bian.png\",\"url\":\"https://www.binance.com/\"},{\"name\":\"apkpure\",\"img_url\":\"/img/circle_apkpure.png\",\"url\":\"https://www.apkpure.net/\"},{\"name\":\"BBC News\",\"img_url\":\"/img/circle_bbcnews.png\",\"url\":\"https://www.bbc.com/zhongwen/simp\"},{\"name\":\"Wikipedia\",\"img_url\":\"/img/circle_weijibaike.png\",\"url\":\"https://www.wikipedia.org/\"}],\"class_list\":[{\"name\":\"AI\",\"img_url\":\"/img/circle_ai.png\",\"url\":\"circleClass://0\"},{\"name\":\"视频\",\"img_url\":\"/img/circle_video.png\",\"url\":\"circleClass://1\"},{\"name\":\"动漫\",\"img_url\":\"/img/circle_anime.png\",\"url\":\"circleClass://2\"},{\"name\":\"小说\",\"img_url\":\"/img/circle_novel.webp\",\"url\":\"circleClass://3\"},{\"name\":\"新闻\",\"img_url\":\"/img/circle_news.png\",\"url\":\"circleClass://4\"},{\"name\":\"社交\",\"img_url\":\"/img/circle_social.png\",\"url\":\"circleClass://5\"},{\"name\":\"游戏\",\"img_url\":\"/img/circle_games.png\",\"url\":\"circleClass://6\"},{\"name\":\"币圈\",\"img_url\":\"/img/circle_class_coin.png\",\"url\":\"circleClass://7\"},{\"name\":\"购物\",\"img_url\":\"/img/circle_class_shopping.png\",\"url\":\"circleClass://8\"},{\"name\":\"其他\",\"img_url\":\"/img/circle_class_other.png\",\"url\":\"circleClass://11\"}],\"banner_list\":[{\"img_url\":\"/img/circle_fragment_hot2.webp\",\"url\":\"https://character.ai/\"}]}";

    /**
     * Stays null until parsed data holds a non-empty banner_list, and is passed to the TopView as
     * is.
     */
    public ArrayList bannerItems;
    public ArrayList hotItems = new ArrayList();
    public ArrayList classItems = new ArrayList();

    public TopView topView;

    /**
     * Static, so it is shared by every instance. It is set before the request is sent, and nothing
     * here resets it, so at most one fetch happens and a failed one is not repeated.
     */
    public static boolean dataLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the caller attaches the returned view.
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.circle_fragment_layout, null);
        // Stored data is parsed before setupViews so the grids fill at once. Bad JSON, or data
        // without a list, leaves the lists as they were, which is empty on a fresh instance.
        String circleData = PreferenceStore.getInstance().getString("circle_fragment_data", DEFAULT_DATA);
        try {
            JSONObject json = new JSONObject(circleData);
            parseData(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupViews(contentView);
        if (UserSession.getInstance().hasUid() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on resume, so a user id that appears after the view was created still
        // starts the one fetch.
        if (UserSession.getInstance().hasUid() && !dataLoaded) {
            dataLoaded = true;
            requestData();
        }
    }

    private void requestData() {
        // Defaults to "1" when nothing is saved.
        String version = PreferenceStore.getInstance().getString("circle_fragment_version", "1");
        try {
            // A saved version below 8 is raised to 8 and stored: "3" becomes "8", while "12"
            // stays. A non-numeric value throws, is caught, and is sent unchanged.
            if (Integer.parseInt(version) < 8) {
                version = String.valueOf(8);
                PreferenceStore.getInstance().putString("circle_fragment_version", version);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setListener((httpResponse, status, data) -> onRequestResult(httpResponse, status, data));
        httpRequest.addParam("hot_version", version);
        String url = HeaderUtils.getCircleDataUrl();
        httpRequest.send(url, HeaderUtils.addClientParams(new ArrayMap<>()));
    }

    /**
     * These static bridges let CircleResponseCallback reach parseData, which is private, and
     * setupViews.
     */
    public static void applyResponse(CircleFragment fragment, JSONObject data) {
        fragment.parseData(data);
    }

    public static void bindViews(CircleFragment fragment, ViewGroup container) {
        fragment.setupViews(container);
    }

    public final void onRequestResult(HttpResponse httpResponse, int status, Object data) {
        // Only STATUS_BODY results are handled, and their data is taken as the response text;
        // every other status is ignored.
        if (status == HttpRequest.STATUS_BODY) {
            AppUtils.parseResponse((String) data, new CircleResponseCallback(this));
        }
    }

    /**
     * Each list is replaced only when its array is present and not empty; an absent or empty array
     * keeps the current list.
     */
    private void parseData(JSONObject json) {
        JSONArray jsonArray;
        JSONObject itemJson;
        CircleItem item;
        int i;
        jsonArray = json.optJSONArray("hot_list");
        if (jsonArray == null || jsonArray.length() <= 0) {
        } else {
            ArrayList hotItems = new ArrayList();
            for (i = 0; i < jsonArray.length(); i++) {
                itemJson = jsonArray.optJSONObject(i);
                item = new CircleItem(itemJson.optString("img_url"), itemJson.optString("name"), itemJson.optString("url"), itemJson.optString("package_name"));
                hotItems.add(item);
                this.hotItems = hotItems;
            }
        }
        jsonArray = json.optJSONArray("class_list");
        if (jsonArray == null || jsonArray.length() <= 0) {
        } else {
            ArrayList tmpItems = new ArrayList();
            for (i = 0; i < jsonArray.length(); i++) {
                itemJson = jsonArray.optJSONObject(i);
                // Class items carry no package name, and banner items below carry only an image
                // and a url.
                item = new CircleItem(itemJson.optString("img_url"), itemJson.optString("name"), itemJson.optString("url"));
                tmpItems.add(item);
            }
            classItems = tmpItems;
        }
        jsonArray = json.optJSONArray("banner_list");
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        } else {
            ArrayList tmpItems = new ArrayList();
            for (i = 0; i < jsonArray.length(); i++) {
                itemJson = jsonArray.optJSONObject(i);
                item = new CircleItem(itemJson.optString("img_url"), itemJson.optString("url"));
                tmpItems.add(item);
            }
            bannerItems = tmpItems;
        }
    }

    /**
     * A null container, which happens when the fragment's view is gone during a refresh, skips all
     * binding.
     */
    public final void setupViews(ViewGroup container) {
        if (container == null) {
            return;
        }
        topView = container.findViewById(R.id.circle_view_pager);
        topView.setData(bannerItems);
        topView.setTopViewClickListener(position -> onBannerClick(position));

        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(v);
            }
        };

        int rowItems = 5;
        ViewGroup circleClassGroup = container.findViewById(R.id.circle_class_group);
        // Cleared first so that rebinding after a network refresh replaces the grid instead of
        // adding a second copy.
        circleClassGroup.removeAllViews();
        fillGrid(circleClassGroup, rowItems, classItems, itemClickListener);
        container.findViewById(R.id.circle_app_class_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClassMoreClick(v);
            }
        });
        container.findViewById(R.id.circle_app_hot_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onHotMoreClick(v);
            }
        });

        ViewGroup circleHotGroup = container.findViewById(R.id.circle_hot_group);
        circleHotGroup.removeAllViews();
        fillGrid(circleHotGroup, rowItems, hotItems, itemClickListener);
    }

    public final void onBannerClick(int position) {
        if (AppUtils.isDoubleClick()) {
            return;
        }
        if (!AppHelper.isActivityValid(getActivity())) {
            return;
        }
        // The position indexes bannerItems, the same list the TopView was given.
        CircleItem item = (CircleItem) bannerItems.get(position);
        AppUtils.openPageWithoutTitle(getActivity(), item.getUrl());
    }

    public final void onItemClick(View v) {
        if (AppUtils.isDoubleClick()) {
            return;
        }
        if (!AppHelper.isActivityValid(getActivity())) {
            return;
        }
        // The item comes from the tag fillGrid set on each cell.
        CircleItem item = (CircleItem) v.getTag();
        AppUtils.openPage(getActivity(), item.getUrl(), item.getPackageName());
    }

    public final void onClassMoreClick(View v) {
        if (!AppHelper.isActivityValid(getActivity())) {
            return;
        }
        if (AppUtils.isDoubleClick()) {
            return;
        }
        Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
        // The "index" extra uses the values CircleAPPFragment reads from its arguments: 1 for the
        // class view and 0 for the hot list.
        intent.putExtra("index", 1);
        startActivity(intent);
    }

    public final void onHotMoreClick(View v) {
        if (!AppHelper.isActivityValid(getActivity())) {
            return;
        }
        if (AppUtils.isDoubleClick()) {
            return;
        }
        Intent intent = new Intent(getActivity(), DrarobexCircleAPPActivity.class);
        intent.putExtra("index", 0);
        startActivity(intent);
    }

    // 按每行 rowItems 个条目把数据填充为网格
    public final void fillGrid(ViewGroup rootContent, int rowItems, ArrayList data, View.OnClickListener listener) {
        // itemIndex is the position within the current row. Setting it to -1 lets the loop's ++
        // bring it back to 0, which starts a new row. With 7 items and rowItems 5, row one is
        // added at item 4 and row two, holding items 5 and 6, at item 6. Empty data adds no rows.
        ViewGroup row = null;
        int itemIndex = 0;
        for (int index = 0; index < data.size(); ++index, ++itemIndex) {
            if (itemIndex == 0) {
                row = createRowLayout();
            }
            CircleItem item = (CircleItem) data.get(index);
            // Inflated without a parent, because the row adds it with explicit weighted layout
            // params.
            ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.circle_fragment_grid_view_item, null, false);
            itemLayout.setTag(item);
            ImageView image = itemLayout.findViewById(R.id.circle_fragment_grid_item_img);
            TextView textView = itemLayout.findViewById(R.id.circle_fragment_grid_item_name);
            textView.setText(item.getName());
            row.addView(itemLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            // A row is attached when it is full or when it holds the last item, so a short final
            // row is not lost.
            if (itemIndex == rowItems - 1 || index == (data.size() - 1)) {
                rootContent.addView(row);
                itemIndex = -1;
            }
            ImageLoader.with(AppHelper.getAppContext()).load(item.getImgUrl())
                    .placeholder(R.drawable.circle_default)
                    .into(image);
            itemLayout.setOnClickListener(listener);
        }
    }

    private LinearLayout createRowLayout() {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }
}
