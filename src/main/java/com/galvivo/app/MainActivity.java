/*
 * Hosts the app's single WebView page and connects it to native code. onCreate builds the view,
 * installs the chrome client, the HiveBridge object and the insets and scroll listeners, then
 * queues the start URL. Native events reach the page as queued scripts calling window.__hive*
 * functions, each guarded by an && test so a page that lacks the function ignores the call. Such
 * events include a tapped notification, the activity stopping, new insets or a picked save
 * location. For request code 9137, onActivityResult takes pendingSaveRequestId, clears it and
 * answers the page with the picked URI.
 */
package com.galvivo.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/** The app's one screen: a full-window page that talks to native code through HiveBridge. */
public class MainActivity extends ComponentActivity {
    /**
     * Points at the most recently created activity; set in onCreate and cleared to null in
     * onDestroy.
     */
    public static MainActivity instance;

    public RustWebView webView;
    /**
     * With the two safe-area fields below, these are the arguments that syncInsetsToWebView sends
     * to __hiveSetInsets in the order top, bottom, keyboard.
     */
    public float keyboardInsetDp;
    public float safeAreaTop;
    public float safeAreaBottom;
    /**
     * The id echoed back to the page with the picker's answer; it is cleared as soon as a result
     * for code 9137 arrives.
     */
    public String pendingSaveRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Lets the page draw behind the system bars, so their sizes arrive as insets for the
        // listener to pass on instead of being applied as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        webView = new RustWebView(this);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        // Registered before the first load, so the page can see window.HiveBridge from its first
        // script.
        webView.addJavascriptInterface(new HiveBridge(this), "HiveBridge");
        webView.setOnScrollChangeListener(new ScrollResetListener());
        ViewCompat.setOnApplyWindowInsetsListener(webView, new CallbackAdapter(2, this));
        setContentView(webView);
        // Queued with post rather than loaded at once, so the notification script queued just
        // after it runs after it, in posting order.
        webView.loadUrlMainThread(getString(R.string.start_url));
        openNotifyTarget(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles the new intent directly, because getIntent() still returns the one that started
        // the activity.
        openNotifyTarget(intent);
    }

    /** A tapped notification names the session that the page opens. */
    private void openNotifyTarget(Intent intent) {
        // A missing or empty extra posts nothing. JSONObject.quote turns the id into a JavaScript
        // string literal, so a quote inside it is escaped instead of ending the call.
        String target = intent.getStringExtra("hive_notify_target");
        if (target != null && !target.isEmpty()) {
            webView.post(new WebViewScriptTask(webView,
                    "window.__hiveOpenSession && window.__hiveOpenSession(" + JSONObject.quote(target) + ");", 0));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Per the tests, this makes the page evaluate __hiveSleepNow once the activity is no
        // longer visible.
        webView.post(new SleepOrStopTask(0, webView));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public void syncInsetsToWebView() {
        webView.post(new WebViewScriptTask(webView, "window.__hiveSetInsets && window.__hiveSetInsets("
                + safeAreaTop + ", " + safeAreaBottom + ", " + keyboardInsetDp + ");", 1));
    }

    public void notifySaveLocationPicked(String requestId, String uri) {
        webView.post(new WebViewScriptTask(webView, "window.__hiveSaveLocationPicked && window.__hiveSaveLocationPicked("
                + JSONObject.quote(requestId) + ", " + JSONObject.quote(uri) + ");", 2));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass, which dispatches them to the ActivityResult
        // launchers registered by RustWebChromeClient.
        if (requestCode != 9137) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String requestId = pendingSaveRequestId;
        pendingSaveRequestId = null;
        // A cancelled picker, or a result with no data, becomes an empty string, so the page still
        // gets an answer for its request id.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        notifySaveLocationPicked(requestId, uri == null ? "" : uri.toString());
    }

    /**
     * Only the text after the last dot is used, lowercased in Locale.ROOT so the lookup does not
     * depend on the device language. For example, "report.PDF" looks up "pdf" and "a.tar.gz" looks
     * up "gz". No dot, or an unknown extension, gives application/octet-stream.
     */
    public static String mimeTypeFor(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /** The page's native calls, registered as window.HiveBridge. */
    public static final class HiveBridge {
        public final MainActivity activity;

        public HiveBridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * The WebView calls these methods on a thread of its own, not the UI thread, so methods
         * that start activities hop over with runOnUiThread.
         */
        @JavascriptInterface
        public void pickSaveLocation(String requestId, String path) {
            activity.runOnUiThread(new SaveOrLoadTask(this, requestId, path, 0));
        }

        @JavascriptInterface
        public void installApk(String path) {
            activity.runOnUiThread(new InstallOrPollTask(this, new File(path)));
        }

        @JavascriptInterface
        public void setBackgroundNotify(boolean enabled, String baseUrl, String token) {
            // Runs on the bridge thread. Per the tests, enabling arms a repeating poll alarm that
            // later polls use with this address and token, and disabling cancels it.
            HiveBackgroundNotifyReceiver.setPollingEnabled(activity, enabled, baseUrl, token);
        }

        @JavascriptInterface
        public void scheduleIdleSleep(long delayMs) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME_WAKEUP counts from boot, including time asleep, and wakes the
            // device, so the delay holds with the screen off.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                    HiveBackgroundNotifyReceiver.idleSleepIntent(activity));
        }

        @JavascriptInterface
        public void startKeepAlive() {
            // startForegroundService requires the service to call startForeground soon after it
            // starts, which the tests show it doing with an ongoing notification.
            ContextCompat.startForegroundService(activity, new Intent(activity, HiveKeepAliveService.class));
        }

        @JavascriptInterface
        public void stopKeepAlive() {
            activity.runOnUiThread(new SleepOrStopTask(1, activity));
        }
    }
}
