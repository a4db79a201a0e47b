package app.cities;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import app.config.UrlConfig;
import app.core.model.AlertArea;
import app.core.model.AlertPolygon;
import app.core.model.LocalizedText;
import app.core.model.Region;
import app.core.net.AlertsApi;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.LocationSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The city and polygon lists. The app ships a first copy of both in its assets; a newer version
 * announced by the server is downloaded into the files dir and read from there on.
 *
 * Cities: {"cities":{"<Hebrew name>":{he,en,es,ar,ru,id,area,lat,lng,countdown}},
 *          "areas":{"<area id>":{he,en,es,ar,ru}}}
 * Polygons: {"<city id>":[[lat,lng],...]}
 */
public class CityData {

    private static final String CITIES_FILE = "cities.json";
    private static final String POLYGONS_FILE = "polygons.json";
    private static final String CITIES_VERSION_KEY = "citiesVersion";
    private static final String POLYGONS_VERSION_KEY = "polygonsVersion";
    // Version of the copies bundled in the assets: any version the server announces replaces them.
    private static final int BUNDLED_VERSION = 0;

    // Names of the "all" entry heading the city and region lists (id 0).
    private static final String ALL_NAMES = "{\"he\":\"הכל\",\"en\":\"All\",\"es\":\"Todas\",\"ar\":\"الكل\",\"ru\":\"Все\"}";

    // Cached lists, dropped when a newer version is stored.
    private static JSONObject citiesJson;
    private static JSONObject polygonsJson;
    private static ArrayList<AlertArea> cities;
    private static HashMap<String, AlertArea> citiesByName;
    private static ArrayList<Region> regions;

    // One thread fetches the lists, one at a time, away from the caller's (often the main) thread.
    private static final ExecutorService updater = Executors.newSingleThreadExecutor();

    //<editor-fold desc="Lists">

    public static synchronized JSONObject loadCitiesJson(Context context) {
        if (citiesJson == null) {
            citiesJson = readList(context, CITIES_FILE);
        }
        return citiesJson;
    }

    private static synchronized JSONObject loadPolygonsJson(Context context) {
        if (polygonsJson == null) {
            polygonsJson = readList(context, POLYGONS_FILE);
        }
        return polygonsJson;
    }

    /**
     * All cities in list order, headed by the "all" entry (id 0), which the pickers pair with
     * their "all" row.
     */
    public static synchronized List<AlertArea> getCities(Context context) {
        if (cities == null) {
            ArrayList<AlertArea> list = new ArrayList<>();
            HashMap<String, AlertArea> byName = new HashMap<>();
            JSONObject all = allNames();
            list.add(new AlertArea(all, all.optString("he")));
            JSONObject json = loadCitiesJson(context).optJSONObject("cities");
            if (json != null) {
                Iterator<String> names = json.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    JSONObject city = json.optJSONObject(name);
                    if (city == null) continue;
                    AlertArea area = new AlertArea(city, name);
                    list.add(area);
                    byName.put(name, area);
                }
            }
            cities = list;
            citiesByName = byName;
        }
        return cities;
    }

    /**
     * All regions in list order, headed by the "all" region (id 0).
     */
    public static synchronized List<Region> getRegions(Context context) {
        if (regions == null) {
            ArrayList<Region> list = new ArrayList<>();
            list.add(new Region(allNames(), 0));
            JSONObject json = loadCitiesJson(context).optJSONObject("areas");
            if (json != null) {
                Iterator<String> ids = json.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    JSONObject area = json.optJSONObject(id);
                    if (area == null || !id.matches("[0-9]+")) continue;
                    list.add(new Region(area, Integer.parseInt(id)));
                }
            }
            regions = list;
        }
        return regions;
    }

    /**
     * The city with this (Hebrew) name; an unknown name gives a bare area of that name.
     */
    public static synchronized AlertArea getCity(Context context, String name) {
        getCities(context);
        AlertArea city = citiesByName.get(name);
        return city != null ? city : new AlertArea(name);
    }

    /**
     * The polygon of a city; empty when the list has none for it.
     */
    public static AlertPolygon getPolygon(Context context, int id) {
        JSONArray points = loadPolygonsJson(context).optJSONArray(String.valueOf(id));
        return new AlertPolygon(points != null ? points : new JSONArray(), id);
    }

    //</editor-fold>

    //<editor-fold desc="Picker entries">

    /**
     * Display names for the city pickers: the "all" entry, then every non-nationwide city, in
     * getCities order.
     */
    public static CharSequence[] getCityNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (AlertArea city : getCities(context)) {
            if (city.nationwide) continue;
            names.add(city.getName(context));
        }
        return names.toArray(new CharSequence[names.size()]);
    }

    /**
     * Stored values matching getCityNames: "all" for the "all" entry, otherwise the city id.
     */
    public static CharSequence[] getCityValues(Context context) {
        ArrayList<String> values = new ArrayList<>();
        for (AlertArea city : getCities(context)) {
            if (city.nationwide) continue;
            values.add(city.id == 0 ? context.getString(R.string.all) : String.valueOf(city.id));
        }
        return values.toArray(new CharSequence[values.size()]);
    }

    /**
     * Summary of a stored "|"-joined selection: the names of the selected entries, joined by
     * ", " ("all" gives the name of the "all" row), or the "none" text when nothing is selected.
     */
    public static String getSelectionSummary(Context context, String selection, CharSequence[] entries, CharSequence[] values) {
        ArrayList<String> names = new ArrayList<>();
        for (String value : selection.split("\\|")) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].toString().equals(value)) {
                    names.add(entries[i].toString());
                    break;
                }
            }
        }
        if (names.isEmpty()) {
            return context.getString(R.string.noneString);
        }
        return TextUtils.join(", ", names);
    }

    //</editor-fold>

    //<editor-fold desc="Selections">

    public static ArrayList<AlertArea> getSelectedCities(Context context) {
        return citiesIn(context, AlertPrefs.getSelectedCities(context));
    }

    /**
     * The secondary cities.
     */
    public static ArrayList<AlertArea> getSecondaryCities(Context context) {
        return citiesIn(context, AlertPrefs.getSelectedSecondaryCities(context));
    }

    public static ArrayList<LocalizedText> getSelectedZones(Context context) {
        String selection = AlertPrefs.getSelectedRegions(context);
        boolean all = selection.equals(context.getString(R.string.all));
        List<String> ids = Arrays.asList(selection.split("\\|"));
        ArrayList<LocalizedText> zones = new ArrayList<>();
        for (Region region : getRegions(context)) {
            if (region.id == 0) continue;
            if (all || ids.contains(String.valueOf(region.id))) {
                zones.add(region);
            }
        }
        return zones;
    }

    /**
     * The selected threat types; empty when all threats are selected ("" or "-1" stored).
     */
    public static ArrayList<Integer> getSelectedThreatTypes(Context context) {
        ArrayList<Integer> threats = new ArrayList<>();
        String selection = AlertPrefs.getSelectedThreats(context);
        if (selection.isEmpty() || selection.equals("-1")) {
            return threats;
        }
        for (String threat : selection.split("\\|")) {
            try {
                threats.add(Integer.parseInt(threat.trim()));
            } catch (NumberFormatException ignored) {}
        }
        return threats;
    }

    /**
     * Cities of a stored selection: "all" gives every city, "none" none, otherwise those whose
     * id is listed.
     */
    private static ArrayList<AlertArea> citiesIn(Context context, String selection) {
        boolean all = selection.equals(context.getString(R.string.all));
        List<String> ids = Arrays.asList(selection.split("\\|"));
        ArrayList<AlertArea> selected = new ArrayList<>();
        for (AlertArea city : getCities(context)) {
            if (city.id == 0) continue;
            if (all || ids.contains(String.valueOf(city.id))) {
                selected.add(city);
            }
        }
        return selected;
    }

    //</editor-fold>

    //<editor-fold desc="Location">

    /**
     * Cities near a location: those whose polygon holds it and, when the max distance set in the
     * location settings is above 0 ("0" means inside only), those whose centre is within it. No
     * location gives none.
     */
    public static ArrayList<AlertArea> findNearbyCities(Location location, Context context) {
        ArrayList<AlertArea> nearby = new ArrayList<>();
        if (location == null) {
            return nearby;
        }
        int maxDistanceKm = LocationSettings.getMaxDistance(context, -1);
        for (AlertArea city : getCities(context)) {
            boolean near = city.getPolygon(context).containsLocation(location);
            if (!near && maxDistanceKm > 0 && city.id != 0) {
                float[] meters = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.lat, city.lng, meters);
                near = meters[0] <= maxDistanceKm * 1000;
            }
            if (near) {
                nearby.add(city);
            }
        }
        return nearby;
    }

    //</editor-fold>

    //<editor-fold desc="Updates">

    public static void checkCitiesVersion(Context context, int version) {
        checkVersion(context, version, CITIES_VERSION_KEY, UrlConfig.citiesJsonUrl, CITIES_FILE);
    }

    public static void checkPolygonsVersion(Context context, int version) {
        checkVersion(context, version, POLYGONS_VERSION_KEY, UrlConfig.polygonsJsonUrl, POLYGONS_FILE);
    }

    /**
     * When the announced version is newer than the one held, downloads the list in the
     * background, stores it in the files dir, keeps the version and drops the cached lists.
     */
    private static void checkVersion(Context context, final int version, final String versionKey, final String url, final String fileName) {
        final Context appContext = context.getApplicationContext();
        if (version <= heldVersion(appContext, versionKey)) {
            return;
        }
        updater.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again: an earlier queued download may already have brought it.
                if (version <= heldVersion(appContext, versionKey)) {
                    return;
                }
                try {
                    String body = AlertsApi.httpGet(appContext, url);
                    // An empty or unreadable answer throws here and keeps the held list.
                    new JSONObject(body);
                    File tmp = new File(appContext.getFilesDir(), fileName + ".tmp");
                    FileOutputStream out = new FileOutputStream(tmp);
                    try {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    if (!tmp.renameTo(new File(appContext.getFilesDir(), fileName))) {
                        throw new IOException("cannot store " + fileName);
                    }
                    SseUtils.getPreferences(appContext).edit().putInt(versionKey, version).commit();
                    dropCaches();
                    Log.i("CityData", fileName + " updated to version " + version);
                } catch (IOException | JSONException e) {
                    Log.e("CityData", fileName + ": " + e);
                }
            }
        });
    }

    private static int heldVersion(Context context, String versionKey) {
        return SseUtils.getPreferences(context).getInt(versionKey, BUNDLED_VERSION);
    }

    private static synchronized void dropCaches() {
        citiesJson = null;
        polygonsJson = null;
        cities = null;
        citiesByName = null;
        regions = null;
    }

    //</editor-fold>

    //<editor-fold desc="Files">

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * A list from the files dir when a downloaded copy is there, otherwise the bundled asset.
     */
    private static JSONObject readList(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            try {
                return new JSONObject(readText(new FileInputStream(file)));
            } catch (IOException | JSONException e) {
                Log.e("CityData", fileName + ": " + e);
            }
        }
        try {
            return new JSONObject(readText(context.getAssets().open(fileName)));
        } catch (IOException | JSONException e) {
            Log.e("CityData", fileName + ": " + e);
        }
        return new JSONObject();
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static JSONObject allNames() {
        try {
            return new JSONObject(ALL_NAMES).put("id", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //</editor-fold>
}
