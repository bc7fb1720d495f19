package com.galvivo.app;

import android.content.Context;
import android.webkit.WebView;

import java.util.Map;

/** The app's page view: JavaScript and DOM storage on, URLs loaded on the UI thread. */
public class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public void loadUrlMainThread(String url) {
        post(new WebViewScriptTask(this, url, 3));
    }

    public void loadUrlMainThread(String url, Map<String, String> headers) {
        post(new SaveOrLoadTask(this, url, headers, 1));
    }
}
