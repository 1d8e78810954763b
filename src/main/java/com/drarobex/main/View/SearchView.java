/*
 * Trims the typed text and ignores it if nothing is left. Links get a scheme if they lack one and
 * open in the in-app page with a title. Any other text becomes a system web-search intent.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import unnamed.AppUtils;

/**
 * Context: 搜索入口，打开用户输入的链接，否则交给系统的网页搜索查询输入的文字
 */
public class SearchView {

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
            activity.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
        }
    }
}
