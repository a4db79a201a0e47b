/*
 * Opens each settings screen with a fresh English preference store and no server, and checks the
 * preferences and defaults each one shows. Other tests store odd values to check that summaries
 * skip stored values missing from the list, that the sound dialog checks the current sound, and
 * how the test notification moves through the selected threats. Preferences are tapped through
 * SettingsJobsTest.click, which idles the main looper after each tap.
 */
package com.tordelix.tzevaadom.Settings;

import static com.tordelix.tzevaadom.Settings.SettingsJobsTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.widget.ListView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.UI.Elements.RingtonePreference;
import com.tordelix.tzevaadom.UI.Elements.SearchableMultiSelectPreference;
import com.tordelix.tzevaadom.UI.Elements.SliderPreference;
import com.tordelix.tzevaadom.UI.Elements.ThreatsMultiSelectPreference;
import com.tordelix.tzevaadom.UI.Elements.VibratePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void freshPreferences() {
        // Clears the static field before getPreferences is called, and the commit below sets
        // English so summaries match the English strings.
        SseUtils.preferences = null;
        prefs = SseUtils.getPreferences(app);
        prefs.edit().putString(app.getString(R.string.langPref), "en").commit();
    }

    @Test
    public void eachScreenOpensWithItsPreferences() {
        General general = Robolectric.buildActivity(General.class).setup().get();
        // With nothing stored, the alerts switch starts on.
        assertTrue(general.enabledPreference.isChecked());
        assertTrue(general.citiesPreference.getEntries().length > 1);
        // Each entry pairs with one value, so the two arrays must be the same length.
        assertEquals(general.citiesPreference.getEntries().length, general.citiesPreference.getEntryValues().length);
        // No city is selected yet, so the summary is the "none" string.
        assertEquals(app.getString(R.string.noneString), general.citiesPreference.getSummary());
        assertEquals(app.getString(R.string.allThreats), general.threatsPreference.getSummary());
        assertTrue(general.findPreference(app.getString(R.string.vibratePref)) instanceof VibratePreference);
        // The default sound's name is shown as the summary.
        assertEquals("Siren", general.soundPreference.getSummary());

        Secondary secondary = Robolectric.buildActivity(Secondary.class).setup().get();
        // Secondary alerts start off on a fresh store.
        assertFalse(secondary.enabledSwitch.isChecked());
        assertTrue(secondary.citiesPref instanceof SearchableMultiSelectPreference);

        LocationSettings location = Robolectric.buildActivity(LocationSettings.class).setup().get();
        assertTrue(location.maxDistancePreference instanceof SliderPreference);
        // The distance slider's summary includes the nearby text.
        assertTrue(location.maxDistancePreference.getSummary().toString().contains(app.getString(R.string.nearbyString)));

        Flash flash = Robolectric.buildActivity(Flash.class).setup().get();
        assertTrue(flash.soundPref instanceof RingtonePreference);

        Instruction instruction = Robolectric.buildActivity(Instruction.class).setup().get();
        assertTrue(instruction.endingSoundPreference instanceof RingtonePreference);
        // Secondary alerts are off, so the instruction screen's secondary toggle is too.
        assertFalse(instruction.secondaryCitiesPreference.isEnabled());

        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        // The contact form's send button starts disabled while its fields are empty.
        assertFalse(contact.sendButton.isEnabled());

        // The About screen only has to open without throwing.
        Robolectric.buildActivity(About.class).setup();
    }

    @Test
    public void summariesLeaveOutStoredValuesNotInTheList() {
        // 12 is not among the listed threats, so the summary shows only type 3; "buzz" is not
        // among the vibrate values.
        prefs.edit().putString(app.getString(R.string.selectedThreatsPref), "3|12")
                .putString(app.getString(R.string.vibratePref), "buzz").commit();
        General general = Robolectric.buildActivity(General.class).setup().get();
        assertEquals(app.getString(R.string.type3), general.threatsPreference.getSummary());
        // There is no assert, so the test passes here as long as building the vibrate summary does
        // not throw.
        general.findPreference(app.getString(R.string.vibratePref)).getSummary();
    }

    @Test
    public void soundDialogChecksTheCurrentSound() {
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.soundPreference);
        ListView list = ((AlertDialog) general.soundPreference.getDialog()).getListView();
        // Position 1 is checked, the same "Siren" that the summary shows by default.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Siren", list.getAdapter().getItem(1));
    }

    @Test
    public void testNotificationCyclesThroughTheSelectedThreats() {
        // The test notification needs a test WorkManager and the notification permission.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Threats 2 and 5 are selected for the test notification to move through.
        prefs.edit().putString(app.getString(R.string.selectedThreatsPref), "2|5").commit();
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.selfTestPreference);
        // The first tap shows threat 2 and moves nextTestThreat on to 3.
        assertEquals(3, general.nextTestThreat);
        click(general, general.selfTestPreference);
        // 3 and 4 are not selected, so the second tap shows threat 5 and nextTestThreat becomes 6.
        assertEquals(6, general.nextTestThreat);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The two taps each post one notification.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // No selected threat is one of 0..7: the test still shows, for the current type.
        prefs.edit().putString(app.getString(R.string.selectedThreatsPref), "9").commit();
        click(general, general.selfTestPreference);
        // With nothing selected in range, the tap shows the current type 6 and nextTestThreat
        // moves on to 7.
        assertEquals(7, general.nextTestThreat);
    }
}
