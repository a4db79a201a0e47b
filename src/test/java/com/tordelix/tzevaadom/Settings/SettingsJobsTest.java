/*
 * Tests the settings actions that talk to the stub server: the alerts switch upload, city picking,
 * the contact form, website links and the location switch. Before each test a client is registered
 * on the server and its id stored, so uploads can be looked up per client with updatesFor. Each
 * test acts through the real screens, using click() to tap a preference row as the list would,
 * row() to find a dialog row by label, and waitFor() to idle the main looper until a condition
 * holds or 30 seconds pass. click, row, sorted and waitFor are package-level static helpers, and
 * SettingsScreensTest imports click.
 */
package com.tordelix.tzevaadom.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.client.ClientIdStore;

import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AlertsServer;
import stubserver.LocalUrls;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AlertsServer server;
    private String clientId;

    @Before
    public void signedUp() throws Exception {
        // Clears the static preferences field before getPreferences is called, so no test reads
        // the last test's settings.
        SseUtils.preferences = null;
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.langPref), "en").commit();
        server = LocalUrls.startServer();
        // register returns the id the server gave the client for "token"; storing it lets the
        // uploads below be found under that id.
        clientId = server.register("token");
        ClientIdStore.store(app, "token", clientId);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void alertsSwitchUploadsAndARefusedUploadLeavesItUnchanged() {
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.enabledPreference);
        // The switch reads unchecked only after the upload succeeds, so the test waits on it.
        waitFor(() -> !general.enabledPreference.isChecked());
        // The first update for this client holds just the changed field.
        assertEquals("{\"alerts\":false}", server.updatesFor(clientId).get(0).toString());
        // A default of true makes the assert fail if the stored value is missing, not only if it
        // is true.
        assertFalse(SseUtils.getPreferences(app).getBoolean(app.getString(R.string.enabledPref), true));

        // An id the server doesn't know: it answers ok false, and the switch stays off.
        ClientIdStore.store(app, "token", "unknown");
        click(general, general.enabledPreference);
        // A refused upload ends in an alert dialog, which the test waits for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(general.enabledPreference.isChecked());
        // The refused update is not recorded under the real client, so its count stays at 1.
        assertEquals(1, server.updatesFor(clientId).size());
    }

    @Test
    public void pickingCitiesStoresAndUploadsThem() throws Exception {
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.citiesPreference);
        AlertDialog dialog = (AlertDialog) general.citiesPreference.getDialog();
        ListView list = dialog.findViewById(R.id.searchListView);
        // Each click toggles one city in the dialog; the positive button then applies the choice.
        row(list, "Sderot").performClick();
        row(list, "Tel Aviv").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The stored value joins city ids with "|", here Tel Aviv's 11 and Sderot's 31.
        waitFor(() -> "11|31".equals(general.citiesPreference.getValue()));
        assertEquals("11|31", SseUtils.getPreferences(app).getString(app.getString(R.string.selectedCitiesPref), ""));
        List<JSONObject> updates = server.updatesFor(clientId);
        // sorted() makes the check independent of the order the ids are uploaded in.
        assertEquals("[11,31]", sorted(updates.get(updates.size() - 1).getJSONArray("selectedCities").toString()));
        // The summary lists city names, here Tel Aviv before Sderot.
        waitFor(() -> general.citiesPreference.getSummary().toString().equals("Tel Aviv, Sderot"));
    }

    @Test
    public void selectAllUnderASearchFilterAppliesToEveryCity() {
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.citiesPreference);
        AlertDialog dialog = (AlertDialog) general.citiesPreference.getDialog();
        ListView list = dialog.findViewById(R.id.searchListView);
        // The unfiltered row count, so the wait below can tell when the filter has been applied.
        int rows = list.getAdapter().getCount();
        ((EditText) dialog.findViewById(R.id.searchEditText)).setText("a");
        // Typing "a" narrows the list; the test waits until the row count drops.
        waitFor(() -> list.getAdapter().getCount() < rows);

        // "All" heads the filtered rows: check it, then take Tel Aviv off again.
        list.getAdapter().getView(0, null, list).performClick();
        row(list, "Tel Aviv").performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected value is every entry value in list order, without "all" and without Tel
        // Aviv's "11", joined with "|".
        List<String> others = new ArrayList<>();
        for (CharSequence id : general.citiesPreference.getEntryValues())
            others.add(id.toString());
        others.removeAll(Arrays.asList("all", "11"));
        waitFor(() -> String.join("|", others).equals(general.citiesPreference.getValue()));
    }

    @Test
    public void contactFormRefusesABadEmailAndSendsAGoodMessage() throws Exception {
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        contact.nameInput.setText("Dana");
        contact.messageInput.setText("The test notification has no sound.");
        contact.emailInput.setText("dana.example");
        // An address without "@" keeps the button disabled.
        assertFalse(contact.sendButton.isEnabled());
        // The click goes through anyway, and the empty message list below shows that nothing was
        // sent.
        contact.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.contactMessages().isEmpty());

        contact.emailInput.setText("dana@mail.example");
        assertTrue(contact.sendButton.isEnabled());
        contact.sendButton.performClick();
        // The "sent" dialog appears once the server has the message, so the messages are read
        // after it shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JSONObject sent = server.contactMessages().get(0);
        assertEquals("dana@mail.example", sent.getString("email"));
        assertEquals("Dana", sent.getString("name"));
        assertEquals("The test notification has no sound.", sent.getString("message"));
        assertEquals(clientId, sent.getString("userId"));
        // The message also carries a snapshot of the settings, where primary alerts are still on.
        assertTrue(sent.getJSONObject("settings").getJSONObject("primary").getBoolean("enabled"));

        // OK on the "sent" dialog leaves the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void linksOpenTheRightAddress() {
        String base = server.apiUrl();
        General general = Robolectric.buildActivity(General.class).setup().get();
        click(general, general.websitePreference);
        // English inserts "/en" before the path, and the link carries mobile=ANDROID.
        assertEquals(base + "/en/systems/?mobile=ANDROID", shadowOf(general).getNextStartedActivity().getDataString());

        // Hebrew has no language segment; the scheme's "//" stays.
        SseUtils.getPreferences(app).edit().putString(app.getString(R.string.langPref), "iw").commit();
        click(general, general.faqPreference);
        Intent faq = shadowOf(general).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(base + "/systems/?mobile=ANDROID#faq", faq.getDataString());
    }

    @Test
    public void locationSwitchWithPermissionStartsTheServiceAndShowsNearbyCities() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Location is turned on and the GPS provider enabled, so the service has a provider to
        // read.
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationSettings settings = Robolectric.buildActivity(LocationSettings.class).setup().get();
        // alertsPreference is a static field of LocationSettings, not a field of this instance.
        click(settings, LocationSettings.alertsPreference);
        // Turning the switch on first shows a dialog; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> LocationSettings.alertsPreference.isChecked());
        // Confirming sends exactly one update for this client.
        assertEquals(1, server.updatesFor(clientId).size());
        // WorkManager's own foreground service may have been started too; skip past it.
        Intent started = shadowOf(app).getNextStartedService();
        // Started services are taken off the queue one by one until the LocationService intent is
        // found or the queue runs out.
        while (started != null && !LocationService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        // The service reports a fix in central Tel Aviv; the screen lists the city.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.0853);
        here.setLongitude(34.7818);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the service starts, so the service can read it when it runs.
        shadowOf(locationManager).simulateLocation(here);
        // The service is built from the intent the screen started, and onStartCommand runs with
        // flags 0 and start id 1.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        waitFor(() -> "Tel Aviv".equals(String.valueOf(settings.nearbyCitiesPreference.getSummary())));
    }

    /** Clicks a preference's row the way a tap on the screen's list does. */
    static void click(PreferenceActivity activity, Preference preference) {
        // The row is found by comparing each adapter item with the preference by identity, then
        // clicked by its position and id.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // A null view is enough for performItemClick here, since the position and id
                // choose the row.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling runs whatever the click posted, such as showing a dialog, before the
                // caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not on the screen: " + preference.getKey());
    }

    static View row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A row matches when its item's toString() equals the label exactly.
            if (adapter.getItem(i).toString().equals(label))
                return adapter.getView(i, null, list);
        }
        throw new AssertionError("no row " + label);
    }

    static String sorted(String jsonArray) {
        // "[31,11]" loses its brackets, splits into "31" and "11", and sorts as strings to
        // "[11,31]"; as strings, "100" would come before "11".
        String[] ids = jsonArray.replaceAll("[\\[\\]]", "").split(",");
        Arrays.sort(ids);
        return "[" + String.join(",", ids) + "]";
    }

    /**
     * Fails the test after 30 seconds; the looper is idled before every check, so work posted by
     * the last action runs first.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // Sleeps 10 ms between checks so background work such as server replies can
                // finish.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
