/*
 * Runs as a foreground service that shows an ongoing low-priority notification with a Disconnect
 * action. Tapping that action sends ACTION_STOP back to this service, which removes the
 * notification and stops itself.
 */
package com.galvivo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.graphics.drawable.IconCompat

class HiveKeepAliveService : Service() {
  companion object {
    const val ACTION_STOP = "com.galvivo.app.action.STOP_KEEPALIVE"
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // START_NOT_STICKY keeps the system from recreating the service after this stop.
    if (intent?.action == ACTION_STOP) {
      stopForeground(Service.STOP_FOREGROUND_REMOVE)
      stopSelf()
      return Service.START_NOT_STICKY
    }

    // Notification channels exist from API 26. This channel is created once, at low importance and
    // without a badge.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.getNotificationChannel("hive_keepalive") == null) {
        val channel = NotificationChannel("hive_keepalive", "Keep-alive", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Shown while sessions are kept connected"
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
      }
    }

    val contentPendingIntent: PendingIntent? = run {
      // Without a launch intent the content intent is null, so tapping the notification opens
      // nothing.
      val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return@run null
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    val stopIntent = Intent(this, HiveKeepAliveService::class.java).setAction(ACTION_STOP)
    // getService delivers the stop intent to onStartCommand, where the first branch handles it.
    val stopPendingIntent =
      PendingIntent.getService(
        this,
        1,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    val builder = NotificationCompat.Builder(this, "hive_keepalive")
    builder.setContentTitle("Hive")
    builder.setContentText("Keeping your sessions connected")
    builder.setSmallIcon(android.R.drawable.stat_notify_sync)
    builder.setOngoing(true)
    builder.priority = NotificationCompat.PRIORITY_LOW
    builder.setContentIntent(contentPendingIntent)
    builder.addAction(
      NotificationCompat.Action(
        IconCompat.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
        "Disconnect",
        stopPendingIntent,
      )
    )
    val notification = builder.build()

    // From API 34, startForeground must name a foreground service type. Both branches use the same
    // notification id, so each start updates the notification rather than adding another.
    if (Build.VERSION.SDK_INT >= 34) {
      ServiceCompat.startForeground(this, 0x4849_5645, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(0x4849_5645, notification) // notification id (ASCII "HIVE")
    }
    // START_STICKY lets the system restart the service with a null intent. That intent takes the
    // non-stop path and shows the notification again.
    return Service.START_STICKY
  }

}
