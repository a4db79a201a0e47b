/*
 * Reads alert settings from the app's shared preferences through SseUtils.getPreferences, with
 * defaults mostly taken from string resources when a key is unset. The region and city selection
 * getters convert older name-based lists into pipe-separated ids on first read and save the
 * result, so later reads take the early return. Each sound getter follows the same sequence:
 * replace a purely numeric value with the default, prefer a matching custom file in the app's
 * files directory, and otherwise build an android.resource URI under the package's raw folder.
 * Instruction and flash defaults are derived from the primary volume and reader settings, and
 * recordAlertId keeps a bounded history of seen alert ids in a separate preference file.
 */
package app.cities;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.util.text.StringUtil;
import app.core.model.AlertArea;
import app.core.model.Region;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertPrefs {

    //Regions
    public static String getSelectedRegions(Context context) {
        // The same key is read here and written back at the end of the migration path.
        String prefKey = context.getString(R.string.selectedRegionsPref);
        String selectedRegionsString = SseUtils.getPreferences(context).getString(prefKey, context.getString(R.string.none));
        // The none and all sentinels, including the none default for an unset key, are returned
        // unchanged without touching the region list.
        if (selectedRegionsString.equals(context.getString(R.string.none)) ||
                selectedRegionsString.equals(context.getString(R.string.all))) {
            return selectedRegionsString;
        } else if (SseUtils.isNullOrBlank(selectedRegionsString)) {
            return context.getString(R.string.all);
        }

        List<String> selectedRegions = Arrays.asList(selectedRegionsString.split("\\|"));

        // Already stored as region ids
        if (selectedRegions.get(0).matches("[0-9]+")) {
            return selectedRegionsString;
        }

        // Migrate stored region names to region ids
        List<Integer> selectedRegionIds = new ArrayList<>();
        // Stored names are matched exactly against region names, and names with no matching region
        // are dropped. Example: "North|Center", where North has id 3 and Center has id 7, becomes
        // "3|7".
        for (Region region : CityData.getRegions(context)) {
            if (selectedRegions.contains(region.name)) {
                selectedRegionIds.add(region.id);
            }
        }

        selectedRegionsString = TextUtils.join("|", selectedRegionIds);
        // When no names match, the setting becomes the none sentinel instead of the empty string
        // that the join produces.
        if (selectedRegionIds.size() == 0) {
            selectedRegionsString = context.getString(R.string.none);
        }

        // Saving the converted string means the migration runs only once; apply writes to disk
        // asynchronously.
        SseUtils.getPreferences(context).edit().putString(prefKey, selectedRegionsString).apply();

        return selectedRegionsString;
    }

    //Locations
    public static String getSelectedCities(Context context) {
        // Primary cities default to none when unset, while secondary cities default to all; both
        // use resolveSelection.
        return resolveSelection(context,
                context.getString(R.string.selectedCitiesPref),
                context.getString(R.string.none));
    }

    public static boolean isEnabled(Context context)
    {
        // Alerts count as enabled until the user turns them off.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.enabledPref), true);
    }

    public static boolean isSilentOverride(Context context)
    {
        // For primary alerts, silent-mode override defaults to on.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.silentOverridePref), true);
    }

    public static int getVolume(Context context) {
        // The default volume is stored as a string resource, so a non-numeric value there would
        // throw NumberFormatException.
        int defaultVolume = Integer.parseInt(context.getString(R.string.defaultAlertVolume));
        return SseUtils.getPreferences(context).getInt(context.getString(R.string.volumePref), defaultVolume);
    }

    public static String getSoundUri(Context context) {
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.soundPref), context.getString(R.string.defaultSound));
        // A value made only of digits is not used as a sound name and is replaced by the default.
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultSound);
        }

        String customSound = context.getString(R.string.customPrimarySoundFileName);
        // Any stored value that contains the custom file name selects the custom file, and that
        // file's absolute path is returned as-is.
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            // If the custom file is missing, the default sound name is used and then gets the
            // raw-resource wrapping below.
            uri = context.getString(R.string.defaultSound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }


    public static String getVibrate(Context context) {
        // Vibration is stored as a mode string, and "normal" is the default.
        return SseUtils.getPreferences(context).getString(context.getString(R.string.vibratePref), "normal");
    }

    public static boolean isReader(Context context)
    {
        // The reader flag is off by default. The instruction and flash reader flags inherit this
        // value.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.readerPref), false);
    }

    //Secondary Locations
    public static boolean isSecondaryEnabled(Context context)
    {
        // Secondary alerts are off until enabled.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.secondaryEnabledPref), false);
    }

    public static String getSelectedSecondaryCities(Context context) {
        return resolveSelection(context,
                context.getString(R.string.selectedSecondaryCitiesPref),
                context.getString(R.string.all));
    }

    public static int getSecondaryVolume(Context context) {
        // Uses its own default-volume resource, so it does not depend on the primary volume.
        int defaultVolume = Integer.parseInt(context.getString(R.string.defaultSecondaryAlertVolume));
        return SseUtils.getPreferences(context).getInt(context.getString(R.string.secondaryVolumePref), defaultVolume);
    }

    public static boolean isSecondaryReader(Context context)
    {
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.secondaryReaderPref), false);
    }

    public static String getSecondaryVibrate(Context context) {
        return SseUtils.getPreferences(context).getString(context.getString(R.string.secondaryVibratePref), "normal");
    }

    public static String getSecondarySoundUri(Context context) {
        // Same resolution as getSoundUri, using the secondary key, custom file name and default
        // sound.
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.secondarySoundPref), context.getString(R.string.defaultSecondarySound));
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultSecondarySound);
        }

        String customSound = context.getString(R.string.customSecondarySoundFileName);
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            uri = context.getString(R.string.defaultSecondarySound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }

    public static boolean isSecondarySilentOverride(Context context)
    {
        // Unlike the primary setting, secondary silent override defaults to off.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.secondarySilentOverridePref), false);
    }

    public static int getLocationVolume(Context context) {
        // Parses the resource default inline; a non-numeric resource throws, as in getVolume.
        return SseUtils.getPreferences(context).getInt(context.getString(R.string.locationVolumePref), Integer.parseInt(context.getString(R.string.defaultLocationAlertVolume)));
    }

    public static boolean isLocationAlertsEnabled(Context context)
    {
        // Location-based alerts are off by default.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.locationAlertsPref), false);
    }

    //Location based alert
    public static boolean isLocationSilentOverride(Context context)
    {
        // Silent override for location alerts defaults to on, like the primary setting.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.locationSilentOverridePref), true);
    }

    public static boolean isLocationReader(Context context)
    {
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.locationReaderPref), false);
    }

    public static String getLocationVibrate(Context context) {
        return SseUtils.getPreferences(context).getString(context.getString(R.string.locationVibratePref), "normal");
    }

    public static String getLocationSoundUri(Context context) {
        // Same resolution as getSoundUri, using the location-specific key, custom file name and
        // default sound.
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.locationSoundPref), context.getString(R.string.defaultLocationSound));
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultLocationSound);
        }

        String customSound = context.getString(R.string.customLocationSoundFileName);
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            uri = context.getString(R.string.defaultLocationSound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }


    //Threats
    public static String getSelectedThreats(Context context) {
        // Threats are returned as stored, with no migration or sentinel handling; an unset key
        // gives an empty string.
        return SseUtils.getPreferences(context).getString(context.getString(R.string.selectedThreatsPref), "");
    }

    public static String getAppVersion(Context context)
    {
        try {
            // Flag 0 requests no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            // Any failure, including a package lookup error, produces an empty string instead of
            // propagating.
            return "";
        }
    }


    public static boolean isDrillEnabled(Context context) {
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.enabledDrillPref), true);
    }

    public static boolean recordAlertId(Context context, String id)
    {
        // All history reads and writes go through the application context's "alertsIDs" preference
        // file.
        context = context.getApplicationContext();
        try {
            // The history is one string joined with "~" and split back into a mutable list. An
            // empty store splits into a single empty entry.
            ArrayList<String> localArrayList = new ArrayList<>(Arrays.asList(context.getSharedPreferences("alertsIDs", Context.MODE_PRIVATE).getString("arrayIDs", "").split("~")));
            if (localArrayList.contains(id))
            {
                // false means the id was already recorded, so callers can treat true as "first
                // time seen".
                return false;
            }
            localArrayList.add(id);
            int maxAlertsSaved = 300;
            // Keeps only the newest 300 ids. Example: after adding the 301st entry, subList(1,
            // 301) drops the oldest one.
            List<String> localList = localArrayList.subList(Math.max(0, localArrayList.size() - maxAlertsSaved), localArrayList.size());
            SharedPreferences.Editor editor = context.getSharedPreferences("alertsIDs", Context.MODE_PRIVATE).edit();
            editor.putString("arrayIDs", TextUtils.join("~", localList));
            editor.apply();
        }
        catch (Exception e) {
            // Any exception also returns false, which makes a failure look the same as a duplicate
            // to the caller.
            return false;
        }

        return true;
    }

    /**
     * Generic form of the region migration, applied to city AlertArea entries under any preference
     * key, with a caller-supplied default for an unset key.
     */
    public static String resolveSelection(Context context, String prefKey, String defaultValue) {
        String selection = SseUtils.getPreferences(context).getString(prefKey, defaultValue);
        if (selection.equals(context.getString(R.string.none)) ||
                selection.equals(context.getString(R.string.all))) {
            return selection;
        } else if (SseUtils.isNullOrBlank(selection)) {
            // A blank value reads as all and is not saved back.
            return context.getString(R.string.all);
        }

        List<String> selectedCities = Arrays.asList(selection.split("\\|"));

        // matches() must cover the whole string, so the leading anchor makes no difference; "12"
        // passes and "12a" does not.
        if (selectedCities.get(0).matches("^[0-9]+")) {
            return selection;
        }

        List<AlertArea> cities = CityData.getCities(context);

        List<Integer> selectedCityIds = new ArrayList<>();
        for (AlertArea city : cities) {
            // City names are matched exactly, and names not found are dropped. If none match, the
            // none sentinel is saved below.
            if (selectedCities.contains(city.name)) {
                selectedCityIds.add(city.id);
            }
        }

        selection = TextUtils.join("|", selectedCityIds);
        if (selectedCityIds.size() == 0) {
            selection = context.getString(R.string.none);
        }

        // Writing back makes later calls return early at the digit check.
        SseUtils.getPreferences(context).edit().putString(prefKey, selection).apply();

        return selection;
    }

    //Incoming Alert
    public static int getInstructionVolume(Context context) {
        // The default is capped by the primary volume. Example: a resource default of 80 with a
        // primary volume of 50 gives 50. This applies only while the instruction key is unset.
        int primaryVolume = getVolume(context);
        int defaultVolume = Integer.parseInt(context.getString(R.string.defaultInstructionAlertVolume));
        int initialDefaultVolume = Math.min(defaultVolume, primaryVolume);
        return SseUtils.getPreferences(context).getInt(context.getString(R.string.instructionVolumePref), initialDefaultVolume);
    }

    public static boolean isInstructionReader(Context context)
    {
        // Until the user sets this flag, it follows the primary reader setting.
        boolean defaultValue = isReader(context);
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.instructionReaderPref), defaultValue);
    }

    public static String getInstructionOtherSoundUri(Context context) {
        // Same resolution as getSoundUri, using the instruction-other key, custom file name and
        // default sound.
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.instructionOtherSoundPref), context.getString(R.string.defaultInstructionOtherSound));
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultInstructionOtherSound);
        }

        String customSound = context.getString(R.string.customInstructionOtherSoundFileName);
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            uri = context.getString(R.string.defaultInstructionOtherSound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }

    /**
     * The end-of-event instruction sound, resolved as Notifications does for instruction type 1.
     */
    public static String getInstructionEndingSoundUri(Context context) {
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.instructionEndingSoundPref), context.getString(R.string.defaultInstructionEndingSound));
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultInstructionEndingSound);
        }

        // Custom-file and raw-resource handling match the other sound getters, but use the
        // ending-specific file name and default.
        String customSound = context.getString(R.string.customInstructionEndingSoundFileName);
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            uri = context.getString(R.string.defaultInstructionEndingSound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }

    //Flash alert
    public static int getFlashVolume(Context context) {
        int primaryVolume = getVolume(context);
        int defaultVolume = Integer.parseInt(context.getString(R.string.defaultFlashAlertVolume));
        // As with instruction volume, the flash default cannot exceed the current primary volume.
        int initialDefaultVolume = Math.min(defaultVolume, primaryVolume);
        return SseUtils.getPreferences(context).getInt(context.getString(R.string.flashVolumePref), initialDefaultVolume);
    }

    public static boolean isFlashSilentOverride(Context context)
    {
        // Flash alerts do not override silent mode unless enabled.
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.flashSilentOverridePref), false);
    }

    public static boolean isFlashReader(Context context)
    {
        // Inherits the primary reader flag while the flash key is unset.
        boolean defaultValue = isReader(context);
        return SseUtils.getPreferences(context).getBoolean(context.getString(R.string.flashReaderPref), defaultValue);
    }

    public static String getFlashVibrate(Context context) {
        return SseUtils.getPreferences(context).getString(context.getString(R.string.flashVibratePref), "normal");
    }

    public static String getFlashSoundUri(Context context) {
        // Same resolution as getSoundUri, using the flash key, custom file name and default sound.
        String uri = SseUtils.getPreferences(context).getString(context.getString(R.string.flashSoundPref), context.getString(R.string.defaultFlashSound));
        if(uri.matches("[0-9]+")) {
            uri = context.getString(R.string.defaultFlashSound);
        }

        String customSound = context.getString(R.string.customFlashSoundFileName);
        if(uri.contains(customSound))
        {
            String path = getCustomSoundPath(context, customSound);
            if (path != null) {
                return path;
            }
            uri = context.getString(R.string.defaultFlashSound);
        }

        if(!uri.contains("android.resource://"))
        {
            uri = StringUtil.createBuilder("android.resource://").append(context.getPackageName()).append("/raw/").append(uri).toString();
        }
        return uri;
    }

    public static String getCustomSoundPath(Context context, String fileName)
    {
        // Looks only in the app's internal files directory. null means no such file, and every
        // sound getter then falls back to its default.
        File file = new File(context.getFilesDir(), fileName);
        return (file.exists()) ? file.getPath() : null;
    }
}
