/*
 * Parses a server notification into localized titles and bodies, timing, pin and instruction data,
 * and the ids of the cities it targets. parseList builds a list of these from a named JSON array,
 * optionally limited to the last 24 hours. Display methods pick a language once per instance and
 * cache it in cachedLang. getAreas resolves cityIds against CityData once and caches the result in
 * areas, which getAreaIds then reads for unique region ids.
 */
package app.core.model;

import android.content.Context;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.cities.AlertPrefs;
import app.cities.CityData;

public class NotificationMessage {
    public String titleHe;
    public String titleEn;
    public String titleEs;
    public String titleAr;
    public String titleRu;
    public String bodyHe;
    public String bodyEn;
    public String bodyEs;
    public String bodyAr;
    public String bodyRu;
    public int id = -1;
    /**
     * Defaults to the construction time in seconds, and stays there if the JSON has no usable
     * time.
     */
    public int time = (int) (System.currentTimeMillis() / 1000L);
    public boolean silent = false;
    /**
     * Seconds timestamp; -1 means HistoryItem never pins this notification.
     */
    public int pinUntil = -1;
    public int instructionType = -1;
    public List<Integer> cityIds = new ArrayList<>();
    public String notificationId = "";

    public String instructionDesc = "";
    public boolean secondaryMatch = false;
    /**
     * The source object, kept even when parsing fails.
     */
    public JSONObject json = null;
    public boolean nearby = false;

    //<editor-fold desc="Static Methods">

    public static ArrayList<NotificationMessage> parseList(String json, String arrayName, boolean isLastDay) {
        ArrayList<NotificationMessage> newList = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.getJSONArray(arrayName);
            for (int i = 0; i < arr.length(); i++) {
                NotificationMessage newEntry = new NotificationMessage(arr.getJSONObject(i));
                // Entries under 86400 seconds old pass the last-day filter. An entry whose time
                // was never parsed keeps its construction time and passes.
                if (!isLastDay || ((int)(System.currentTimeMillis() / 1000L) - newEntry.time < 86400)) {
                    newList.add(newEntry);
                }
            }
        } catch (JSONException ignored) {}
        // Also reached after a JSON error, returning the entries parsed before it.
        return newList;
    }

    //</editor-fold>

    //<editor-fold desc="Constructors">

    public NotificationMessage(JSONObject o) {
        this.json = o;
        try {
            // The Hebrew title and body are required. Every other language starts as a copy of
            // them and is replaced only when its key is present and not the literal string "null".
            titleHe = o.getString("titleHe");
            titleEn = titleHe;
            titleEs = titleHe;
            titleAr = titleHe;
            titleRu = titleHe;
            bodyHe = o.getString("bodyHe");
            bodyEn = bodyHe;
            bodyEs = bodyHe;
            bodyAr = bodyHe;
            bodyRu = bodyHe;
            if (o.has("titleEn") && !o.getString("titleEn").equals("null")) {
                titleEn = o.getString("titleEn");
            }
            if (o.has("titleEs") && !o.getString("titleEs").equals("null")) {
                titleEs = o.getString("titleEs");
            }
            if (o.has("titleAr") && !o.getString("titleAr").equals("null")) {
                titleAr = o.getString("titleAr");
            }
            if (o.has("titleRu") && !o.getString("titleRu").equals("null")) {
                titleRu = o.getString("titleRu");
            }
            if (o.has("bodyEn") && !o.getString("bodyEn").equals("null")) {
                bodyEn = o.getString("bodyEn");
            }
            if (o.has("bodyEs") && !o.getString("bodyEs").equals("null")) {
                bodyEs = o.getString("bodyEs");
            }
            if (o.has("bodyAr") && !o.getString("bodyAr").equals("null")) {
                bodyAr = o.getString("bodyAr");
            }
            if (o.has("bodyRu") && !o.getString("bodyRu").equals("null")) {
                bodyRu = o.getString("bodyRu");
            }
            if (o.has("notificationId") && !o.getString("notificationId").equals("null")) {
                this.notificationId = o.getString("notificationId");
            }
            // Both time and id arrive as strings and are parsed to ints; only JSONException is
            // caught below.
            this.time = Integer.parseInt(o.getString("time"));
            this.id = Integer.parseInt(o.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            // The early return skips every optional field. silent stays false, pinUntil and
            // instructionType stay -1, and cityIds stays empty.
            return;
        }

        // Each optional field has its own try, so one bad value does not block the others.
        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other string
            // gives false.
            this.silent = Boolean.parseBoolean(o.getString("isSilent"));
        } catch (Exception ignored) {}

        try {
            this.instructionType = Integer.parseInt(o.getString("instructionType"));
        } catch (Exception ignored) {}

        try {
            this.instructionDesc = o.getString("instructionReadingDescName");
        } catch (Exception ignored) {}

        try {
            this.pinUntil = Integer.parseInt(o.getString("pinUntil"));
        } catch (Exception ignored) {}

        try {
            // citiesIds takes precedence over citiesStringIds. The string form is "~"-separated,
            // so "5~12~7" gives [5, 12, 7]. A non-numeric part stops parsing and keeps the ids
            // before it.
            if (o.has("citiesIds")) {
                JSONArray idsArr = o.getJSONArray("citiesIds");
                for (int i = 0; i < idsArr.length(); i++) {
                    this.cityIds.add(idsArr.getInt(i));
                }
            } else if (o.has("citiesStringIds")) {
                String inputString = o.getString("citiesStringIds");
                String[] parts = inputString.split("~");
                for (String idString : parts) {
                    this.cityIds.add(Integer.parseInt(idString));
                }
            }
        } catch (Exception ignored) {}
    }

    //</editor-fold>

    //<editor-fold desc="Methods">

    public String formatDate() {
        // Formats in the device's default time zone. The 1000L factor makes the millisecond
        // product a long, so it cannot overflow int.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy (HH:mm)");
        return sdf.format(new Date(this.time * 1000L));
    }

    public String getTimeText(Context context) {
        ArrayList<Integer> times = new ArrayList<>();
        // A single timestamp reuses the list-based helpers that AlertEvent titles use.
        times.add(this.time);
        String time = SSEService.SseUtils.formatTimeAgo(context, times);
        String range = " (" + SSEService.SseUtils.formatTimeRange(times) + ")";
        return time + range;
    }

    //</editor-fold>

    //<editor-fold desc="Languages">

    public String cachedLang = "";

    public String getBody(Context context) {
        // getBody and getTitle share cachedLang, so whichever runs first fixes the language for
        // both.
        if (this.cachedLang.isEmpty()) {
            this.cachedLang = SSEService.SseUtils.getPreferences(context).getString(context.getString(R.string.langPref), "");
            if (this.cachedLang.isEmpty()) {
                this.cachedLang = SSEService.SseUtils.getLanguageCode(context);
            }
        }
        boolean en = this.cachedLang.equals(context.getString(R.string.englishCode));
        boolean ru = this.cachedLang.equals(context.getString(R.string.russianCode));
        boolean ar = this.cachedLang.equals(context.getString(R.string.arabicCode));
        boolean es = this.cachedLang.equals(context.getString(R.string.spanishCode));
        if (en) return this.bodyEn;
        if (ar) return this.bodyAr;
        if (ru) return this.bodyRu;
        if (es) return this.bodyEs;
        // Checks run in the order English, Arabic, Russian, Spanish, and anything else gives
        // Hebrew.
        return this.bodyHe;
    }

    public String getTitle(Context context) {
        if (this.cachedLang.isEmpty()) {
            this.cachedLang = SSEService.SseUtils.getPreferences(context).getString(context.getString(R.string.langPref), "");
            if (this.cachedLang.isEmpty()) {
                this.cachedLang = SSEService.SseUtils.getLanguageCode(context);
            }
        }
        boolean en = this.cachedLang.equals(context.getString(R.string.englishCode));
        boolean ru = this.cachedLang.equals(context.getString(R.string.russianCode));
        boolean ar = this.cachedLang.equals(context.getString(R.string.arabicCode));
        boolean es = this.cachedLang.equals(context.getString(R.string.spanishCode));
        if (en) return this.titleEn;
        if (ar) return this.titleAr;
        if (ru) return this.titleRu;
        if (es) return this.titleEs;
        return this.titleHe;
    }

    //</editor-fold>

    //<editor-fold desc="Curated Lists">

    public ArrayList<AlertArea> areas = null;

    /**
     * Matches by id only, unlike AlertArea.equals, which also compares names.
     */
    public final boolean containsArea(List<AlertArea> list, AlertArea area) {
        for (AlertArea c : list) {
            if (c.id == area.id) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<AlertArea> getAreas(Context context) {
        // The first result is cached even when it is empty or cut short by an exception. Later
        // changes to the drill setting or the city data are therefore not reflected.
        if (this.areas != null) return this.areas;
        ArrayList<AlertArea> cities = new ArrayList<>();
        try {
            boolean drills = AlertPrefs.isDrillEnabled(context);
            for (AlertArea c : CityData.getCities(context)) {
                // Drill areas are kept only when drill alerts are enabled.
                boolean ignore = c.isDrill() && !drills;
                if (!ignore && this.cityIds.contains(c.id)) cities.add(c);
            }
        } catch (Exception ignored) {}
        this.areas = cities;
        return this.areas;
    }

    /**
     * Collects each area's region id once, in the order getAreas returns them. getAreas is called
     * twice here but computes only once because of its cache.
     */
    public ArrayList<String> getAreaIds(Context context) {
        ArrayList<String> areas = new ArrayList<>();
        if (this.getAreas(context).isEmpty()) return areas;
        for (AlertArea c : this.getAreas(context)) {
            try {
                // An area with a null areaId contributes the string "null".
                String area = String.valueOf(c.areaId);
                if (!areas.contains(area)) areas.add(area);
            } catch (Exception ignored) {}
        }
        return areas;
    }

    public ArrayList<String> getCityIdStrings() {
        ArrayList<String> strings = new ArrayList<>();
        // Returns an empty list for more than 10 ids (11 cities give nothing) and for an empty
        // cityIds.
        if (this.cityIds.isEmpty() || this.cityIds.size() > 10) return strings;
        for (int i : this.cityIds) {
            try {
                strings.add(String.valueOf(i));
            } catch (Exception ignored) {}
        }
        return strings;
    }

    //</editor-fold>

    //<editor-fold desc="Data">

    public boolean isInstructionType0() {
        return this.instructionType == 0;
    }

    public boolean isInstructionType1() {
        return this.instructionType == 1;
    }

    public boolean isInstructionType2() {
        return this.instructionType == 2;
    }

    //</editor-fold>

    //<editor-fold desc="Notifications">

    public boolean canReadAloud(Context context) {
        // Only instruction types 0 to 2 can be read aloud, and only once the download has
        // completed.
        if (!DownloadObbWorker.isCitiesFileReady(context)) return false;
        // Exactly codes 0, 1 and 2 qualify; -1, the value when the field is absent, never does.
        return this.isInstructionType0() || this.isInstructionType1() || this.isInstructionType2();
    }

    //</editor-fold>
}
