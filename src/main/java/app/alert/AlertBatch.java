/*
 * Holds one batch of alerted areas with its threat code, drill flag and time in epoch seconds. It
 * is built from a plain list of names or from a JSON message, tagged "fcm" or "sse".
 * getFilteredAlerts narrows the batch to the areas the user's preferences select, and as a side
 * effect it sets alertType. getSoundUri and getVolume then read alertType, so they should be
 * called after it. The filtered and nearby results are each computed once and cached on the
 * instance, so preference or location changes after the first call do not reach that batch.
 */
package app.alert;

import android.content.Context;

import app.cities.AlertPrefs;
import app.cities.CityData;
import app.core.model.AlertArea;
import app.core.model.LocalizedText;
import app.core.model.ThreatType;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.Services.LocationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertBatch {
    /**
     * Every looked-up area in arrival order, before preference filtering; the JSON constructor
     * already drops drill areas unless drills are enabled.
     */
    public ArrayList<AlertArea> alerts = new ArrayList<>();
    /**
     * Null until getFilteredAlerts gets past its enabled check; after that the method returns this
     * list as is. In the notify-all case it is the very same list object as alerts.
     */
    public ArrayList<AlertArea> filteredCache;
    /**
     * Chooses which sound and volume preferences apply; getFilteredAlerts and checkNearby rewrite
     * it.
     */
    public String alertType = "alert";
    /**
     * Set to the construction time and kept when a payload's time key is missing.
     */
    public int timestamp = (int) (System.currentTimeMillis() / 1000);
    public boolean isDrill = false;
    public ThreatType threat;
    public final Context context;
    /**
     * Null until getNearbyAlerts runs, then reused even when empty.
     */
    public ArrayList<AlertArea> nearbyCache;

    /**
     * Trims each name before lookup and, unlike the JSON constructor, keeps drill areas whatever
     * the drill preference says.
     */
    public AlertBatch(Context context, int timestamp, int threat, boolean isDrill, List<String> cities) {
        this.context = context;
        this.timestamp = timestamp;
        for (String city : cities) {
            alerts.add(CityData.getCity(context, city.trim()));
        }
        this.isDrill = isDrill;
        this.threat = new ThreatType(threat);
    }

    public AlertBatch(Context context, JSONObject data, String source) {
        this.context = context;

        // Any source other than "fcm" or "sse" leaves alerts empty, threat null and the other
        // fields at their defaults.
        if(source.equals("fcm")) {
            try {
                boolean drillsEnabled = AlertPrefs.isDrillEnabled(context);
                // A missing body throws straight to the outer catch, so threat, isDrill and
                // timestamp are never assigned.
                String citiesBody = data.getString("body");
                // Names are joined by "~", e.g. "A ~ B" splits into "A " and " B", both trimmed
                // before lookup.
                String[] citiesArray = citiesBody.split("~");
                for(String city : citiesArray) {
                    AlertArea cityObject = CityData.getCity(context, city.trim());
                    boolean isCityDrill = cityObject.isDrill();
                    // A drill area is kept only when drills are enabled.
                    if (!isCityDrill || drillsEnabled) {
                        alerts.add(cityObject);
                    }
                }
                try {
                    // The threat arrives as a string here; a missing or non-numeric value falls
                    // back to code 8.
                    this.threat = new ThreatType(Integer.parseInt(data.getString("threat")));
                } catch (Exception e) {
                    this.threat = new ThreatType(8);
                }

                try {
                    // Only the exact strings "true" and "True" count, so "TRUE" or a missing key
                    // gives false.
                    this.isDrill = data.getString("isDrill").equals("true") || data.getString("isDrill").equals("True");
                } catch (Exception e) {
                    this.isDrill = false;
                }

                this.timestamp = Integer.parseInt(data.getString("time"));
            } catch (JSONException ignored) {}
        } else if(source.equals("sse")) {
            try {
                // Here the cities come as a JSON array, and threat, isDrill and time as native
                // JSON types; a missing array skips the rest, as in the fcm branch.
                JSONArray citiesArray = data.getJSONArray("cities");
                boolean drillsEnabled = AlertPrefs.isDrillEnabled(context);
                for (int i = 0; i < citiesArray.length(); i++) {
                    AlertArea city = CityData.getCity(context, citiesArray.getString(i).trim());
                    boolean isCityDrill = city.isDrill();
                    if (!isCityDrill || drillsEnabled) {
                        alerts.add(city);
                    }
                }

                try {
                    this.threat = new ThreatType(data.getInt("threat"));
                } catch (Exception e) {
                    this.threat = new ThreatType(8);
                }

                try {
                    this.isDrill = data.getBoolean("isDrill");
                } catch (Exception e) {
                    this.isDrill = false;
                }

                // Time is read last, so a missing key here skips only this assignment.
                this.timestamp = data.getInt("time");
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Linear scan that returns at the first entry whose id equals item's, so each membership test
     * below costs one pass over list.
     */
    public final boolean containsAlert(List<AlertArea> list, AlertArea item) {
        for (AlertArea alert : list) {
            if (alert.id == item.id) {
                return true;
            }
        }
        return false;
    }

    public String formatTime() {
        // The cast to long comes before the multiplication, so 3,000,000 s times 1000 fits in a
        // long instead of overflowing int. It formats on a 24-hour clock in the default time zone.
        return new SimpleDateFormat("HH:mm:ss").format(new Date((long)timestamp * 1000L));
    }

    public String getSoundUri() {
        // Starts from the main sound and swaps it only for the two special types.
        String sound = AlertPrefs.getSoundUri(context);
        if(alertType.equals("secondary_alert")) {
            sound = AlertPrefs.getSecondarySoundUri(context);
        } else if(alertType.equals("nearby_alert")) {
            sound = AlertPrefs.getLocationSoundUri(context);
        }
        return sound;
    }

    /**
     * Returns the volume for the current alertType.
     */
    public int getVolume() {
        if(alertType.equals("secondary_alert")) {
            return AlertPrefs.getSecondaryVolume(context);
        } else if(alertType.equals("nearby_alert")) {
            return AlertPrefs.getLocationVolume(context);
        }
        return AlertPrefs.getVolume(context);
    }

    public ArrayList<AlertArea> getFilteredAlerts() {
        // A cached result wins over any later preference change.
        if (filteredCache != null) {
            return filteredCache;
        }
        boolean mainEnabled = AlertPrefs.isEnabled(context);
        // This empty result is not cached, so the next call reads the preference again.
        if(!mainEnabled) {
            return new ArrayList<>();
        }

        boolean secondaryEnabled = AlertPrefs.isSecondaryEnabled(context);
        String secondaryCities = AlertPrefs.getSelectedSecondaryCities(context);
        String selectedCitiesStr = AlertPrefs.getSelectedCities(context);
        String selectedRegions = AlertPrefs.getSelectedRegions(context);

        // Called before the loop for its side effects: it fills nearbyCache and may set alertType
        // to "nearby_alert", which the notify-all branch keeps.
        boolean nearbyEnabled = checkNearby();

        boolean notifyAll = (selectedCitiesStr.equals(context.getString(R.string.all)) ||
                selectedRegions.equals(context.getString(R.string.all)));

        if(notifyAll) {
            // Shares the alerts list instead of building a new one, and alertType is left
            // untouched.
            filteredCache = alerts;
            return filteredCache;
        } else {
            ArrayList<LocalizedText> selectedZones = CityData.getSelectedZones(context);
            ArrayList<AlertArea> regularAlerts = CityData.getSelectedCities(context);
            ArrayList<AlertArea> secondaryAlerts = CityData.getSecondaryCities(context);

            ArrayList<AlertArea> finalAlertsList = new ArrayList<>();
            String matchedType = "";

            // Checks run in the order nationwide, selected city, selected zone, secondary, and
            // each area is added at most once. A primary hit sets "alert", while a secondary hit
            // sets "secondary_alert" only if nothing has matched yet. So [secondary area, selected
            // area] ends as "alert", and so does the reverse order.
            for (AlertArea alert : alerts) {
                boolean isNationwide = alert.nationwide;

                if(isNationwide) {
                    finalAlertsList.add(alert);
                    matchedType = "alert";
                    continue;
                }

                // Check if the alert is one of the selected cities (regular alert)
                boolean isRegular = containsAlert(regularAlerts, alert);

                if(!isRegular) {
                    // Check if the alert's zone is one of the selected zones
                    LocalizedText alertZone = alert.getRegion(context);
                    boolean inSelectedZone = false;
                    for (LocalizedText zone : selectedZones) {
                        if (zone.id == alertZone.id) {
                            inSelectedZone = true;
                            break;
                        }
                    }
                    if(inSelectedZone) {
                        finalAlertsList.add(alert);
                        matchedType = "alert";
                    } else {
                        // Secondary matching counts only when secondary alerts are on; the
                        // secondary "all" label accepts every remaining area.
                        if (secondaryEnabled) {
                            boolean isSecondary = containsAlert(secondaryAlerts, alert);
                            if (isSecondary || secondaryCities.equals(context.getString(R.string.all))) {
                                finalAlertsList.add(alert);
                                if(matchedType.isEmpty()) {
                                    matchedType = "secondary_alert";
                                }
                            }
                        }
                    }
                } else {
                    finalAlertsList.add(alert);
                    matchedType = "alert";
                }
            }
            // Empty when nothing matched, in which case getSoundUri and getVolume fall back to the
            // main sound and volume.
            alertType = matchedType;

            // A non-empty nearby list overrides matchedType and appends areas the user did not
            // select, skipping any already listed by id.
            if(nearbyEnabled) {
                ArrayList<AlertArea> nearbyAlerts = getNearbyAlerts();
                if (!nearbyAlerts.isEmpty()) {
                    alertType = "nearby_alert";
                    for (AlertArea alert : nearbyAlerts) {
                        if (!containsAlert(finalAlertsList, alert)) {
                            finalAlertsList.add(alert);
                        }
                    }
                }
            }

            filteredCache = finalAlertsList;
            return filteredCache;
        }
    }

    /**
     * Groups the whole batch, not the filtered list, by localized region name. Names keep their
     * arrival order within a zone and duplicates are kept, while the HashMap leaves zone order
     * unspecified.
     */
    public HashMap<String, List<String>> groupByZone() {
        HashMap<String, List<String>> zonesMap = new HashMap<>();
        for(AlertArea alert : alerts) {
            String areaName = alert.getRegion(context).getText(context);
            String alertName = alert.getName(context);
            List<String> existingEntries = zonesMap.get(areaName);
            if(existingEntries == null) {
                existingEntries = new ArrayList<>();
                existingEntries.add(alertName);
                zonesMap.put(areaName, existingEntries);
            } else {
                existingEntries.add(alertName);
            }
        }
        return zonesMap;
    }
    public ArrayList<AlertArea> getNearbyAlerts() {
        if (nearbyCache != null) {
            return nearbyCache;
        }
        // The cache is assigned before the lookup, so if the lookup throws, the empty or partly
        // filled list is returned on later calls without a retry.
        nearbyCache = new ArrayList<>();
        try {
            List<AlertArea> nearbyCities = CityData.findNearbyCities(LocationService.lastLocation, context);
            for (AlertArea nearbyCity : nearbyCities) {
                for (AlertArea currentAlert : alerts) {
                    // Keeps batch areas whose id matches a nearby city, skipping id 0; the order
                    // follows the nearby city list.
                    if (currentAlert.id == nearbyCity.id && nearbyCity.id != 0) {
                        nearbyCache.add(currentAlert);
                    }
                }
            }
        } catch(Exception ignored) {}
        return nearbyCache;
    }
    /**
     * True when location alerts are on and either alertType is already "nearby_alert" or the batch
     * has a nearby area; in the second case it also sets alertType.
     */
    public boolean checkNearby() {
        boolean locationEnabled = AlertPrefs.isLocationAlertsEnabled(context);
        if(!locationEnabled) {
            return false;
        }

        if(alertType.equals("nearby_alert")) {
            return true;
        }

        ArrayList<AlertArea> nearbyAlerts = getNearbyAlerts();
        if (!nearbyAlerts.isEmpty()) {
            alertType = "nearby_alert";
            return true;
        }
        return false;
    }
}
