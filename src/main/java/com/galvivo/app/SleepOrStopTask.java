/*
 * Performs one of two small jobs picked by mode: calling the page's sleep hook in a WebView, or
 * stopping HiveKeepAliveService from a Context.
 */
package com.galvivo.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

/** Mode 0 tells the page in a WebView to sleep; other modes stop the keep-alive service. */
public final class SleepOrStopTask implements Runnable {
    public final int mode;
    public final Object target;

    public SleepOrStopTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            // The && guard skips the call when the page has not defined the hook, and the null
            // callback discards the result.
            case 0:
                ((WebView) target).evaluateJavascript("window.__hiveSleepNow && window.__hiveSleepNow();", null);
                return;
            default:
                {
                    Context context = (Context) target;
                    context.stopService(new Intent(context, HiveKeepAliveService.class));
                    return;
                }
        }
    }
}
