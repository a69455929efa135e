package com.dradenia.syndeca.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "initial_url" extra in a WebView; links open in the same view.
 */
public class WebActivity extends SyndecaRoboActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getUrl());
    }

    protected String getUrl() {
        return getIntent().getStringExtra("initial_url");
    }
}
