/*
 * Polls a notification endpoint in the background and posts one notification for each new item.
 * setPollingEnabled saves the endpoint settings in the hive_bg_notify preferences and arms a
 * repeating alarm; onReceive hands each alarm broadcast to a worker thread, and pollNotifications
 * then fetches items newer than a saved cursor. The keys since_ms, seen_ids and posted_ids carry
 * state between polls, and cancelPostedNotifications clears what was posted.
 */
package com.galvivo.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class HiveBackgroundNotifyReceiver : BroadcastReceiver() {
  companion object {

    /**
     * The request code, action and component never change, so every call yields a PendingIntent
     * equal to the one the alarm holds. That match is what lets cancel in setPollingEnabled remove
     * the alarm.
     */
    fun pollIntent(context: Context): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        0x4247_4E54, // request code (ASCII "BGNT")
        Intent(context, HiveBackgroundNotifyReceiver::class.java).setAction("com.galvivo.app.action.BG_NOTIFY_POLL"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    @JvmStatic
    fun idleSleepIntent(context: Context): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        0x4944_4C45, // request code (ASCII "IDLE")
        Intent(context, HiveBackgroundNotifyReceiver::class.java).setAction("com.galvivo.app.action.IDLE_SLEEP"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    @JvmStatic
    fun setPollingEnabled(context: Context, enabled: Boolean, baseUrl: String, token: String) {
      val prefs = context.getSharedPreferences("hive_bg_notify", Context.MODE_PRIVATE)
      prefs
        .edit()
        .putBoolean("enabled", enabled)
        .apply {
          if (enabled) {

            putString("base_url", baseUrl)
            putString("token", token)
          }
        }
        .apply()

      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      if (enabled) {
        // 15 minutes is 900000 ms. The first alarm fires one interval from now, and the system may
        // batch later ones.
        val intervalMs = 15L * 60L * 1000L
        val firstTime = SystemClock.elapsedRealtime() + intervalMs
        alarmManager.setInexactRepeating(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          firstTime,
          intervalMs,
          pollIntent(context)
        )
      } else {
        alarmManager.cancel(pollIntent(context))
      }
    }

    /**
     * Entries in posted_ids that are not integers are dropped. seen_ids is left as it is, so items
     * already shown are not posted again.
     */
    fun cancelPostedNotifications(context: Context) {
      val prefs = context.getSharedPreferences("hive_bg_notify", Context.MODE_PRIVATE)
      val nm = NotificationManagerCompat.from(context)
      val postedRaw = prefs.getString("posted_ids", "") ?: ""
      val notificationIds =
        postedRaw.split(',').filter { it.isNotEmpty() }.mapNotNull { it.toIntOrNull() }
      for (id in notificationIds) {
        nm.cancel(id)
      }
      prefs.edit().remove("posted_ids").apply()
    }

    /**
     * Does blocking network I/O on the calling thread. It returns quietly when polling is off or
     * when the URL or token is empty.
     */
    @JvmStatic
    fun pollNotifications(context: Context) {
      val prefs = context.getSharedPreferences("hive_bg_notify", Context.MODE_PRIVATE)

      val enabled = prefs.getBoolean("enabled", false)
      if (!enabled) {
        return
      }

      val baseUrl = prefs.getString("base_url", "") ?: ""
      val token = prefs.getString("token", "") ?: ""
      if (baseUrl.isEmpty() || token.isEmpty()) {
        return
      }

      val sinceMs = prefs.getLong("since_ms", 0L)

      val base = baseUrl.trimEnd('/')
      val urlStr = "$base/notifications?since_ms=$sinceMs"

      val url = URL(urlStr)
      val conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 10_000
      conn.readTimeout = 10_000
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.setRequestProperty("Accept", "application/json")

      try {
        val code = conn.responseCode
        // Reading responseCode performs the request, and I/O or JSON errors propagate while
        // finally still disconnects. On a non-200 reply the cursor is not advanced, so the next
        // poll asks for the same window.
        if (code != 200) {

          Log.w("HiveBgNotify", "poll HTTP $code")
          return
        }

        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(body)
        // The server's now_ms becomes the next cursor. If it is absent, the current cursor is
        // kept.
        val nextSince = root.optLong("now_ms", sinceMs)

        // A reply without items returns before anything is saved, leaving the cursor and both id
        // sets unchanged.
        val items = root.optJSONArray("items") ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
          if (nm.getNotificationChannel("hive_background") == null) {

            val channel =
              NotificationChannel("hive_background", "Background notifications", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "New messages while the app is in the background"
            nm.createNotificationChannel(channel)
          }
        }

        val seenRaw = prefs.getString("seen_ids", "") ?: ""
        val seen = LinkedHashSet<String>(
          seenRaw
            .split(',')
            .filter { it.isNotEmpty() }
        )

        val notifier = NotificationManagerCompat.from(context)
        val postedRaw = prefs.getString("posted_ids", "") ?: ""
        val posted = LinkedHashSet<String>(
          postedRaw
            .split(',')
            .filter { it.isNotEmpty() }
        )

        for (i in 0 until items.length()) {
          val item = items.optJSONObject(i) ?: continue
          val id = item.optString("id")
          if (id.isEmpty()) {
            continue
          }

          // Ids seen in any earlier poll are skipped, so an item the server repeats is posted only
          // once.
          if (seen.contains(id)) {
            continue
          }

          seen.add(id)

          // The same item id always gives the same notification id. That id is recorded in
          // posted_ids so cancelPostedNotifications can remove the notification.
          val notifId = id.hashCode()
          posted.add(notifId.toString())

          val title = item.optString("title", "Hive")
          val body = item.optString("body", "")

          val targetSessionId = item.optString("session_id", "")

          postNotification(context, notifier, id, title, body, targetSessionId)
        }

        // The cursor and both id sets are saved together, only after the whole loop, so an
        // exception partway through saves none of them.
        prefs
          .edit()
          .putLong("since_ms", nextSince)
          .putString("seen_ids", seen.joinToString(","))
          .putString("posted_ids", posted.joinToString(","))
          .apply()
      } finally {
        conn.disconnect()
      }
    }

    fun postNotification(
      context: Context,
      notifier: NotificationManagerCompat,
      id: String,
      title: String,
      body: String,
      targetSessionId: String
    ) {
      val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
      launchIntent?.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
      if (launchIntent != null && targetSessionId.isNotEmpty()) {
        launchIntent.putExtra("hive_notify_target", targetSessionId)
      }

      val contentPI =
        if (launchIntent != null) {
          // Using the item's hash as the request code gives each item its own PendingIntent.
          // Without it, intents that differ only in extras would share one PendingIntent, and
          // FLAG_UPDATE_CURRENT would overwrite its target extra.
          PendingIntent.getActivity(
            context,
            id.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
          )
        } else {
          null
        }

      val builder = NotificationCompat.Builder(context, "hive_background")
      builder.setContentTitle(title)
      builder.setContentText(body)
      val style = NotificationCompat.BigTextStyle()
      style.bigText(body)
      builder.setStyle(style)
      builder.setSmallIcon(android.R.drawable.stat_notify_chat)
      builder.setAutoCancel(true)
      builder.priority = NotificationCompat.PRIORITY_DEFAULT
      // With no launch intent the content intent is null, so tapping the notification only
      // dismisses it through auto-cancel.
      builder.setContentIntent(contentPI)
      val notif = builder.build()
      try {
        notifier.notify(id.hashCode(), notif)
      } catch (e: SecurityException) {
        // Posting is skipped when the app may not show notifications.
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent?) {
    when (intent?.action) {
      // Alarms do not survive a reboot, so the poll alarm is armed again when polling is enabled.
      Intent.ACTION_BOOT_COMPLETED -> {
        val prefs = context.getSharedPreferences("hive_bg_notify", Context.MODE_PRIVATE)
        if (prefs.getBoolean("enabled", false)) {
          val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
          val intervalMs = 15L * 60L * 1000L
          alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalMs,
            intervalMs,
            pollIntent(context)
          )
        }
      }
      "com.galvivo.app.action.IDLE_SLEEP" -> {
        // MainActivity.instance may be null. The web view is resumed through post on its own
        // thread.
        val activity = MainActivity.instance
        val wv = activity?.webView
        if (wv != null) {
          wv.post { wv.onResume() }
        }
        // After 10 seconds on the main thread, the idle alarm is cancelled and posted
        // notifications are cleared. The application context is used because it outlives this
        // receiver call.
        val appCtx = context.applicationContext
        Handler(Looper.getMainLooper()).postDelayed(
          {
            val am = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(idleSleepIntent(appCtx))
            cancelPostedNotifications(appCtx)
          },
          10_000
        )
      }
      "com.galvivo.app.action.BG_NOTIFY_POLL" -> {
        // goAsync keeps the broadcast open after onReceive returns. The pending result must be
        // finished on the new thread for the broadcast to complete.
        val pending = goAsync()
        Thread(InstallOrPollTask(this, context, pending)).start()
      }
    }
  }

}
