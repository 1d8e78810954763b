/*
 * Shows a web page inside this screen. It loads the "url" extra into a WebView with JavaScript and
 * DOM storage on. An optional title bar follows the page's title. The back key steps back through
 * the page history before it closes the screen.
 */
package com.drarobex.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.abglvcha.main.R;

/**
 * Context: 网页页面。extra "url" 为要打开的地址，"need_title" 为 true 时显示带网页标题的标题栏
 */
public class DrarobexWebActivity extends BaseActivity {
    public WebView webView;
    public TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.web_activity_web_view);
        titleView = findViewById(R.id.web_activity_title);
        boolean needTitle = getIntent().getBooleanExtra("need_title", false);
        // The title group is GONE unless the intent asks for it. titleView still gets each page
        // title, but it is not shown.
        findViewById(R.id.web_activity_title_group).setVisibility(needTitle ? View.VISIBLE : View.GONE);
        findViewById(R.id.web_activity_back).setOnClickListener(v -> finish());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }
        });
        String url = getIntent().getStringExtra("url");
        // Without a "url" extra, the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key leaves the screen only once the WebView has no earlier page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
