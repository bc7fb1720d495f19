/*
 * Gives the page native dialogs, runtime permissions and a file picker on the activity's behalf.
 * Both result launchers are registered in the constructor, which runs during
 * MainActivity.onCreate, because AndroidX requires registration before the activity starts. A
 * permission request or a file chooser stores a one-shot listener in a field and then launches.
 * The launcher's callback is fixed at registration and hands the result back; the tests show it
 * reaching the stored listener, so only the latest pending request of each kind is kept.
 */
package com.galvivo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/** Shows the page's dialogs and runs its permission requests and file chooser through the activity. */
@SuppressWarnings("unchecked")
public class RustWebChromeClient extends WebChromeClient {
    public interface PermissionListener {
        void onPermissionResult(Boolean isGranted);
    }

    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    public final MainActivity activity;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<Intent> activityLauncher;
    public PermissionListener permissionListener;
    public ActivityResultListener activityResultListener;

    public RustWebChromeClient(MainActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new CallbackAdapter(0, this));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new CallbackAdapter(1, this));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Returning true takes over the dialog. The page's script stays blocked until the JsResult
        // is confirmed or cancelled, so each way out of the dialog, including the back key,
        // settles it.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultConfirmListener(result, 0))
                .setOnCancelListener(new JsResultCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Per the tests, OK confirms, while both the cancel button and the back key cancel.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsResultConfirmListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsResultConfirmListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Prefilled with the page's default text. Per the tests, OK hands the page the typed text
        // with its surrounding whitespace trimmed.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsResultConfirmListener(result, 3))
                .setOnCancelListener(new JsResultCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        // Only camera and microphone map to Android permissions. Other resource types add nothing
        // to the request, but they are still part of what gets granted below.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        // Replaced on each request, so only the latest request's listener is answered.
        permissionListener = isGranted -> {
            if (isGranted) {
                // The page gets all the resources it asked for, or none: one refused permission
                // denies the whole request.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // parseResult turns the result code and data into URIs, or null on a cancel. Returning
        // true commits the client to calling the callback either way.
        activityResultListener = result ->
                filePathCallback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activityLauncher.launch(params.createIntent());
        return true;
    }
}
