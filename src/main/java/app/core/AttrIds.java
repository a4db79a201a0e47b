package app.core;

import com.tordelix.tzevaadom.R;

/**
 * Styleable attribute arrays of the custom preferences, read by index in their constructors.
 * res/values/attrs_settings.xml declares them so that aapt's order matches those indexes.
 */
public class AttrIds {
    // 0 allEntryValue, 1 separator
    public static final int[] multiSelectPreference = R.styleable.multiSelectPreference;
    // 0 entries, 1 entryValues, 2 separator
    public static final int[] threatsMultiSelectPreference = R.styleable.threatsMultiSelectPreference;
    // 0 default raw sound name, 1 custom sound file name, 2 display names, 3 raw names
    public static final int[] ringtonePreference = R.styleable.ringtonePreference;
    // 0 entries, 1 entryValues, 2 default value
    public static final int[] vibratePreference = R.styleable.vibratePreference;
}
