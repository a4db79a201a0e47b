package app.core.model;

import org.json.JSONObject;

/**
 * An alert region: its localized names and id, plus the Hebrew name under which older versions
 * stored a region selection (read by the migration in AlertPrefs.getSelectedRegions).
 */
public class Region extends LocalizedText {
    public String name;

    public Region(JSONObject json, int id) {
        super(json, id);
        this.name = this.textHe;
    }
}
