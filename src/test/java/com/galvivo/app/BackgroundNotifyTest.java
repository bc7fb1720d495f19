/*
 * Tests background notifications end to end against a local HTTP server. setBackgroundNotify arms
 * or cancels a repeating poll alarm. A poll broadcast makes the receiver fetch /notifications with
 * the saved since_ms and a bearer token, post one notification per item and store the server's
 * now_ms. Boot, idle sleep and keep-alive are driven the same way, through the bridge. Each test
 * sets the server's shared state (requests, status and answer) before it polls.
 */
package com.galvivo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundNotifyTest {
    /**
     * One entry per request the server received, written as the path with its query, a space, then
     * the Authorization header.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them
     * between polls.
     */
    private volatile int status = 200;
    private volatile String answer;
    private HttpServer server;
    private String baseUrl;

    private Application app;
    private MainActivity activity;
    private MainActivity.HiveBridge bridge;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notifications", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // answer must be set before any poll reaches the server, or the handler fails on null.
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same bridge object the page would call, taken from the WebView's registered
        // interfaces.
        bridge = (MainActivity.HiveBridge) shadowOf(activity.webView).getJavascriptInterface("HiveBridge");
        // The receiver's preference file; its since_ms value is the polling cursor that the tests
        // check.
        prefs = app.getSharedPreferences("hive_bg_notify", Context.MODE_PRIVATE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String item(String id, String sessionId) {
        return "{\"id\": \"" + id + "\", \"title\": \"Title " + id + "\", \"body\": \"Body " + id + "\", \"session_id\": \"" + sessionId + "\"}";
    }

    /** Sends the poll alarm's broadcast to the app's receiver as Android does, and waits for the poll. */
    private void poll() throws Exception {
        // Sending the PendingIntent that the alarm carries delivers the same broadcast the alarm
        // would.
        HiveBackgroundNotifyReceiver.Companion.pollIntent(app).send();
        idle();
        // The receiver finishes asynchronously, so the test waits up to 10 seconds for each
        // registered HiveBackgroundNotifyReceiver's pending result before idling again to run what
        // it posted.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.broadcastReceiver instanceof HiveBackgroundNotifyReceiver) {
                shadowOf(shadowOf(registered.broadcastReceiver).getOriginalPendingResult()).getFuture().get(10, TimeUnit.SECONDS);
            }
        }
        idle();
    }

    @Test
    public void setBackgroundNotifyArmsAndCancelsThePollAlarm() {
        bridge.setBackgroundNotify(true, baseUrl, "tok");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 15 minutes in milliseconds, which is 900000.
        assertEquals(15 * 60 * 1000L, alarm.interval);
        // PendingIntent equality shows that the alarm fires the receiver's own poll intent.
        assertEquals(HiveBackgroundNotifyReceiver.Companion.pollIntent(app), alarm.operation);

        bridge.setBackgroundNotify(false, "", "");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pollPostsEachNewItemOnce() throws Exception {
        bridge.setBackgroundNotify(true, baseUrl, "tok");
        answer = "{\"now_ms\": 1000, \"items\": [" + item("a", "s1") + "]}";
        poll();
        // Empty preferences give since_ms=0 on the first poll, and the token arrives as a bearer
        // Authorization header.
        assertEquals("[/notifications?since_ms=0 Bearer tok]", requests.toString());
        // The cursor moves to the server's now_ms, not to the device clock.
        assertEquals(1000L, prefs.getLong("since_ms", 0));
        assertNotNull(notifications.getNotificationChannel("hive_background"));
        // Each notification's id is the String.hashCode of its item id, so a repeated item reuses
        // its own id.
        Notification posted = shadowOf(notifications).getNotification("a".hashCode());
        assertEquals("Title a", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body a", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is the item's session id, in the extra that MainActivity.openNotifyTarget
        // reads.
        assertEquals("s1", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("hive_notify_target"));

        answer = "{\"now_ms\": 2000, \"items\": [" + item("a", "s1") + ", " + item("b", "s2") + "]}";
        poll();
        assertEquals("/notifications?since_ms=1000 Bearer tok", requests.get(1));
        // Item a comes back alongside b, yet the count is 2, not 3.
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(2000L, prefs.getLong("since_ms", 0));

        // A failing status leaves both the notifications and the cursor alone, so the cursor stays
        // at 2000.
        status = 500;
        answer = "{\"now_ms\": 3000, \"items\": [" + item("c", "s3") + "]}";
        poll();
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(2000L, prefs.getLong("since_ms", 0));

        // With polling off, the broadcast still arrives, but no fourth request reaches the server.
        bridge.setBackgroundNotify(false, "", "");
        poll();
        assertEquals(3, requests.size());
    }

    @Test
    public void bootRearmsThePollAlarmOnlyWhenPollingIsOn() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        bridge.setBackgroundNotify(true, baseUrl, "tok");
        // get, unlike peek, removes the alarm armed by enabling, so any alarm found after boot was
        // armed again by the boot broadcast.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(boot);
        idle();
        assertEquals(HiveBackgroundNotifyReceiver.Companion.pollIntent(app), alarms.peekNextScheduledAlarm().operation);

        bridge.setBackgroundNotify(false, "", "");
        app.sendBroadcast(boot);
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void idleSleepResumesThePageThenClearsNotifications() throws Exception {
        bridge.setBackgroundNotify(true, baseUrl, "tok");
        answer = "{\"now_ms\": 1000, \"items\": [" + item("a", "s1") + "]}";
        poll();
        // Polling is turned off so that the idle-sleep alarm is the only one scheduled and peek
        // returns it.
        bridge.setBackgroundNotify(false, "", "");

        bridge.scheduleIdleSleep(5000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Robolectric's clock hasn't moved since the call, so the trigger time is exactly now plus
        // 5000.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
        // Firing the alarm resumes the WebView at once, while the notification from the poll is
        // still shown.
        alarm.operation.send();
        idle();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
        assertEquals(1, shadowOf(notifications).size());

        // After ten seconds of looper time the notifications are cleared and no alarm is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void keepAliveRunsInTheForegroundUntilDisconnected() throws Exception {
        bridge.startKeepAlive();
        Intent started = shadowOf(app).getNextStartedService();
        // Built from the exact intent the bridge started, with start id 1.
        HiveKeepAliveService service = Robolectric.buildService(HiveKeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(0x4849_5645, shadowOf(service).getLastForegroundNotificationId());
        // The keep-alive notification must carry the ongoing flag, so it cannot be swiped away
        // while the service runs.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Disconnect", shown.actions[0].title.toString());

        // The Disconnect action starts the service with ACTION_STOP; passing that intent to
        // onStartCommand ends the foreground state and stops the service.
        shown.actions[0].actionIntent.send();
        Intent disconnect = shadowOf(app).getNextStartedService();
        assertEquals(HiveKeepAliveService.ACTION_STOP, disconnect.getAction());
        service.onStartCommand(disconnect, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // stopKeepAlive takes effect at once here, because runOnUiThread runs immediately when
        // called on the main thread, as the test is.
        bridge.stopKeepAlive();
        assertEquals(HiveKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
