/*
 * Robolectric tests of CityData against the app's bundled cities.json and polygons.json assets.
 * They cover looking a city up by name, finding nearby cities by the stored maximum distance or,
 * when that is zero, by the city polygon that contains the point, replacing both lists from a
 * local stub server that offers version 5, and building the summary text of a selection. The
 * distance setting is written straight into the preferences before each nearby-city search.
 */
package app.cities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import app.core.model.AlertArea;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

@RunWith(RobolectricTestRunner.class)
public class CityDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cityByName() {
        // A known name gives its numeric id and its area id, which is a string.
        AlertArea sderot = CityData.getCity(context, "שדרות");
        assertEquals(31, sderot.id);
        assertEquals("3", sderot.areaId);

        // An unknown name still returns an area, not null: it has id -1 and keeps the name.
        AlertArea unknown = CityData.getCity(context, "עיר שאינה ברשימה");
        assertEquals(-1, unknown.id);
        assertEquals("עיר שאינה ברשימה", unknown.name);
    }

    @Test
    public void nearbyCitiesByDistance() {
        // 0.5 is stored for 5 km; Ramat Gan is about 4 km from central Tel Aviv, Holon about 8 km.
        setMaxDistance(0.5f);
        // A point in central Tel Aviv; the 5 km radius must take in exactly two cities.
        ArrayList<String> nearby = names(CityData.findNearbyCities(location(32.0853, 34.7818), context));
        assertTrue(nearby.contains("תל אביב"));
        assertTrue(nearby.contains("רמת גן"));
        assertEquals(2, nearby.size());

        // A null location gives an empty list.
        assertTrue(CityData.findNearbyCities(null, context).isEmpty());
    }

    @Test
    public void nearbyCitiesInsidePolygon() {
        // A distance of zero leaves only polygon containment.
        setMaxDistance(0f);
        // A point inside Sderot's polygon matches only Sderot.
        assertEquals("[שדרות]", names(CityData.findNearbyCities(location(31.5280, 34.5990), context)).toString());
        // About 3 km south of Sderot: outside its polygon.
        assertTrue(CityData.findNearbyCities(location(31.4980, 34.5969), context).isEmpty());
    }

    @Test
    public void newerVersionFromServerReplacesList() throws Exception {
        // The bundled city list with one added city, id 33 in area 3, whose point lies inside the
        // square polygon added below.
        JSONObject cities = new JSONObject(asset("cities.json"));
        cities.getJSONObject("cities").put("אופקים", new JSONObject()
                .put("he", "אופקים").put("en", "Ofakim").put("es", "Ofakim").put("ar", "أوفاكيم").put("ru", "Офаким")
                .put("id", 33).put("area", 3).put("lat", 31.3133).put("lng", 34.6203).put("countdown", 45));
        JSONObject polygons = new JSONObject(asset("polygons.json"));
        // The square runs from 31.30 to 31.32 in latitude and from 34.61 to 34.63 in longitude, so
        // it holds the point 31.3133, 34.6203.
        polygons.put("33", new JSONArray("[[31.32,34.61],[31.32,34.63],[31.30,34.63],[31.30,34.61]]"));

        // Android sets the user agent the app's requests send; a plain JVM does not.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        // The server is stopped in finally, so a failed assert does not leave it running for later
        // tests.
        AlertsServer server = LocalUrls.startServer();
        try {
            server.setCities(cities.toString(), 5);
            server.setPolygons(polygons.toString(), 5);
            // Before the check the added city is unknown, which shows that the bundled list is
            // still in use.
            assertEquals(-1, CityData.getCity(context, "אופקים").id);

            // Both lists are offered as version 5; the update lands while this thread waits, so
            // the test polls for it below.
            CityData.checkCitiesVersion(context, 5);
            CityData.checkPolygonsVersion(context, 5);

            // Polls every 50 ms for up to 30 s until both the city and its polygon are seen; the
            // asserts after the loop report whichever one is still missing.
            long deadline = System.currentTimeMillis() + 30000;
            while ((CityData.getCity(context, "אופקים").id != 33 || !CityData.getPolygon(context, 33).hasPoints())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(33, CityData.getCity(context, "אופקים").id);
            assertTrue(CityData.getPolygon(context, 33).hasPoints());
            // A city already in the bundled list is still found after the replacement.
            assertEquals(31, CityData.getCity(context, "שדרות").id);
        } finally {
            server.stop();
        }
    }

    @Test
    public void selectionSummary() {
        // Display names and stored values are parallel arrays, index for index.
        CharSequence[] entries = CityData.getCityNames(context);
        CharSequence[] values = CityData.getCityValues(context);

        // The "all" selection is summed up by the list's first entry.
        assertEquals(entries[0], CityData.getSelectionSummary(context, context.getString(R.string.all), entries, values));
        assertEquals(context.getString(R.string.noneString),
                CityData.getSelectionSummary(context, context.getString(R.string.none), entries, values));
        // The ids "11|31" give the two cities' display names, in the same order, joined by a
        // comma.
        String expected = CityData.getCity(context, "תל אביב").getName(context) + ", "
                + CityData.getCity(context, "שדרות").getName(context);
        assertEquals(expected, CityData.getSelectionSummary(context, "11|31", entries, values));
    }

    private void setMaxDistance(float value) {
        // commit writes at once, so the next search reads the new distance.
        SseUtils.getPreferences(context).edit().putFloat(context.getString(R.string.maxDistancePref), value).commit();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private static ArrayList<String> names(ArrayList<AlertArea> areas) {
        ArrayList<String> names = new ArrayList<>();
        for (AlertArea area : areas) names.add(area.name);
        return names;
    }

    private String asset(String name) throws Exception {
        // Reads the whole asset in 8 KB chunks and decodes it as UTF-8, so the Hebrew names
        // survive.
        InputStream in = context.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
