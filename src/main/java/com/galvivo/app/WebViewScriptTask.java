package com.galvivo.app;

import android.webkit.WebView;

/**
 * Runs a script or URL on a WebView.
 *
 * [mode] picks what is done with the string:
 *   0 -> `wv.evaluateJavascript(js, null)`
 *   1 -> `wv.scrollTo(0,0); wv.evaluateJavascript(js, null)`
 *   2 -> `wv.evaluateJavascript(js, null)`
 *   otherwise -> `wv.loadUrl(js)`
 */
public final class WebViewScriptTask implements Runnable {
    public final int mode;
    public final WebView wv;
    public final String js;

    public WebViewScriptTask(WebView wv, String js, int mode) {
        this.mode = mode;
        this.wv = wv;
        this.js = js;
    }

    /**
     * Runs WebView calls, so it must run on the thread that owns the WebView, normally posted to
     * the UI thread.
     */
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                wv.evaluateJavascript(js, null);
                return;
            case 1:
                // The scroll reset happens before the script runs.
                wv.scrollTo(0, 0);
                wv.evaluateJavascript(js, null);
                return;
            case 2:
                wv.evaluateJavascript(js, null);
                return;
            // Any mode outside 0 to 2 treats the string as a URL, not a script.
            default:
                wv.loadUrl(js);
                return;
        }
    }
}
