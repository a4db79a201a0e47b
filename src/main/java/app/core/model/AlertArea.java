/*
 * Holds one alert area (a city entry): its names in five languages, its numeric id, the id of the
 * region it belongs to, and its coordinates. It is built either from a bare name or from a cities
 * JSON entry. The display name, region name and polygon are resolved lazily against a Context.
 * getName picks a language once and keeps it in cachedLang, getRegion builds a LocalizedText from
 * the cities JSON and keeps it, and getPolygon loads the outline from CityData on first use.
 * Equality uses id and name together.
 */
package app.core.model;

import android.content.Context;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cities.CityData;

public class AlertArea {
    public String name;
    public String nameHe;
    public String nameEn;
    public String nameEs;
    public String nameAr;
    public String nameRu;
    public int id;
    /**
     * Set only by the JSON constructor, and only for ids 3008, 4000 and 10000000.
     */
    public boolean nationwide = false;
    public String areaId;
    public double lat;
    public double lng;
    public AlertPolygon polygon;
    /**
     * Empty until getName first runs. After that it holds the chosen language code, and this
     * instance no longer sees changes to the language preference.
     */
    public String cachedLang = "";


    //<editor-fold desc="Localization">

    public LocalizedText region = null;
    /**
     * The names of the region this area is in. Built once and cached; later language changes are
     * not picked up. Falls back to the area's own localized name when areaId is null, not in the
     * cities JSON, or not an integer.
     */
    public LocalizedText getRegion(Context context) {
        if (region == null) {
            String defaultName = getName(context);
            String area = areaId;
            LocalizedText tmp;
            try {
                JSONObject areas = CityData.loadCitiesJson(context).getJSONObject("areas").getJSONObject(area);
                tmp = new LocalizedText(areas, Integer.parseInt(area));
            } catch (Exception ex) {
                // Any failure, including a null areaId or a missing key, gives a region whose five
                // texts all equal the area name in the language current at that moment.
                tmp = new LocalizedText(defaultName);
            }
            region = tmp;
        }
        return region;
    }

    //</editor-fold>

    //<editor-fold desc="Constructor">

    public AlertArea(String name) {
        // Name-only areas carry the same text in every language and id -1, with no areaId, zero
        // coordinates and no polygon points.
        this.polygon = new AlertPolygon(new JSONArray(), this.id);
        this.name = name;
        this.nameHe = name;
        this.nameEn = name;
        this.nameEs = name;
        this.nameAr = name;
        this.nameRu = name;
        this.id = -1;
    }

    /**
     * The caller supplies the name. Keys are read in order, and the first missing or mistyped key
     * silently stops parsing, leaving that field and every later one at its default. For example,
     * a missing "area" leaves areaId null and lat/lng at 0.
     */
    public AlertArea(JSONObject o, String name) {
        this.polygon = new AlertPolygon(new JSONArray(), this.id);
        try {
            this.name = name;
            this.nameHe = o.getString("he");
            this.nameEn = o.getString("en");
            this.nameEs = o.getString("es");
            this.nameAr = o.getString("ar");
            this.nameRu = o.getString("ru");
            this.id = o.getInt("id");
            if (Arrays.asList(3008,4000,10000000).contains(id)) {
                this.nationwide = true;
            }
            this.areaId = String.valueOf(o.getInt("area"));
            this.lat = o.getDouble("lat");
            this.lng = o.getDouble("lng");
            int countdown = o.getInt("countdown");
        } catch (JSONException ignored) {}
    }

    //</editor-fold>

    //<editor-fold desc="Language">

    public String getName(Context context) {
        // The language is looked up only once: the app preference first, then the device language
        // when the preference is unset.
        if (cachedLang.isEmpty()) {
            cachedLang = SSEService.SseUtils.getPreferences(context).getString(context.getString(R.string.langPref), "");
            if (cachedLang.isEmpty()) {
                cachedLang = SSEService.SseUtils.getLanguageCode(context);
            }
        }
        boolean en = cachedLang.equals(context.getString(R.string.englishCode));
        boolean ru = cachedLang.equals(context.getString(R.string.russianCode));
        boolean ar = cachedLang.equals(context.getString(R.string.arabicCode));
        boolean es = cachedLang.equals(context.getString(R.string.spanishCode));
        if (en) return this.nameEn;
        if (ru) return this.nameRu;
        if (ar) return this.nameAr;
        if (es) return this.nameEs;
        // Any code other than the four matched above, including Hebrew itself, falls through to
        // the Hebrew name.
        return this.nameHe;
    }

    //</editor-fold>

    //<editor-fold desc="Accessors">

    public AlertPolygon getPolygon(Context context) {
        // An empty polygon triggers a CityData lookup by id. If that lookup also has no points, it
        // is repeated on every call.
        if (!this.polygon.hasPoints()) {
            this.polygon = CityData.getPolygon(context, this.id);
        }
        return this.polygon;
    }

    /**
     * Whether this alert area is a drill area
     * @return Whether this alert area is a drill area.
     */
    public boolean isDrill() {
        // Either the fixed Hebrew marker text in the name or id 3008 marks a drill; 3008 is also
        // one of the nationwide ids.
        return this.name.contains("תרגיל עורף לאומי") || this.id == 3008;
    }

    //</editor-fold>

    //<editor-fold desc="Object Methods">

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AlertArea.class != o.getClass()) return false;
        AlertArea alertArea = (AlertArea) o;
        // Both id and name must match, so two areas with the same id but different names are
        // unequal. hashCode uses the same two fields so the two methods agree.
        return this.id == alertArea.id && Objects.equals(this.name, alertArea.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }

    //</editor-fold>
}
