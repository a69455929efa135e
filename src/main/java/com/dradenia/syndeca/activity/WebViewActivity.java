package com.dradenia.syndeca.activity;

/**
 * WebActivity for callers that give the page in the "url" extra.
 */
public class WebViewActivity extends WebActivity {

    @Override
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }
}
