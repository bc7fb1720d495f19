/*
 * Routes two kinds of platform callbacks according to what owner holds: activity results go to
 * listeners on a RustWebChromeClient, and window insets are written onto a MainActivity. In the
 * results role, mode picks between reducing a multiple-permission map to one granted flag and
 * passing a plain ActivityResult straight through. In the insets role, three pixel insets are
 * converted to dp, stored on the activity, and then pushed to the page through
 * syncInsetsToWebView.
 */
package com.galvivo.app;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

/**
 * Shared callback class:
 *   as an ActivityResultCallback, mode 0 forwards a multiple-permission
 *   result to the chrome client's permission listener and other modes
 *   forward an activity result to its result listener;
 *   as an OnApplyWindowInsetsListener, it records the main activity's
 *   status-bar, navigation-bar and keyboard insets in dp and syncs them to
 *   the page.
 */
public final class CallbackAdapter implements ActivityResultCallback, OnApplyWindowInsetsListener {
    /**
     * Read only by onActivityResult, where 0 selects the permission-map branch; the insets method
     * ignores it.
     */
    public final int mode;
    /**
     * Must be a RustWebChromeClient when used as a result callback and a MainActivity when used as
     * an insets listener, because each method casts it.
     */
    public final Object owner;

    public CallbackAdapter(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object value) {
        RustWebChromeClient client = (RustWebChromeClient) this.owner;
        switch (this.mode) {
            case 0:
                Map<String, Boolean> isGranted = (Map<String, Boolean>) value;
                if (client.permissionListener != null) {
                    // Starts true, so an empty map reports granted; any single false entry clears
                    // it, e.g. {camera=true, mic=false} gives false.
                    boolean allGranted = true;
                    for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                        if (!entry.getValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = client.permissionListener;
                    permissionListener.onPermissionResult(allGranted);
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) value;
                RustWebChromeClient.ActivityResultListener activityResultListener = client.activityResultListener;
                // With no listener set, the result is dropped.
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity activity = (MainActivity) this.owner;
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        // Keyboard height above the navigation bar, never negative.
        int keyboard = ime.bottom - bottomInset.bottom;
        if (keyboard < 0) {
            keyboard = 0;
        }
        Resources resources = activity.getResources();
        float density = resources.getDisplayMetrics().density;
        // Dividing by density converts pixels to dp: with ime.bottom 900, a 126 px navigation bar
        // and density 3.0, keyboard is 774 px and kbDp is 258.
        float kbDp = keyboard / density;
        activity.keyboardInsetDp = kbDp;
        activity.safeAreaTop = ((float) statusBars.top) / density;
        activity.safeAreaBottom = ((float) bottomInset.bottom) / density;
        Log.d("HiveInsets", "status=" + activity.safeAreaTop + " nav=" + activity.safeAreaBottom + " kb=" + activity.keyboardInsetDp);
        activity.syncInsetsToWebView();
        // The insets are returned unconsumed, so dispatch continues to child views.
        return insets;
    }
}
