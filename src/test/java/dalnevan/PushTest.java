/*
 * Follows a push from the server to the screen. Each test defines a push as site properties on the
 * local test server, fetches the server's message for it, wraps it as the push broadcast, and runs
 * GcmIntentService's work on a worker thread. The results are read from NotificationManager and
 * from the server's device record, which lists pushes marked "received" and "read". The ClsSetting
 * values (alarm, do-not-disturb window, popup mode) and the screen's interactive state decide
 * whether a notification shows. setUp starts the app fresh, so each test starts with its own
 * settings.
 */
package dalnevan;

import static host.AppHost.runUntil;
import static host.AppHost.server;
import static host.AppHost.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belvatix.doznut.R;
import com.galritro.doznut.ActMain;
import com.galritro.doznut.ClsSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 15: a push message, from the push broadcast to the notification and its opening. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Static and shared by every test, so no two pushes in a run share an idx or its site
     * properties.
     */
    private static final AtomicInteger nextPush = new AtomicInteger(100);
    private ActMain act;
    private ClsSetting setting;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        act = startApp();
        setting = new ClsSetting(act);
        notifications = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A new push of the site, as the push service delivers it: the broadcast with its message. */
    private static Intent newPush(String url, String img) throws Exception {
        // The first push is 100, then 101, and so on.
        String idx = String.valueOf(nextPush.getAndIncrement());
        // Keys are per idx, for example push.100.title, and the message is whatever the server
        // answers for that idx.
        server().site.setProperty("push." + idx + ".title", "알림 " + idx);
        server().site.setProperty("push." + idx + ".body", "본문 " + idx);
        server().site.setProperty("push." + idx + ".img", img);
        server().site.setProperty("push." + idx + ".url", url);
        // A real HTTP read on the test thread, taking the whole body.
        byte[] message = new URL("http://api.service-test.example/android/push_message.cm?push_idx=" + idx)
                .openStream().readAllBytes();
        // The push action with the server's JSON message as the "message" extra.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message",
                new String(message, StandardCharsets.UTF_8));
    }

    /** The phone runs the service's work for a push, off the main thread as JobIntentService does. */
    private static void handle(Intent push) throws Exception {
        // Robolectric builds and creates a new service for each call.
        handle(Robolectric.buildService(GcmIntentService.class).create().get(), push);
    }

    private static void handle(GcmIntentService service, Intent push) throws Exception {
        Throwable[] failed = new Throwable[1];
        // onHandleWork runs off the main thread, as it would on a device.
        Thread worker = new Thread(() -> service.onHandleWork(push));
        // An uncaught exception would end the thread silently, so it is kept and rethrown as an
        // AssertionError below.
        worker.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        worker.start();
        // Waits only for the thread to end.
        runUntil("push handled", () -> !worker.isAlive());
        if (failed[0] != null) {
            throw new AssertionError("the push's work failed", failed[0]);
        }
    }

    /**
     * Parses the server's state and returns the entry whose device_code is this app's. If none
     * matches, the test fails.
     */
    private JSONObject device() throws Exception {
        JSONArray devices = new JSONObject(server().state()).getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (setting.getDeviceCode().equals(devices.getJSONObject(i).getString("device_code"))) {
                return devices.getJSONObject(i);
            }
        }
        throw new AssertionError("device not registered");
    }

    private static String idx(Intent push) throws Exception {
        return new JSONObject(push.getStringExtra("message")).getString("push_idx");
    }

    /** Whether the server holds the push as "received" or "read" by this device. */
    private boolean marked(String what, Intent push) throws Exception {
        // Searches the array's JSON text for the quoted idx. For example, ["100","101"] contains
        // "100", so only string entries match.
        return device().getJSONArray(what).toString().contains("\"" + idx(push) + "\"");
    }

    @Test
    public void job15_pushShownAndOpened() throws Exception {
        // The URL holds "&amp;", and the WebView is expected to load it with a plain "&".
        Intent push = newPush("http://demo.site-test.example/shop/order?idx=5&amp;view=detail",
                "http://api.service-test.example/img/push_2.png");
        // The broadcast only has to enqueue the job. The test then runs the work itself with the
        // same intent.
        act.sendBroadcast(push);
        JobScheduler jobs = (JobScheduler) act.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        runUntil("work enqueued", () -> jobs.getPendingJob(GcmIntentService.JOB_ID) != null);
        handle(push);

        // Exactly one notification, titled from the server's push title.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("알림 " + idx(push), shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(marked("received", push));

        // The tap intent saved in the notification is delivered to the running activity as a new
        // intent. This loads the push URL, and the server then marks the push read.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, open);
        WebView wb = act.findViewById(R.id.mainWb);
        assertEquals("http://demo.site-test.example/shop/order?idx=5&view=detail", shadowOf(wb).getLastLoadedUrl());
        runUntil("marked read", () -> marked("read", push));
    }

    @Test
    public void job15_droppedWhenAlarmOff() throws Exception {
        // "N" turns the alarm off. The push is neither shown nor marked received, unlike the
        // popup-off case below.
        setting.setPushAlarm("N");
        Intent push = newPush("/board/1", "");
        handle(push);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertFalse(marked("received", push));
    }

    /** Stores a time as the do-not-disturb screen does: "PM" from 12 o'clock, hours and minutes in two digits. */
    private static String[] asSettingsScreen(long millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        return new String[]{hour >= 12 ? "PM" : "AM",
                String.format("%02d:%02d", hour > 12 ? hour - 12 : hour, time.get(Calendar.MINUTE))};
    }

    private void doNotDisturb(long start, long end) {
        setting.setDoNotDisturb("Y");
        setting.setDoNotDisturbStartTimeAmPm(asSettingsScreen(start)[0]);
        setting.setDoNotDisturbStartTime(asSettingsScreen(start)[1]);
        setting.setDoNotDisturbEndTimeAmPm(asSettingsScreen(end)[0]);
        setting.setDoNotDisturbEndTime(asSettingsScreen(end)[1]);
    }

    @Test
    public void doNotDisturbWindow() throws Exception {
        // Read once so every window is measured from the same moment.
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        // From an hour before to an hour after now: now is inside, even when the window crosses
        // midnight.
        doNotDisturb(now - hour, now + hour);
        handle(newPush("/board/1", ""));
        assertEquals("inside the window", 0, shadowOf(notifications).getAllNotifications().size());

        // From an hour ago round the clock to two hours ago: a window past midnight that holds now.
        doNotDisturb(now - hour, now - 2 * hour);
        handle(newPush("/board/1", ""));
        assertEquals("inside a window past midnight", 0, shadowOf(notifications).getAllNotifications().size());

        // Starts an hour ahead, so now is outside and the push is shown.
        doNotDisturb(now + hour, now + 2 * hour);
        handle(newPush("/board/1", ""));
        assertEquals("outside the window", 1, shadowOf(notifications).getAllNotifications().size());

        // Clears the earlier notification so each count starts at zero.
        notifications.cancelAll();
        doNotDisturb(now - hour, now + hour);
        // The window holds now, but the flag "N" lets the push through.
        setting.setDoNotDisturb("N");
        handle(newPush("/board/1", ""));
        assertEquals("do-not-disturb off", 1, shadowOf(notifications).getAllNotifications().size());

        // Noon is "PM 12:00": from noon round the clock to 11:59 AM holds every time of day.
        notifications.cancelAll();
        // Today's noon. Seconds and milliseconds are kept, but the stored time only uses hour and
        // minute.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        long minute = 60_000L;
        // From "PM 12:00" to "AM 11:59" wraps round and covers every minute, so nothing shows.
        doNotDisturb(noon.getTimeInMillis(), noon.getTimeInMillis() - minute);
        handle(newPush("/board/1", ""));
        assertEquals("noon to 11:59 AM", 0, shadowOf(notifications).getAllNotifications().size());
        // From "PM 12:00" to "PM 11:59" covers only the afternoon, so the expected count depends
        // on the current hour.
        doNotDisturb(noon.getTimeInMillis(), noon.getTimeInMillis() + 12 * hour - minute);
        handle(newPush("/board/1", ""));
        assertEquals("noon to 11:59 PM", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12 ? 0 : 1,
                shadowOf(notifications).getAllNotifications().size());
    }

    /** Screen-off pushes on one service: each wakes the screen, and a picture stays with its own push. */
    @Test
    public void screenOffPushesOnOneService() throws Exception {
        // Screen off for both pushes.
        shadowOf((PowerManager) act.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // One service instance handles both pushes.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        handle(service, newPush("/board/1", "http://api.service-test.example/img/push_2.png"));
        assertNotNull(shadowOf(notifications).getNotification(0).extras.get(Notification.EXTRA_PICTURE));

        Intent plain = newPush("/board/2", "");
        handle(service, plain);
        // Both pushes are posted under notification id 0, so the plain push replaces the first
        // one. It must not keep the earlier picture.
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("알림 " + idx(plain), shown.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    /** With the API server down the push is still shown, and the work ends. */
    @Test
    public void pushWhileServerDown() throws Exception {
        // Built while the server is up, since newPush fetches the message from it.
        Intent push = newPush("/board/1", "");
        server().stop();
        try {
            handle(push);
        } finally {
            // Restarted even if the work fails, so later tests find the server running.
            server().start();
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void popupSettings() throws Exception {
        // Popup off shows nothing, but the push is still marked received.
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");
        Intent off = newPush("/board/1", "");
        handle(off);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue("still marked received", marked("received", off));

        PowerManager power = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        // Screen-only mode with the screen off shows nothing.
        shadowOf(power).setIsInteractive(false);
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");
        handle(newPush("/board/1", ""));
        assertEquals("screen off", 0, shadowOf(notifications).getAllNotifications().size());

        // Always-receive shows the push even with the screen off, and holds a wake lock to wake
        // it.
        setting.setPushAlarmPopup("setting_alarm_alarm_popup_always_receive");
        handle(newPush("/board/1", ""));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue("screen woken", ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
