/*
 * Opens the alert, instruction, news and history-map activities with the intents or static state
 * the app would give them, against a local stub server started before each test and stopped after
 * it. Each test builds its activity, waits for the screen's GoogleMap to exist and carry polygons,
 * then checks titles, polygons, markers, snippets and camera bounds. The helpers share one waiting
 * pattern: they poll a condition, idle the main looper so posted work runs, and fail after 30
 * seconds. The language preference is set to English first, so every asserted string is the
 * English text.
 */
package com.tordelix.tzevaadom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.model.AlertEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

/** The alert, instruction, news and history-map screens, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Fixed points used to test whether the map's camera bounds take in an area; they are never
     * drawn.
     */
    private static final LatLng TEL_AVIV = new LatLng(32.0853, 34.7818);
    private static final LatLng KIRYAT_SHMONA = new LatLng(33.2073, 35.5702);

    private Application app;
    private AlertsServer server;

    @Before
    public void setUp() throws Exception {
        // Both fields are static, so they are cleared here to keep one test's preferences or
        // selected alert out of the next.
        SseUtils.preferences = null;
        AlertView.selectedAlert = null;
        app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the screens built later in the test already read English.
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.langPref), "en").commit();
        // Each test gets a fresh server, which tearDown stops; a test that fails midway still
        // stops it.
        server = LocalUrls.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alertFromNotificationShowsItsTitleAndAPolygonPerArea() throws Exception {
        // the extras Notifications puts on the tap intent, with the cities' shown names
        Intent tap = new Intent(app, AlertView.class).setAction("notify")
                .putExtra("time", (int) (System.currentTimeMillis() / 1000) - 30)
                .putExtra("threatID", 0)
                .putExtra("isDrill", false)
                .putStringArrayListExtra("citiesNames", new ArrayList<>(Arrays.asList("Tel Aviv", "Sderot")));
        // setup() drives the activity through create, start and resume, as a real launch from the
        // tapped notification would.
        AlertView screen = Robolectric.buildActivity(AlertView.class, tap).setup().get();
        // Returns only once the map holds at least one polygon and the posted camera fit has run.
        GoogleMap map = awaitMap(() -> screen.googleMap);

        assertEquals("Rockets and missiles", screen.getTitle().toString());
        TextView barTitle = screen.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        assertEquals("Rockets and missiles", barTitle.getText().toString());
        // Two cities give one polygon and one marker each, so both counts are 2.
        assertEquals(2, map.getPolygons().size());
        assertEquals(2, map.getMarkers().size());
        // Marker titles read "zone: city"; the snippet is the threat's English title.
        assertEquals("Rockets and missiles", marker(map, "Dan: Tel Aviv").getSnippet());
        // marker() throws when no title matches, so this call alone checks that Sderot has a
        // marker.
        marker(map, "Gaza Envelope: Sderot");
        // the camera takes in both areas
        assertTrue(contains(map.getCameraBounds(), TEL_AVIV));
        // The second point lies in the other city's area, so the fitted bounds must stretch from
        // it to TEL_AVIV.
        assertTrue(contains(map.getCameraBounds(), new LatLng(31.525, 34.5969)));
    }

    @Test
    public void rowClickZoomsToThatBatchsAreas() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        // One batch with two alerts a minute apart: threat 0 two minutes ago and threat 5 one
        // minute ago, each naming a single city by its Hebrew name.
        JSONObject feedEntry = new JSONObject().put("id", 7).put("alerts", new JSONArray()
                .put(new JSONObject().put("time", now - 120).put("threat", 0).put("cities", new JSONArray().put("תל אביב")))
                .put(new JSONObject().put("time", now - 60).put("threat", 5).put("cities", new JSONArray().put("קריית שמונה"))));
        // a feed row sets the alert and starts the screen with no action
        AlertView.selectedAlert = new AlertEvent(app, feedEntry);
        AlertView screen = Robolectric.buildActivity(AlertView.class, new Intent(app, AlertView.class)).setup().get();
        GoogleMap map = awaitMap(() -> screen.googleMap);
        // Before any click the camera is fitted around the cities of both alerts.
        assertTrue(contains(map.getCameraBounds(), TEL_AVIV) && contains(map.getCameraBounds(), KIRYAT_SHMONA));

        ListView rows = screen.findViewById(R.id.alertListView);
        // The row view is built only so performItemClick has a view; position 1 is the row the
        // asserts below tie to the KIRYAT_SHMONA alert.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);

        assertTrue(contains(map.getCameraBounds(), KIRYAT_SHMONA));
        // The zoomed bounds leave out TEL_AVIV, which shows the camera moved rather than only
        // widened.
        assertFalse(contains(map.getCameraBounds(), TEL_AVIV));
        // the click only zooms: nothing more is drawn
        assertEquals(2, map.getPolygons().size());
    }

    @Test
    public void instructionLoadsByIdAndShowsItsZoneCards() throws Exception {
        // putSystemMessage returns the stored message with the id the server gave it, which the
        // intent below reads back.
        JSONObject stored = server.putSystemMessage(new JSONObject()
                .put("titleHe", "הנחיה").put("bodyHe", "היכנסו למרחב מוגן")
                .put("titleEn", "Instruction").put("bodyEn", "Go to a *protected space*")
                .put("instructionType", 0)
                .put("citiesIds", new JSONArray().put(11).put(12).put(31)));
        // a notification's tap sends only the id
        Intent tap = new Intent(app, InstructionView.class).putExtra("systemMessageID", stored.getInt("id"));
        InstructionView screen = Robolectric.buildActivity(InstructionView.class, tap).setup().get();
        GoogleMap map = awaitMap(() -> screen.map);
        assertEquals("Instruction", screen.titleView.getText().toString());
        // The asterisks around "protected space" in the stored body do not appear in the shown
        // text.
        assertEquals("Go to a protected space", screen.messageView.getText().toString());
        LinearLayout cards = screen.findViewById(R.id.instructionContainerCitiesCard);
        // The three city ids fall in two zones, so there are two cards but three polygons.
        assertEquals(2, cards.getChildCount());
        // cardText() writes one "zone|cities" line per card, so the cities of one zone appear
        // joined by ", ".
        assertTrue(cardText(cards).contains("Dan|Tel Aviv, Ramat Gan"));
        assertTrue(cardText(cards).contains("Gaza Envelope|Sderot"));
        assertEquals(3, map.getPolygons().size());

        screen.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Share starts a chooser, and the send intent with the text travels inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the title followed by a newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Instruction\n"));
    }

    @Test
    public void shareBeforeTheMessageHasLoadedDoesNothing() throws Exception {
        // an id the server doesn't know: the message never loads and the screen opens Main
        Intent tap = new Intent(app, InstructionView.class).putExtra("systemMessageID", 999);
        InstructionView screen = Robolectric.buildActivity(InstructionView.class, tap).setup().get();
        // The failed load shows up as the screen starting another activity; peek leaves it queued
        // for the next line to take.
        await("the failed load", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.share).performClick();
        // The Main intent was already taken off the queue, so a null here means the share click
        // started nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void newsFromTheJsonExtraShowsItsTextAndRedAreas() throws Exception {
        JSONObject message = new JSONObject()
                .put("id", 40).put("time", (int) (System.currentTimeMillis() / 1000))
                .put("titleHe", "עדכון").put("bodyHe", "גוף")
                .put("titleEn", "Update").put("bodyEn", "Schools are closed")
                .put("citiesIds", new JSONArray().put(41).put(42));
        // The server holds no message 40 in this test, so everything shown must come from the JSON
        // extra.
        Intent open = new Intent(app, NewsContent.class)
                .putExtra("systemMessageID", 40).putExtra("systemMessageJSON", message.toString());
        NewsContent screen = Robolectric.buildActivity(NewsContent.class, open).setup().get();
        GoogleMap map = awaitMap(() -> screen.map);

        assertEquals("Update", screen.titleView.getText().toString());
        assertEquals("Schools are closed", screen.messageView.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.map).getVisibility());
        assertEquals(2, map.getPolygons().size());
        // Only the first polygon's stroke is checked; the test relies on every area being drawn
        // alike.
        assertEquals(Color.RED, map.getPolygons().get(0).getStrokeColor());
    }

    @Test
    public void historyMapDrawsTheServersCountsAndSkipsAnUnknownCity() throws Exception {
        // A minute in the past, so every stored alert time is earlier than now.
        int last = (int) (System.currentTimeMillis() / 1000) - 60;
        // Sderot ends up with three alerts (threat 0 twice, threat 5 once) and the other city with
        // one, both stamped at last for the newest.
        server.putAlert(Arrays.asList("שדרות"), 0, false, last - 600, null);
        server.putAlert(Arrays.asList("שדרות", "נתיב העשרה"), 5, false, last, null);
        server.putAlert(Arrays.asList("שדרות"), 0, false, last - 300, null);
        // the newest alert comes first in the counts: a name the city list lacks
        server.putAlert(Arrays.asList("עיר לא ידועה"), 0, false, last, null);

        MapHistoryView screen = Robolectric.buildActivity(MapHistoryView.class).setup().get();
        GoogleMap map = awaitMap(() -> screen.map);
        // The map's polygons can be in place before the counts arrive, so the test also waits for
        // the markers; the unknown city yields none, leaving 2.
        await("the counts", () -> map.getMarkers().size() == 2);

        Marker sderot = marker(map, "Gaza Envelope: Sderot");
        assertTrue(sderot.getSnippet().contains("Rockets and missiles: 2"));
        assertTrue(sderot.getSnippet().contains("Hostile aircraft: 1"));
        // The snippet ends with the newest alert's time as HH:mm:ss in the default time zone, e.g.
        // 1700000000 seconds becomes new Date(1700000000000L).
        assertTrue(sderot.getSnippet().endsWith("\n" + new SimpleDateFormat("HH:mm:ss").format(new Date(last * 1000L))));
        assertEquals("Hostile aircraft: 1", marker(map, "Gaza Envelope: Netiv HaAsara").getSnippet().split("\n")[0]);
        // shading follows the count: 3 of 3 and 1 of 3 of the busiest
        assertEquals(2, map.getPolygons().size());
        // Compared as sets, since polygon order is not checked: the busiest city's fill alpha is
        // 144 and a city with one third of its count gets 144 / 3 = 48.
        assertEquals(new HashSet<>(Arrays.asList(144, 48)), new HashSet<>(Arrays.asList(
                Color.alpha(map.getPolygons().get(0).getFillColor()), Color.alpha(map.getPolygons().get(1).getFillColor()))));
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title matches exactly; a title differing only in case
        // does not match.
        for (Marker m : map.getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError("no marker " + title);
    }

    private static String cardText(LinearLayout cards) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // Each card adds "zone|cities" and a newline, and callers test lines with contains().
            text.append(((TextView) card.findViewById(R.id.zoneName)).getText()).append('|')
                    .append(((TextView) card.findViewById(R.id.cities)).getText()).append('\n');
        }
        return text.toString();
    }

    private static boolean contains(LatLngBounds bounds, LatLng point) {
        // Null bounds mean no fit has happened yet and count as not containing the point; edges
        // are inclusive, so a point on the border counts as inside.
        return bounds != null
                && bounds.southwest.latitude <= point.latitude && point.latitude <= bounds.northeast.latitude
                && bounds.southwest.longitude <= point.longitude && point.longitude <= bounds.northeast.longitude;
    }

    /** Waits for the screen's map to be ready and drawn on, past the fit posted after layout. */
    private static GoogleMap awaitMap(Supplier<GoogleMap> map) throws InterruptedException {
        // A map that exists but has no polygons yet is not ready, so both are polled.
        await("the map", () -> map.get() != null && !map.get().getPolygons().isEmpty());
        // One more idle runs the camera fit posted after layout, so bounds read afterwards are
        // final.
        shadowOf(Looper.getMainLooper()).idle();
        return map.get();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds; each pass runs the main looper's queued work, then sleeps 20
        // ms so background threads such as server calls can move on.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition already
            // true returns without a check.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
