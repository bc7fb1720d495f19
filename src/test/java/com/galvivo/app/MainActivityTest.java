/*
 * Tests MainActivity's wiring under Robolectric: page load, bridge registration, insets, the
 * save-location picker, APK install, notification targets, stop and scroll handling. Most messages
 * to the page are posted to the WebView, so the checks idle the main looper and then read the last
 * evaluated script.
 */
package com.galvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that later lifecycle steps and new intents drive the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.HiveBridge bridge;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (MainActivity.HiveBridge) shadowOf(activity.webView).getJavascriptInterface("HiveBridge");
        // Runs the posted start-URL load and any scripts queued during setup.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startOpensThePageWithTheBridge() {
        // The start_url string resource as the test build resolves it.
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        assertSame(activity, bridge.activity);
        assertSame(activity.webView, shadowOf(activity).getContentView());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInDp() {
        // The 72 px status bar gives a top of 24.0 and the 48 px navigation bar a bottom of 16.0.
        // The 822 px keyboard is 274 dp, less the 16 dp the navigation bar already covers, giving
        // 258.0.
        ViewCompat.dispatchApplyWindowInsets(activity.webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 822))
                .build());
        assertEquals("window.__hiveSetInsets && window.__hiveSetInsets(24.0, 16.0, 258.0);", lastScript());

        // No status bar gives a top of 0.0. A 30 px keyboard is 10 dp, smaller than the 16 dp
        // navigation bar, so the keyboard inset floors at 0.0.
        ViewCompat.dispatchApplyWindowInsets(activity.webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 30))
                .build());
        assertEquals("window.__hiveSetInsets && window.__hiveSetInsets(0.0, 16.0, 0.0);", lastScript());
    }

    @Test
    public void saveLocationPickedReachesThePage() {
        // Robolectric's MimeTypeMap starts empty, so pdf must be registered before mimeTypeFor can
        // find it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The picker is a create-document intent titled with the path's last segment and typed by
        // mimeTypeFor.
        bridge.pickSaveLocation("r1", "/a/b/report.pdf");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", picker.intent.getType());
        // Answering the started intent goes through onActivityResult with its request code, and
        // JSONObject.quote escapes each slash as \/.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://docs/report.pdf")));
        assertEquals("window.__hiveSaveLocationPicked && window.__hiveSaveLocationPicked(\"r1\", \"content:\\/\\/docs\\/report.pdf\");",
                lastScript());

        // An empty path falls back to the title download and the generic octet-stream type.
        bridge.pickSaveLocation("r2", "");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("download", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", picker.intent.getType());
        // A cancelled picker still answers the page, with an empty URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.__hiveSaveLocationPicked && window.__hiveSaveLocationPicked(\"r2\", \"\");", lastScript());

        // With activity checks on, starting an intent that nothing resolves throws. The request
        // then fails at once: pendingSaveRequestId is cleared and r3 is answered with an empty
        // URI, with no picker shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.pickSaveLocation("r3", "/a/notes.txt");
        assertNull(activity.pendingSaveRequestId);
        assertEquals("window.__hiveSaveLocationPicked && window.__hiveSaveLocationPicked(\"r3\", \"\");", lastScript());
    }

    @Test
    public void installApkOpensTheInstallerThroughTheFileProvider() {
        // A file in the cache directory is exposed through the app's file-provider authority under
        // the cache path, and the installer is granted read permission.
        bridge.installApk(new File(activity.getCacheDir(), "update.apk").getPath());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.galvivo.app.fileprovider/cache/update.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void notificationTargetReachesThePage() {
        // The quote inside the id arrives escaped, so it cannot end the string literal.
        String open = "window.__hiveOpenSession && window.__hiveOpenSession(\"s\\\"1\");";
        controller.newIntent(new Intent().putExtra("hive_notify_target", "s\"1"));
        assertEquals(open, lastScript());

        // A cold launch carrying the extra opens the session too, from onCreate.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("hive_notify_target", "s\"1")).create();
        // Insets aside, so that the target is the last script the page gets.
        ViewCompat.setOnApplyWindowInsetsListener(launch.get().webView, null);
        launch.start().resume().visible();
        idle();
        assertEquals(open, shadowOf(launch.get().webView).getLastEvaluatedJavascript());

        // A marker script: if the missing or empty extras posted anything, it would replace before
        // as the last script.
        activity.webView.evaluateJavascript("before", null);
        controller.newIntent(new Intent());
        controller.newIntent(new Intent().putExtra("hive_notify_target", ""));
        assertEquals("before", lastScript());
    }

    @Test
    public void stoppingTellsThePageToSleep() {
        // Stopping posts the page's sleep call.
        controller.pause().stop();
        assertEquals("window.__hiveSleepNow && window.__hiveSleepNow();", lastScript());
    }

    @Test
    public void loadUrlMainThreadLoadsWithAndWithoutHeaders() {
        // Loads are posted, so the looper must idle before the loaded URL is read.
        activity.webView.loadUrlMainThread("http://localhost:8080/a");
        idle();
        assertEquals("http://localhost:8080/a", shadowOf(activity.webView).getLastLoadedUrl());
        activity.webView.loadUrlMainThread("http://localhost:8080/b", Collections.singletonMap("X-Hive", "1"));
        idle();
        assertEquals("http://localhost:8080/b", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-Hive", "1"), shadowOf(activity.webView).getLastAdditionalHttpHeaders());
    }

    @Test
    public void scrolledWebViewReturnsToOrigin() {
        // The scroll listener pulls the view straight back to 0,0 synchronously, with no idling
        // needed.
        activity.webView.scrollTo(40, 300);
        assertEquals(0, activity.webView.getScrollX());
        assertEquals(0, activity.webView.getScrollY());
    }
}
