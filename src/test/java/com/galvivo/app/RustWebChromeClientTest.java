/*
 * Tests the chrome client that MainActivity installs. Each page dialog settles its JsResult as OK
 * or cancel, and camera and microphone requests go through Android's permission dialog and are
 * granted or denied as a whole. A file chooser's result reaches the page's callback. Small
 * subclasses and reflection proxies supply what the WebView normally provides: a
 * PermissionRequest, FileChooserParams and the factory provider that parses chooser results.
 */
package com.galvivo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RustWebChromeClientTest {
    private MainActivity activity;
    private WebChromeClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client that MainActivity registered in onCreate, with its launchers already tied to
        // this activity.
        client = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * The outcome of each dialog, in order: "ok " plus the string result, "cancel", or "open" if
     * the dialog left the result unsettled.
     */
    private final List<String> settled = new ArrayList<>();

    /** Shows a page dialog (0 alert, 1 confirm, 2 prompt) and settles it with a button, or 0 for the back key. */
    private void dialog(int kind, int button, String typed) {
        // The receiver does nothing; Robolectric's shadow records whether the result was confirmed
        // or cancelled.
        JsPromptResult result = new JsPromptResult(r -> { });
        if (kind == 0) {
            assertTrue(client.onJsAlert(activity.webView, "", "Saved", result));
        } else if (kind == 1) {
            assertTrue(client.onJsConfirm(activity.webView, "", "Delete?", result));
        } else {
            assertTrue(client.onJsPrompt(activity.webView, "", "Name?", "  Ann ", result));
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Only prompts have a text field, and typed text replaces the prefilled default.
        if (typed != null) {
            ((EditText) shadowOf(shown).getView()).setText(typed);
        }
        // Button 0 stands for the back key, which cancels the dialog and so goes through its
        // cancel listener.
        if (button == 0) {
            shown.onBackPressed();
        } else {
            shown.getButton(button).performClick();
        }
        // Runs anything the click posted before checking that the dialog is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // Alerts and confirms settle without a string, so their OK shows as "ok null".
        settled.add(shadowOf(result).wasCancelled() ? "cancel" : result.getResult() ? "ok " + result.getStringResult() : "open");
    }

    @Test
    public void pageDialogsSettleTheirResults() {
        int ok = DialogInterface.BUTTON_POSITIVE;
        int cancel = DialogInterface.BUTTON_NEGATIVE;
        dialog(0, ok, null);
        dialog(0, 0, null);
        dialog(1, ok, null);
        dialog(1, cancel, null);
        dialog(1, 0, null);
        dialog(2, ok, null);
        dialog(2, ok, " Bo\n");
        dialog(2, cancel, "x");
        dialog(2, 0, "x");
        // The prompt's default "  Ann " comes back trimmed as Ann, and the typed " Bo\n" comes
        // back as Bo. The back key cancels every dialog, alerts included.
        assertEquals("[ok null, cancel, ok null, cancel, cancel, ok Ann, ok Bo, cancel, cancel]", settled.toString());
    }

    /** A page's permission request, as the WebView hands it over. */
    private static final class PageRequest extends PermissionRequest {
        /**
         * The resources the page asks for, handed to the client unchanged.
         */
        final String[] resources;
        /**
         * Each grant or deny call in order, so the test sees exactly how many answers the page
         * got.
         */
        final List<String> answers = new ArrayList<>();

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("http://localhost:8080/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
        @Override public void deny() { answers.add("deny"); }
    }

    private PageRequest request(int micResult) {
        // Camera first, microphone second: the permissions asked for must follow that order.
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        client.onPermissionRequest(request);
        // Android answers through the permission dialog's activity result.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The names the client asked for, read back from the permission dialog's intent.
        String[] asked = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
        // Camera is always granted here, and micResult decides the microphone.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, micResult}));
        return request;
    }

    @Test
    public void cameraAndMicrophoneGrantedGrantThePageAndARefusalDenies() {
        // With both granted, the page gets every resource it asked for, joined in order.
        assertEquals("[grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "," + PermissionRequest.RESOURCE_AUDIO_CAPTURE + "]",
                request(PackageManager.PERMISSION_GRANTED).answers.toString());
        // A refused microphone denies the whole request, camera included.
        assertEquals("[deny]", request(PackageManager.PERMISSION_DENIED).answers.toString());
    }

    /** The page's file input, as the WebView hands it over. */
    private static final class PageFileInput extends WebChromeClient.FileChooserParams {
        /**
         * An input for opening one image; createIntent gives the intent the client launches.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** The device's WebView, which Robolectric lacks, reading a chooser's result as Android's does. */
    private static void installWebViewProvider() throws Exception {
        // FileChooserParams.parseResult asks the WebView provider's statics to parse the result,
        // and this provider returns the same statics for any call.
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, a) ->
                (int) a[0] == Activity.RESULT_OK && a[1] != null ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class}, (p, m, a) -> statics);
        // sProviderInstance is the provider that WebViewFactory caches, so setting it makes later
        // lookups return this proxy.
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, provider);
    }

    @Test
    public void fileChooserHandsThePickedUriToThePage() throws Exception {
        // Installed before the chooser runs, because parsing its result goes through the provider.
        installWebViewProvider();
        List<Uri[]> received = new ArrayList<>();
        assertTrue(client.onShowFileChooser(activity.webView, received::add, new PageFileInput()));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // An OK result with a URI reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, received.get(0));

        client.onShowFileChooser(activity.webView, received::add, new PageFileInput());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel still calls the callback, with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }
}
