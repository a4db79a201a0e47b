/*
 * Groups the alert batches of one history entry into an event and records each distinct threat
 * type once. parseHistory turns a history JSON document into events and can drop those whose last
 * batch is more than a day old. The accessors build a relative-time title, a de-duplicated region
 * list and a drill-only check. They work from the batches in the order they were parsed.
 */
package app.core.model;

import android.content.Context;

import com.tordelix.tzevaadom.SSE.SSEService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.alert.AlertBatch;

public class AlertEvent {
    /**
     * Distinct threat types, in first-seen order.
     */
    public List<ThreatType> types = new ArrayList<>();
    public ArrayList<AlertBatch> alerts = new ArrayList<>();
    public String description;
    public int id;

    //<editor-fold desc="Parsing">

    public static ArrayList<AlertEvent> parseHistory(Context context, String json, boolean lastDay) {
        ArrayList<AlertEvent> events = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray alertsHistory = root.getJSONArray("alertsHistory");

            for (int i = 0; i < alertsHistory.length(); i++) {
                AlertEvent newEvent = new AlertEvent(context, alertsHistory.getJSONObject(i));
                // Keeps events whose last batch is under 86400 seconds (24 hours) old. For
                // example, now 1000000 and last time 913601 give 86399, so the event is kept. An
                // event with no batches has last time 0 and is always dropped here.
                if (!lastDay || ((int)(System.currentTimeMillis() / 1000L) - newEvent.getLastTime() < 86400)) {
                    events.add(newEvent);
                }
            }

        } catch (JSONException ignored) {}
        // Also reached after a JSON error, returning the events built before it.
        return events;
    }

    //</editor-fold>

    //<editor-fold desc="Constructors">

    public AlertEvent(Context context, JSONObject o) {
        try {
            JSONArray alerts = o.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                // Batches without a threat field are treated as type 8, and ThreatType also maps
                // out-of-range codes to 8.
                int threat = 8;
                try {
                    threat = alerts.getJSONObject(i).getInt("threat");
                } catch (Exception ignored) {}
                boolean foundThreat = false;
                for (ThreatType t : this.types) {
                    if (t.type == threat) {
                        foundThreat = true; break;
                    }
                }
                if (!foundThreat) {
                    this.types.add(new ThreatType(threat));
                }
                // A missing time, cities array or id aborts the rest of parsing. Batches already
                // added are kept, and id stays 0.
                int time = alerts.getJSONObject(i).getInt("time");

                JSONArray cities = alerts.getJSONObject(i).getJSONArray("cities");
                ArrayList<String> citiesList = new ArrayList<>();
                for (int j = 0; j < cities.length(); j++) {
                    citiesList.add(cities.getString(j));
                }

                boolean isDrill = false;
                try {
                    isDrill = alerts.getJSONObject(i).getBoolean("isDrill");
                } catch (Exception ignored) {}
                this.alerts.add(new AlertBatch(context, time, threat, isDrill, citiesList));
            }
            this.id = o.getInt("id");
            // The literal string "null" is treated the same as a missing description.
            if (o.has("description") && !o.getString("description").equals("null")) {
                this.description = o.getString("description");
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Wraps a single batch; id stays 0 and description null.
     */
    public AlertEvent(AlertBatch batch) {
        alerts.add(batch);
        types.add(batch.threat);
    }

    //</editor-fold>

    //<editor-fold desc="Accessors">

    public String getTitle(Context context) {
        String time = SSEService.SseUtils.formatTimeAgo(context, this.getTimes());
        String range = " (" + SSEService.SseUtils.formatTimeRange(this.getTimes()) + ")";
        return time + range;
    }

    public String getRegionsText(Context context) {
        ArrayList<String> cities = new ArrayList<>();
        for (AlertBatch b : this.alerts) {
            for (AlertArea a : b.alerts) {
                String name = a.getRegion(context).getText(context);
                // Region names are de-duplicated in first-seen order before joining.
                if (!cities.contains(name)) {
                    cities.add(name);
                }
            }
        }
        return SSEService.SseUtils.join(", ", cities);
    }

    /**
     * Whether this event theoretically contains only drill alerts or not
     * @return Whether this event theoretically contains only drill alerts or not
     */
    public boolean isDrillOnly() {
        if (this.alerts.isEmpty()) return false;
        for (AlertBatch b : this.alerts) {
            // Type 9 batches count as drills even when their isDrill flag is false.
            if (!(b.isDrill || b.threat.type == 9)) return false;
        }
        return true;
    }


    public final List<Integer> getTimes() {
        ArrayList<Integer> times = new ArrayList<>();
        for (AlertBatch b : this.alerts) {
            times.add(b.timestamp);
        }
        return times;
    }

    public int getLastTime() {
        // Uses the last batch in list order, not the largest timestamp.
        return this.alerts.isEmpty() ? 0 : this.alerts.get(this.alerts.size() - 1).timestamp;
    }

    //</editor-fold>
}
