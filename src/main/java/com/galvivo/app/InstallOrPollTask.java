/*
 * Carries one of two jobs, selected by which constructor built it: opening the system package
 * installer for a downloaded APK, or running a notification poll for a broadcast receiver that has
 * gone asynchronous. The fields primary and secondary hold different types in each mode, and run
 * casts them to match.
 */
package com.galvivo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Mode 0 opens the system installer for a downloaded APK; mode 1 runs a
 * background notification poll and then finishes the receiver's pending
 * result.
 */
public final class InstallOrPollTask implements Runnable {
    public final int mode;
    public final Object primary;
    public final Object secondary;

    public InstallOrPollTask(HiveBackgroundNotifyReceiver receiver, Context ctx, BroadcastReceiver.PendingResult pending) {
        this.mode = 1;
        this.primary = ctx;
        this.secondary = pending;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.HiveBridge bridge = (MainActivity.HiveBridge) this.primary;
                File file = (File) this.secondary;
                MainActivity activity = bridge.activity;
                // The authority is the package name plus ".fileprovider", which must match a
                // FileProvider declared for this app; the file must lie under one of that
                // provider's configured paths, or getUriForFile throws.
                Uri ir = FileProvider.getUriForFile(activity, String.valueOf(activity.getPackageName()).concat(".fileprovider"), file);
                Intent ii = new Intent("android.intent.action.VIEW");
                ii.setDataAndType(ir, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI that the FileProvider
                // returned.
                ii.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(ii);
                return;

            default:
                Context ctx = (Context) this.primary;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) this.secondary;
                try {
                    HiveBackgroundNotifyReceiver.pollNotifications(ctx);
                } catch (Throwable t) {
                    String msg = t.getMessage();
                    // Throwables with no message are logged by class name, e.g. "poll failed:
                    // NullPointerException".
                    if (msg == null) msg = t.getClass().getSimpleName();
                    Log.w("HiveBgNotify", "poll failed: ".concat(msg));
                } finally {
                    // Release the receiver's pending result regardless of
                    // outcome.
                    pending.finish();
                }
                return;
        }
    }

    public InstallOrPollTask(MainActivity.HiveBridge bridge, File file) {
        this.mode = 0;
        this.primary = bridge;
        this.secondary = file;
    }
}
