/*
 * Shows one help-center article in a WebView. startActivity puts the title and a relative path
 * from ArticleHttp.getArticleUrlAddress into the Intent. onCreate then puts EweiDeskInfo's host in
 * front and adds the token as a _token query parameter. setupWebView extends the user agent,
 * enables JavaScript and DOM storage, and loads the page with one extra header. Links are kept
 * inside the same WebView.
 */
package com.valnerio.sdk.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnerio.sdk.R;
import com.valnerio.sdk.base.BaseActivity;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.http.ArticleHttp;
import com.valnerio.sdk.utility.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 文章详情
 */
public class ArticleDetailWebBrowserActivity extends BaseActivity {
    /**
     * Both fields are filled in onCreate before setupWebView reads them.
     */
    private String title = "";
    private String url = "";

    /**
     * 打开文章详情
     */
    public static void startActivity(@NonNull Context context, String title, @NonNull String topicType, @NonNull Integer articleId) {
        Intent intent = new Intent(context, ArticleDetailWebBrowserActivity.class);
        intent.putExtra("article_webbrowser_title", title);
        // Only the relative path goes into the Intent, so the host and token are read when the
        // activity is created, not when it is launched.
        intent.putExtra("article_webbrowser_url", ArticleHttp.getArticleUrlAddress(topicType, articleId));
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail_web_browser);

        // 设置透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        title = getIntent().getStringExtra("article_webbrowser_title");
        url = EweiDeskInfo.getmHost();
        url += getIntent().getStringExtra("article_webbrowser_url");
        url += String.format("?_token=%1$s", EweiDeskInfo.getmToken());

        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        initTitle(title);

        WebView webBrowser = findViewById(R.id.web_browser);
        Map<String, String> header = new HashMap<>();
        // This header goes only with this first loadUrl. Later link loads in
        // shouldOverrideUrlLoading call loadUrl without headers.
        header.put("SDK", "UA");
        // Appends to the WebView's default agent. For example, "<default> EweiSDK(Android/x)",
        // where x is whatever Utils.getVersion returns.
        StringBuffer sbUA = new StringBuffer(webBrowser.getSettings().getUserAgentString());
        sbUA.append(" EweiSDK(Android/");
        sbUA.append(Utils.getVersion(this));
        sbUA.append(")");

        webBrowser.getSettings().setUserAgentString(sbUA.toString());
        webBrowser.getSettings().setJavaScriptEnabled(true);
        webBrowser.getSettings().setAllowFileAccess(false);
        webBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // 是否启用DOM
        webBrowser.getSettings().setDomStorageEnabled(true);

        // 隐藏滚动条
        webBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webBrowser.loadUrl(url, header);

        webBrowser.setWebViewClient(new ArticleWebViewClient());
        webBrowser.setWebChromeClient(new ArticleWebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView.setWebContentsDebuggingEnabled exists only from KitKat (API 19), hence the
            // version check. Remote debugging follows EweiDeskInfo.isDebug().
            WebView.setWebContentsDebuggingEnabled(EweiDeskInfo.isDebug());
        }
    }

    /**
     * 网页加载监听事件
     */
    private class ArticleWebViewClient extends WebViewClient {

        /**
         * Loading the link here and returning true keeps every navigation inside this WebView
         * instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

    }

    private class ArticleWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    }
}
