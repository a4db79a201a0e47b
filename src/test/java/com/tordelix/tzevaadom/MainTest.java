/*
 * Drives the Main activity under Robolectric against an alerts server started through LocalUrls.
 * It covers the first-run tutorial hand-off, sign-up success and refusal, the alerts feed and news
 * cards, pull-to-refresh, muting, and the options menu. Each test clears static state in setUp,
 * builds Main, then inspects started intents, dialogs and view visibility. Work done off the main
 * thread is waited for with await, which polls a condition while draining the main looper. started
 * consumes the whole queue of started activities, so each call sees only what was started since
 * the previous one.
 */
package com.tordelix.tzevaadom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.client.ClientIdStore;
import app.core.mute.SoundPlayer;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Settings.General;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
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

/** Main against the stand-in server: first run, sign-up, the feed, muting and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Application app;
    private AlertsServer server;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test in the same JVM, so they are cleared. Each test then reads
        // preferences afresh and sees only its own sign-up dialog.
        SseUtils.preferences = null;
        Main.signupDialog = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Installs a test WorkManager, synchronous by default, so work the app enqueues runs
        // inside the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Each test gets its own server, stopped again in tearDown.
        server = LocalUrls.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunOpensTutorialAndFinishLeadsToRegisteredPath() throws Exception {
        // No battery or autostart slide, so the last page ends the tutorial.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Robolectric.buildActivity(Main.class).setup();
        // With no tutorial flag stored, Main starts Tutorial, and that intent is reused to build
        // the tutorial activity.
        Intent started = started(Tutorial.class);
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, started).setup().get();
        // The first click reaches the last page, where the button shows the end text; the second
        // click ends the tutorial.
        tutorial.nextButton.performClick();
        assertEquals(app.getString(R.string.endButton), tutorial.nextButton.getText().toString());
        tutorial.nextButton.performClick();

        assertTrue(SseUtils.getPreferences(app).getBoolean("tutorial", false));
        assertTrue(tutorial.isFinishing());
        Intent again = started(Main.class);
        // The flag means Main starts in a fresh task instead of being stacked over the finished
        // tutorial.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Signed up already: Main now subscribes to the topic and starts monitoring.
        ClientIdStore.store(app, "token", server.register("token"));
        // Built from the intent the tutorial started, now with a registered id stored.
        Robolectric.buildActivity(Main.class, again).setup();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("TzofarAlerts"));
        // Started services are consumed in order, and the check returns true once an SSEService
        // start is found. A start that is not found yet stays possible on a later poll.
        await("the monitoring service", () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if (SSEService.class.getName().equals(i.getComponent().getClassName())) return true;
            }
            return false;
        });
    }

    @Test
    public void signUpStoresIdAndToken() throws Exception {
        // The tutorial is marked done but no client id is stored, so Main takes the sign-up path
        // and sets signupDialog.
        SseUtils.getPreferences(app).edit().putBoolean("tutorial", true).commit();
        Robolectric.buildActivity(Main.class).setup();
        assertTrue(Main.signupDialog != null);

        // Sign-up completes off the main thread, so the test polls until ClientIdStore holds an
        // id.
        await("the sign-up", () -> ClientIdStore.getClientId(app) != null);
        Map<String, String> registered = server.registeredTokens();
        assertEquals(1, registered.size());
        String id = ClientIdStore.getClientId(app);
        // The server maps each id to the token it was registered with, so this checks that the
        // stored id and token belong together.
        assertEquals(registered.get(id), ClientIdStore.getToken(app));
        assertFalse(Main.signupDialog.isShowing());

        // OK on the success dialog opens Main again, now on the registered path.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.pushRegistrationSuccess), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        started(Main.class);
    }

    @Test
    public void refusedSignUpShowsError() throws Exception {
        server.setRefuseRegistration(true);
        SseUtils.getPreferences(app).edit().putBoolean("tutorial", true).commit();
        Robolectric.buildActivity(Main.class).setup();

        // The wait matches the dialog by its failure message, so a different dialog shown first
        // does not end it.
        await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.pushRegistrationFailed).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A refused registration leaves no client id stored.
        assertNull(ClientIdStore.getClientId(app));
        assertFalse(Main.signupDialog.isShowing());
    }

    @Test
    public void feedFillsListAndNewsCards() throws Exception {
        server.putAlert(Collections.singletonList("שדרות"), 0, false, 0, null);
        server.putSystemMessage(new JSONObject().put("titleHe", "הודעה").put("bodyHe", "גוף")
                .put("titleEn", "Notice").put("bodyEn", "The *body*"));
        Main main = registeredMain();

        await("the feed", () -> main.alertsAdapter.getItemCount() == 1);
        assertEquals(View.GONE, main.noAlertsText.getVisibility());
        assertEquals(1, main.newsItemsContainer.getChildCount());
        assertEquals(View.VISIBLE, main.newsContainer.getVisibility());
        View card = main.newsItemsContainer.getChildAt(0);
        assertEquals("Notice", ((TextView) card.findViewById(R.id.card_news_title)).getText().toString());
        // The asterisks in bodyEn do not reach the card's plain text.
        assertEquals("The body", ((TextView) card.findViewById(R.id.card_news_message)).getText().toString());
        // The cached copy is what the next start draws first.
        assertTrue(app.getSharedPreferences("last_history", 0).getString("HistoryAlerts", "").contains("שדרות"));

        // A row opens the alert's screen, a news card its message.
        shadowOf(app).clearNextStartedActivities();
        main.alertsList.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tapped row's alert is left in the static AlertView.selectedAlert.
        assertEquals(main.alerts.get(0), AlertView.selectedAlert);
        started(AlertView.class);
        card.performClick();
        started(NewsContent.class);
    }

    @Test
    public void emptyFeedShowsNoAlertsText() throws Exception {
        Main main = registeredMain();

        // With nothing on the server, the feed comes back empty, the no-alerts text shows and the
        // news area stays hidden.
        await("the feed", () -> main.noAlertsText.getVisibility() == View.VISIBLE);
        assertEquals(0, main.alertsAdapter.getItemCount());
        assertEquals(View.GONE, main.newsContainer.getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheFeedAndStopsTheSpinner() throws Exception {
        Main main = registeredMain();
        await("the feed", () -> main.noAlertsText.getVisibility() == View.VISIBLE);
        // The alert is added after the first load, so only the refresh can bring it into the list.
        server.putAlert(Collections.singletonList("שדרות"), 0, false, 0, null);

        // setRefreshing alone does not notify the listener, so the private mListener field is read
        // by reflection and called the way a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        main.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.swipeRefresh)).onRefresh();
        await("the new alert", () -> main.alertsAdapter.getItemCount() == 1);
        // Half a second of looper time lets the posted stop of the spinner run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(main.swipeRefresh.isRefreshing());
    }

    @Test
    public void muteTenMinutesThenUnmute() throws Exception {
        Main main = registeredMain();
        MenuBuilder menu = menu(main);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(R.id.sheet));
        View options = main.findViewById(R.id.allMuteOptions);
        View unmute = main.findViewById(R.id.unmuteAlertsContainer);

        // Item 0 is mute, as menu() lays out.
        click(menu.getItem(0));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(View.VISIBLE, options.getVisibility());

        // Mute-until is in seconds, so ten minutes means now plus 600; for example, now at 1000
        // gives 1600. Two seconds of slack cover the time the click takes.
        long now = System.currentTimeMillis() / 1000;
        main.findViewById(R.id.mute10minutes).performClick();
        assertTrue(SoundPlayer.isMuted(main));
        assertTrue(Math.abs(SoundPlayer.getMuteUntil(main) - (now + 600)) <= 2);
        assertEquals(View.VISIBLE, unmute.getVisibility());
        assertEquals(View.GONE, options.getVisibility());
        assertTrue(((TextView) main.findViewById(R.id.muteAlertsUntil)).getText().toString()
                .startsWith(main.getString(R.string.muteAlertsUntilDate)));
        // A timer runs while muted and is set back to null on unmute.
        assertTrue(main.muteTimer != null);

        main.findViewById(R.id.unmuteAlerts).performClick();
        assertFalse(SoundPlayer.isMuted(main));
        assertEquals(View.GONE, unmute.getVisibility());
        assertEquals(View.VISIBLE, options.getVisibility());
        assertNull(main.muteTimer);
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        Main main = registeredMain();
        MenuBuilder menu = menu(main);
        shadowOf(app).clearNextStartedActivities();

        // Items 1 and 2 open the map history and the general settings screen.
        click(menu.getItem(1));
        started(MapHistoryView.class);
        click(menu.getItem(2));
        started(General.class);

        // The mute item opens its sheet, and a second tap closes it.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(R.id.sheet));
        click(menu.getItem(0));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        click(menu.getItem(0));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    /** Main after the tutorial and sign-up, as on every later start. */
    private Main registeredMain() {
        // The tutorial flag plus an id and token this server has registered is what lets Main skip
        // both the tutorial and sign-up.
        SseUtils.getPreferences(app).edit().putBoolean("tutorial", true).commit();
        ClientIdStore.store(app, "token", server.register("token"));
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The options menu as Main builds it: mute, map, settings. */
    private static MenuBuilder menu(Main main) {
        // A MenuBuilder on Main lets the items that onCreateOptionsMenu adds be invoked directly,
        // without a toolbar.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        return menu;
    }

    /** Taps a menu item and lets the sheet settle. */
    private static void click(MenuItem item) {
        // invoke reports whether anything handled the item, so an item with no handler fails the
        // test here.
        assertTrue(((MenuItemImpl) item).invoke());
        // One second of looper time lets the bottom sheet settle before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activity most lately started of the given class, from those started since the last call. */
    private Intent started(Class<?> cls) {
        Intent found = null;
        // Every queued start is consumed even after a match, so the next call sees only newer
        // starts; the first match is the one kept.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (found == null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found = i;
        }
        assertTrue(cls.getSimpleName() + " not started", found != null);
        return found;
    }

    /** Waits up to 30 seconds, running the main looper meanwhile. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds. Each pass drains the main looper so posted callbacks run,
        // then sleeps 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
