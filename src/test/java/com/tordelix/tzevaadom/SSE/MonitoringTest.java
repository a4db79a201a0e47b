/*
 * Runs SSEService, FCMService, the boot receiver and the Monitor scheduler against an alerts
 * server from LocalUrls. It checks which notifications the app posts on the main alerts channel.
 * Preferences select English and city 31 with no regions, so only alerts for that city notify
 * unless a test changes the selection or location. The server pushes alerts as frames over the
 * socket, and awaitAlerts polls the notification manager while draining the main looper. tearDown
 * destroys any running service and clears the static location.
 */
package com.tordelix.tzevaadom.SSE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import app.cities.CityData;

import com.google.firebase.messaging.RemoteMessage;
import com.tordelix.tzevaadom.FCM.FCMService;
import com.tordelix.tzevaadom.NewsContent;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.AutoStart;
import com.tordelix.tzevaadom.Services.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

/** Alerts from the stand-in server (websocket and push) to the notifications, and the monitoring around them. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private static final String SDEROT = "שדרות";
    private static final String NETIV_HAASARA = "נתיב העשרה";

    private Application app;
    private AlertsServer server;
    private ServiceController<SSEService> service;

    @Before
    public void setUp() throws Exception {
        SseUtils.preferences = null;
        // This static set would otherwise still hold ids from earlier tests in the same JVM.
        Notifications.recentAlertIds.clear();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = LocalUrls.startServer();
        SseUtils.getPreferences(app).edit()
                .putString(app.getString(R.string.langPref), "en")
                .putString(app.getString(R.string.selectedCitiesPref), "31")
                .putString(app.getString(R.string.selectedRegionsPref), "none")
                .commit();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
        // A location set by one test would otherwise stay in the static field for the next.
        LocationService.lastLocation = null;
    }

    @Test
    public void alertFrameNotifiesSelectedCityOnly() throws Exception {
        startService();
        server.putAlert(Collections.singletonList(NETIV_HAASARA), 0, false, 0, null);
        server.putAlert(Collections.singletonList(SDEROT), 0, false, 0, null);

        // Frames are handled in order, so the unselected city was done with before this one.
        Notification alert = awaitAlerts(1).get(0);
        assertEquals(1, alerts().size());
        // The title is the threat followed by the area; the text holds the English city name.
        assertEquals("Rockets and missiles in Gaza Envelope", title(alert));
        assertEquals("Sderot", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unselectedThreatIsFiltered() throws Exception {
        // Only threats 1 and 2 are selected, so the threat-0 alert is filtered out and only the
        // threat-1 alert notifies.
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.selectedThreatsPref), "1|2").commit();
        startService();
        server.putAlert(Collections.singletonList(SDEROT), 0, false, 0, null);
        server.putAlert(Collections.singletonList(SDEROT), 1, false, 0, null);

        Notification alert = awaitAlerts(1).get(0);
        assertEquals(1, alerts().size());
        assertEquals("Hazardous materials in Gaza Envelope", title(alert));
    }

    @Test
    public void drillAndNearbyAlerts() throws Exception {
        startService();
        server.putAlert(Collections.singletonList(SDEROT), 0, true, 0, null);
        // A drill's title gets the prefix Drill | .
        assertEquals("Drill | Rockets and missiles in Gaza Envelope", title(awaitAlerts(1).get(0)));

        // Not selected, but the phone is inside its polygon.
        SseUtils.getPreferences(app).edit()
                .putString(app.getString(R.string.selectedCitiesPref), "none")
                .putBoolean(app.getString(R.string.locationAlertsPref), true)
                .commit();
        // With no cities selected, only the location setting can make this alert notify.
        LocationService.lastLocation = location(31.5280, 34.5990);
        server.putAlert(Collections.singletonList(SDEROT), 0, false, 0, null);
        List<String> titles = new ArrayList<>();
        // The list still includes the earlier drill notification, so it is searched for the nearby
        // title.
        for (Notification n : awaitAlerts(2)) titles.add(title(n));
        assertTrue(titles.toString(), titles.contains("(Nearby) Rockets and missiles in Gaza Envelope"));
    }

    @Test
    public void systemMessageFrameNotifies() throws Exception {
        startService();
        server.putSystemMessage(new JSONObject()
                .put("titleHe", "הודעה").put("bodyHe", "גוף")
                .put("titleEn", "Notice").put("bodyEn", "The body"));

        Notification message = awaitAlerts(1).get(0);
        assertEquals("Notice", title(message));
        // The PendingIntent's saved intent shows which screen a tap opens.
        Intent tap = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(NewsContent.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void fcmDataAlertNotifies() throws Exception {
        Bundle data = new Bundle();
        data.putString("notificationIdStr", "fcm-1");
        // Cities are joined with ~, and only the selected one ends up in the text.
        data.putString("body", NETIV_HAASARA + "~" + SDEROT);
        data.putString("threat", "0");
        data.putString("isDrill", "false");
        data.putString("time", String.valueOf(System.currentTimeMillis() / 1000));
        FCMService fcm = Robolectric.buildService(FCMService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(data));

        // Read right after onMessageReceived returns, with no wait, so the notification must be
        // posted by then.
        List<Notification> posted = alerts();
        assertEquals(1, posted.size());
        assertEquals("Sderot", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void duplicateNotificationIdIsDropped() throws Exception {
        // Both cities are selected so that the second, different alert also notifies.
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.selectedCitiesPref), "31|32").commit();
        startService();
        JSONObject first = server.putAlert(Collections.singletonList(SDEROT), 0, false, 0, null);
        awaitAlerts(1);
        // The same alert is sent again with the same id. Had it notified again, three
        // notifications would be posted instead of two.
        server.broadcast("ALERT", first);
        server.putAlert(Collections.singletonList(NETIV_HAASARA), 0, false, 0, null);

        awaitAlerts(2);
        assertEquals(2, alerts().size());
    }

    @Test
    public void scheduledWorkerFetchesNewerLists() throws Exception {
        JSONObject cities = new JSONObject(asset("cities.json"));
        // Adds a city with id 33 that the bundled list lacks.
        cities.getJSONObject("cities").put("אופקים", new JSONObject()
                .put("he", "אופקים").put("en", "Ofakim").put("es", "Ofakim").put("ar", "أوفاكيم").put("ru", "Офаким")
                .put("id", 33).put("area", 3).put("lat", 31.3133).put("lng", 34.6203).put("countdown", 45));

        Monitor.scheduleMonitoring(app);
        // Waits for the monitoring to connect before the server announces the newer list.
        assertTrue(server.awaitClients(1, 15000));
        server.setCities(cities.toString(), 5);

        await("the newer cities list", () -> CityData.getCity(app, "אופקים").id == 33);
    }

    @Test
    public void bootStartsMonitoring() throws Exception {
        new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        await("the service to start", () -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(SSEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void forbiddenSocketStaysClosed() throws Exception {
        server.setSocketForbidden(true);
        Monitor.startMonitoring(app);

        // Waits until the app stores 1 as clientState; after that, no service may have started and
        // Monitor reports itself paused.
        await("the server's answer", () -> SseUtils.getPreferences(app).getInt("clientState", 0) == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Monitor.isPaused(app));
    }

    @Test
    public void reconnectsAfterServerCloses() throws Exception {
        startService();
        int opened = server.openedCount();
        // Closing every socket from the server side makes the service take its reconnect path.
        server.closeAllClients();

        // The service waits 0 to 10 seconds before it connects again.
        await("a new socket", () -> server.openedCount() > opened);
    }

    @Test
    public void keepAliveTimersEndWithTheService() throws Exception {
        // Exact alarms are reported as not allowed, the condition under which this test tracks
        // Timer threads.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Timer threads that already exist are recorded so that only ones created during this test
        // are checked.
        Set<Thread> before = timerThreads();
        startService();
        int opened = server.openedCount();
        server.closeAllClients();
        await("a new socket", () -> server.openedCount() > opened);
        // Lets the client finish its side of the handshake.
        Thread.sleep(500);
        service.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        service = null;

        await("the service's timers to end", () -> {
            Set<Thread> left = timerThreads();
            left.removeAll(before);
            return left.isEmpty();
        });
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N by default.
            if (t.getName().startsWith("Timer-")) timers.add(t);
        }
        return timers;
    }

    private void startService() throws InterruptedException {
        service = Robolectric.buildService(SSEService.class).create();
        // Waits up to 10 seconds for the service's socket to reach the server.
        assertTrue(server.awaitClients(1, 10000));
    }

    private List<Notification> alerts() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Notifications on other channels are left out of every count.
            if ("TZOFAR_MAIN_ALERTS_CHANNEL".equals(n.getChannelId())) list.add(n);
        }
        return list;
    }

    private List<Notification> awaitAlerts(int count) throws InterruptedException {
        // Uses at least rather than exactly, so the wait ends as soon as enough are posted;
        // callers check exact counts themselves.
        await(count + " alert notifications", () -> alerts().size() >= count);
        return alerts();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private String asset(String name) throws Exception {
        // Decoded as UTF-8 because the list holds Hebrew names.
        return new String(app.getAssets().open(name).readAllBytes(), "UTF-8");
    }

    /** Waits up to 30 seconds, running the main looper meanwhile. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds. Each pass drains the main looper, then sleeps 20 ms so
        // socket threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
