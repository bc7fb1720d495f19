package com.galvivo.app

import A.m_2
import A.p_2

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.graphics.drawable.IconCompat

class HiveKeepAliveService : Service() {
  companion object {
    const val ACTION_STOP = "com.galvivo.app.action.STOP_KEEPALIVE"
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Stop removes the notification and returns START_NOT_STICKY so the system does not restart
    // the service.
    if (intent?.action == ACTION_STOP) {
      stopForeground(Service.STOP_FOREGROUND_REMOVE)
      stopSelf()
      return Service.START_NOT_STICKY
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (J.d_2.z(nm) == null) {
        t0.a_2.e()
        val channel = J.d_2.y()
        J.d_2.B(channel)
        J.d_2.D(channel)
        nm.createNotificationChannel(channel)
      }
    }

    val contentPendingIntent: PendingIntent? = run {
      // Without a launch intent the notification has no tap action.
      val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return@run null
      PendingIntent.getActivity(
        this,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    // Disconnect sends ACTION_STOP back to this service.
    val stopIntent = Intent(this, HiveKeepAliveService::class.java).setAction(ACTION_STOP)
    val stopPendingIntent =
      PendingIntent.getService(
        this,
        1,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    val builder = p_2(this, "hive_keepalive")
    builder.e = p_2.b("Hive")
    builder.f = p_2.b("Keeping your sessions connected")
    builder.t.icon = android.R.drawable.stat_notify_sync
    builder.c(2, true)
    builder.i = -1
    builder.g = contentPendingIntent
    builder.b.add(
      m_2(
        IconCompat.b(android.R.drawable.ic_menu_close_clear_cancel),
        "Disconnect",
        stopPendingIntent,
        Bundle(),
        null,
        null
      )
    )
    val notification = builder.a()

    if (Build.VERSION.SDK_INT >= 34) {
      D.b_2.o(this, notification)
    } else {
      // A fixed id means repeated starts update the one notification instead of adding more.
      startForeground(0x4849_5645, notification) // notification id (ASCII "HIVE")
    }
    // START_STICKY asks the system to restart the service after it is killed.
    return Service.START_STICKY
  }

}
