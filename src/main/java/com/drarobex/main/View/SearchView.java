package com.drarobex.main.View;

import android.app.Activity;

import unnamed.AppUtils;

/**
 * Context: 搜索入口，打开用户输入的链接，否则用搜索引擎查询输入的文字
 */
public class SearchView {

    public static final String SEARCH_URL = "https://www.google.com/search?q=";

    public static void startSearch(Activity activity, String text) {
        String query = text.trim();
        if (query.length() == 0) {
            return;
        }
        if (AppUtils.isWebLink(query)) {
            if (!query.startsWith("http://") && !query.startsWith("https://")) {
                query = "https://" + query;
            }
            AppUtils.openPageWithTitle(activity, query);
        } else {
            AppUtils.openPageWithTitle(activity, SEARCH_URL + AppUtils.urlEncode(query));
        }
    }
}
