/*
 * Runs one of two jobs picked by mode, with target, text and extra read as different types in each
 * mode: a save-location request through the create-document picker, or a WebView URL load with a
 * header map.
 */
package com.galvivo.app;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.Map;

/**
 * Mode 0 asks the user where to save a file through the create-document
 * picker; other modes load a URL with additional HTTP headers.
 */
public final class SaveOrLoadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final String text;
    public final Object extra;

    public SaveOrLoadTask(Object target, String text, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.text = text;
        this.extra = extra;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (mode) {
            case 0:
                {
                    MainActivity.HiveBridge bridge = (MainActivity.HiveBridge) target;
                    String path = (String) extra;
                    MainActivity activity = bridge.activity;
                    // Stored before launching the picker, and cleared again if the launch fails.
                    activity.pendingSaveRequestId = text;
                    String suggestedName = new File(path).getName();
                    // Only the last path segment is offered as the title, e.g.
                    // "/sdcard/x/report.pdf" gives "report.pdf"; an empty path gives an empty
                    // name, which falls back to "download".
                    String name = suggestedName.length() == 0 ? "download" : suggestedName;
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType(MainActivity.mimeTypeFor(name));
                    intent.putExtra("android.intent.extra.TITLE", name);
                    try {
                        activity.startActivityForResult(intent, 9137);
                    } catch (Throwable e2) {
                        Log.w("HiveSave", "create-document picker failed", e2);
                        activity.pendingSaveRequestId = null;
                        // The request is answered with an empty location so it does not stay
                        // pending.
                        activity.notifySaveLocationPicked(text, "");
                    }
                    return;
                }
            // Other modes expect target to be a RustWebView and extra a map of header names to
            // values.
            default:
                ((RustWebView) target).loadUrl(text, (Map<String, String>) extra);
                return;
        }
    }
}
