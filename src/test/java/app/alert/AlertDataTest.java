/*
 * Robolectric tests of how alerts and messages are read from JSON, and of how stored selections
 * are read back. AlertBatch is fed the websocket shape ("sse") and the push shape ("fcm"),
 * NotificationMessage is fed both of its city list forms, and AlertPrefs is given name-based
 * selections to turn into ids. setUp clears the static preferences so that each test starts from
 * the current application.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.cities.AlertPrefs;
import app.core.model.NotificationMessage;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alert and message JSON the server and push send, and the stored selections. */
@RunWith(RobolectricTestRunner.class)
public class AlertDataTest {
    private Context context;

    @Before
    public void setUp() {
        // The field is static, so without this a preferences object from an earlier test could
        // carry over.
        SseUtils.preferences = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void alertBatchReadsWebsocketAndPushShapes() throws Exception {
        // In the websocket shape the cities come as a JSON array of names, and threat, isDrill and
        // time come as a number, a boolean and a number.
        AlertBatch sse = new AlertBatch(context, new JSONObject()
                .put("notificationId", "a1")
                .put("cities", new JSONArray(Arrays.asList("שדרות", "מקום אחר")))
                .put("threat", 5).put("isDrill", true).put("time", 1700000000), "sse");
        // A listed name gets its city id, here 31, while an unlisted one keeps its name as given.
        assertEquals(31, sse.alerts.get(0).id);
        assertEquals("מקום אחר", sse.alerts.get(1).name);
        assertEquals(5, sse.threat.type);
        assertTrue(sse.isDrill);
        // The timestamp is kept in seconds, as it was sent.
        assertEquals(1700000000, sse.timestamp);

        // In the push shape every value is a string: the id is under notificationIdStr, the cities
        // are joined by "~" in body, "True" with a capital still counts as true, and time is
        // parsed from text.
        AlertBatch fcm = new AlertBatch(context, new JSONObject()
                .put("notificationIdStr", "a2").put("body", "שדרות~תל אביב")
                .put("threat", "x").put("isDrill", "True").put("time", "1700000100"), "fcm");
        assertEquals(2, fcm.alerts.size());
        // The second name in body resolves to id 11.
        assertEquals(11, fcm.alerts.get(1).id);
        // A threat that is not a number falls back to 8.
        assertEquals(8, fcm.threat.type);
        assertTrue(fcm.isDrill);
        assertEquals(1700000100, fcm.timestamp);
    }

    @Test
    public void notificationMessageReadsMessageShape() throws Exception {
        // Numbers may come as JSON numbers or as strings, and the cities here are ids joined by
        // "~".
        NotificationMessage message = new NotificationMessage(new JSONObject()
                .put("id", 7).put("time", "1700000000")
                .put("titleHe", "כותרת").put("bodyHe", "גוף").put("titleEn", "Title").put("bodyEn", "null")
                .put("notificationId", "m7").put("isSilent", "true").put("instructionType", "1")
                .put("citiesStringIds", "31~11"));
        assertEquals(7, message.id);
        assertEquals(1700000000, message.time);
        assertEquals("Title", message.titleEn);
        // An English body given as the text "null" is replaced by the Hebrew body.
        assertEquals("גוף", message.bodyEn);
        assertEquals("m7", message.notificationId);
        assertTrue(message.silent);
        assertTrue(message.isInstructionType1());
        // The ids keep the order they were sent in.
        assertEquals(Arrays.asList(31, 11), message.cityIds);

        // The other form sends the id as a string and the cities as a citiesIds array; with
        // isSilent absent, silent is false.
        NotificationMessage withArray = new NotificationMessage(new JSONObject()
                .put("id", "8").put("time", 1700000000).put("titleHe", "כ").put("bodyHe", "ג")
                .put("citiesIds", new JSONArray(Arrays.asList(10000000))));
        assertEquals(Arrays.asList(10000000), withArray.cityIds);
        assertFalse(withArray.silent);
    }

    @Test
    public void storedSelectionsAreReadAndMigrated() {
        // Selections stored as names, joined by "|", as older versions kept them.
        SseUtils.getPreferences(context).edit()
                .putString(context.getString(R.string.selectedCitiesPref), "שדרות|תל אביב")
                .putString(context.getString(R.string.selectedRegionsPref), "עוטף עזה")
                .putString(context.getString(R.string.selectedSecondaryCitiesPref), "עיר שנמחקה")
                .commit();

        // Names from older versions become ids, and are stored as ids.
        assertEquals("11|31", AlertPrefs.getSelectedCities(context));
        // Reading the selection wrote the ids back to storage, and a second read returns the same
        // ids.
        assertEquals("11|31", SseUtils.getPreferences(context).getString(context.getString(R.string.selectedCitiesPref), ""));
        assertEquals("11|31", AlertPrefs.getSelectedCities(context));
        // A region name becomes its id, and a selected secondary city that is not on the list
        // leaves "none".
        assertEquals("3", AlertPrefs.getSelectedRegions(context));
        assertEquals("none", AlertPrefs.getSelectedSecondaryCities(context));

        // A blank city string and a removed secondary setting both read back as "all".
        SseUtils.getPreferences(context).edit()
                .putString(context.getString(R.string.selectedCitiesPref), " ")
                .remove(context.getString(R.string.selectedSecondaryCitiesPref))
                .commit();
        assertEquals("all", AlertPrefs.getSelectedCities(context));
        assertEquals("all", AlertPrefs.getSelectedSecondaryCities(context));
    }
}
