/*
 * Runs the app's main screen, which shows recent alerts, instructions and news cards built from a
 * history feed. FetchHistoryTask downloads the feed in the background and saves it in the
 * "last_history" preferences under "HistoryAlerts". loadAlerts then parses that text into the
 * shared alerts, instructions and systemMessages lists and hands them to the adapter and the news
 * area. onCreate picks one of three start paths: first-run tutorial, sign-up, or full startup. A
 * Handler reloads the feed every 15 seconds while the activity is resumed. The options menu wires
 * the mute bottom sheet, and a Timer restores the mute controls when a timed mute runs out.
 */
package com.tordelix.tzevaadom;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.ActivityContainer;
import app.core.MapMenuListener;
import app.core.MuteExpiryRunnable;
import app.core.MuteMenuItemListener;
import app.core.SettingsMenuListener;
import app.core.SheetTouchListener;
import app.core.UnmuteClickListener;
import app.core.Mute10MinutesListener;
import app.core.Mute30MinutesListener;
import app.core.MuteOneHourListener;
import app.core.MuteEightHoursListener;
import app.core.ExactAlarmPermissionListener;
import app.core.OpenNotificationSettingsListener;
import app.core.ObbCheckListener;
import app.core.RefreshListener;
import app.core.net.AlertsApi;
import app.core.model.AlertEvent;
import app.core.model.NotificationMessage;
import app.core.mute.SoundPlayer;
import app.core.push.PushTokenListener;
import app.core.push.RegisterUserTask;
import app.client.ClientIdStore;
import app.cities.AlertPrefs;
import app.cities.CityData;
import app.config.UrlConfig;
import app.alerts.ui.AlertListAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tordelix.tzevaadom.SSE.Monitor;
import com.tordelix.tzevaadom.SSE.SSEService;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Settings.LocationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity {
    public TextView noAlertsText;
    public RecyclerView alertsList;
    public AlertListAdapter alertsAdapter;
    /**
     * Only loadAlerts refills these three lists, and it does so in place with clear and addAll, so
     * the same list objects stay in use for the life of the activity.
     */
    public List<AlertEvent> alerts = new ArrayList<>();
    public List<NotificationMessage> instructions = new ArrayList<>();
    public List<NotificationMessage> systemMessages = new ArrayList<>();
    public LinearLayout newsContainer;
    public LinearLayout newsItemsContainer;
    /**
     * Inflated once in onCreate, but showNews inflates a new card layout for each message instead
     * of reusing this view.
     */
    public View newsCardTemplate;
    public SwipeRefreshLayout swipeRefresh;
    public AdView adView;
    /**
     * Static, so the reference belongs to the class rather than to one activity instance; this
     * file only creates and shows the dialog.
     */
    public static ProgressDialog signupDialog = null;
    public Handler refreshHandler;
    /**
     * Set in onCreate but first posted in onResume; onPause and onDestroy remove it again.
     */
    public Runnable refreshTask;
    public Timer muteTimer;
    /**
     * At most one mute timer is pending, because scheduleUnmuteTimer cancels any earlier one
     * before making a new one.
     */
    public TimerTask muteTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "tutorial" flag defaults to false, so a fresh install opens Tutorial. The rest of
        // onCreate, from the layout setup on, still runs after startActivity.
        if(!SseUtils.getPreferences(this).getBoolean("tutorial", false)) {
            // These three getters are called only for their effects; their return values are
            // thrown away.
            AlertPrefs.getSelectedCities(this);
            AlertPrefs.getSelectedRegions(this);
            AlertPrefs.getSelectedSecondaryCities(this);
            Intent intent = new Intent(this, Tutorial.class);
            startActivity(intent);
        }
        else {
            // Registration is needed unless both the client id and the token are stored; if either
            // is null, the sign-up path runs.
            boolean idAndTokenExists = ClientIdStore.getClientId(this) != null && ClientIdStore.getToken(this) != null;
            if (!idAndTokenExists) {
                // Non-cancelable, so the user can't dismiss the progress dialog while signing up;
                // none of the push or monitoring setup below runs on this path.
                signupDialog = new ProgressDialog(this);
                signupDialog.setCancelable(false);
                signupDialog.setMessage(getString(R.string.signing_up));
                signupDialog.show();
                try {
                    RegisterUserTask.signUp(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Notifications.requestNotificationPermission(this);
                try {
                    FirebaseMessaging.getInstance().subscribeToTopic("TzofarAlerts");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // canScheduleExactAlarms exists only on Android 12 (S) and later, so the SDK check
                // must come first. Without the check the call would fail on older devices.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    SseUtils.applyRtlLayout(this);
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.scheduleExactAlarmPermisstionTitle))
                            .setMessage(getString(R.string.scheduleExactAlarmPermisstionContent))
                            .setPositiveButton(getString(R.string.givePermission), new ExactAlarmPermissionListener(this))
                            .create();
                    alert.show();
                }
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushTokenListener(this));
                AlertsApi.pingIfStale(this);
                try {
                    // When the launch intent has no action, getAction returns null and equals
                    // throws a NullPointerException. The catch below then starts monitoring, just
                    // as the else branch does.
                    String action = getIntent().getAction();
                    if (action.equals("HIDE")) {
                        Log.d("HIDE", "action received");
                        SseUtils.applyRtlLayout(this);
                        AlertDialog alert = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.hideNotificationButton))
                                .setMessage(getString(R.string.hideChannelDesc))
                                .setPositiveButton(getString(R.string.settingsButton), new OpenNotificationSettingsListener(this))
                                .create();
                        alert.show();
                    }
                    else {
                        Monitor.startMonitoring(this, false, null);
                    }
                } catch (Exception e) {
                    Monitor.startMonitoring(this, false, null);
                }

                try {
                    SharedPreferences prefs = SseUtils.getPreferences(this);
                    // Once "checkObbFile" is true, this check is skipped on every later launch.
                    if (!prefs.getBoolean("checkObbFile", false)) {
                        // A download starts only if none is already running and at least one of
                        // the five reader options is on. If every reader option is off, the check
                        // is marked as done without a download.
                        if (!DownloadObbWorker.isDownloading && (AlertPrefs.isReader(this) || AlertPrefs.isSecondaryReader(this) || AlertPrefs.isLocationReader(this)
                                || AlertPrefs.isFlashReader(this) || AlertPrefs.isInstructionReader(this))) {
                            DownloadObbWorker.startDownload(this, new ObbCheckListener(this, prefs), true);
                        } else {
                            prefs.edit().putBoolean("checkObbFile", true).apply();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }


        SseUtils.applyRtlLayout(this);
        this.setTitle(R.string.recentAlerts);
        this.setContentView(R.layout.main);

        try {
            // Ad setup failures are swallowed, so a missing or broken ad view never stops the list
            // setup that follows.
            MobileAds.initialize(this);

            // Google Ads
            adView = this.findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        catch (Exception e) {}

        alertsList = this.findViewById(R.id.alerts);
        noAlertsText = this.findViewById(R.id.noAlerts);
        newsContainer = findViewById(R.id.news_container);
        newsItemsContainer = findViewById(R.id.news_items_container);
        newsCardTemplate = LayoutInflater.from(this).inflate(R.layout.card_news, null);
        swipeRefresh = this.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));
        this.alertsAdapter = new AlertListAdapter(this, new ActivityContainer(this));
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        alertsList.setLayoutManager(llm);
        // Converts 5.5 dp to pixels, and the int cast cuts off any fraction. At density 2.0 this
        // gives 11 px; at density 1.5, 8.25 becomes 8 px.
        int bottomSpacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.5F, this.getResources().getDisplayMetrics());
        alertsList.addItemDecoration(new AlertListAdapter.SpacingDecoration(bottomSpacingPx));
        alertsList.setAdapter(alertsAdapter);


        try {
            // If scheduling throws, the error is logged and monitoring is restarted instead.
            Monitor.scheduleMonitoring(this);
        }
        catch (Exception e) {
            Log.e("Main-Monitor", e.toString());
            Monitor.restartMonitoring(this);
        }

        if (AlertPrefs.isLocationAlertsEnabled(this)) {
            LocationSettings.requestLocationPermissions(this);
        }

        try {
            // Shows the refresh spinner for 500 ms as a start-up cue; onPostExecute can also hide
            // it sooner when new data arrives.
            swipeRefresh.setRefreshing(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        swipeRefresh.setRefreshing(false);
                    }
                    catch (Exception e) {}
                }
            }, 500);
        }
        catch (Exception e) {}
        try {
            // Shows the last saved feed at once, before the network request in refreshAlerts
            // finishes. An empty string means nothing has been cached yet.
            SharedPreferences alertsPref = this.getSharedPreferences("last_history", Context.MODE_PRIVATE);
            String historyResponse = alertsPref.getString("HistoryAlerts", "");
            if (!historyResponse.isEmpty()) {
                loadAlerts(historyResponse);
            }
        }
        catch (Exception e) {}
        refreshAlerts();

        refreshHandler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshAlerts();
                // Re-posting itself makes the refresh repeat every 15 seconds until
                // removeCallbacks runs in onPause or onDestroy.
                refreshHandler.postDelayed(this, 15000);
            }
        };


        // Makes the hardware volume keys change the alarm stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_ALARM);
        try {
            Notifications.createAdvancedChannel(this);
            Notifications.createAlertChannel(this);
            Notifications.createSseChannel(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // All three menu items use Menu.NONE as their id, so each is told apart only by its
            // own click listener, not in onOptionsItemSelected.
            MenuItem mute = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, this.getString(R.string.muteAlertsTitle));
            // The mute icon reflects the stored mute state each time the menu is built.
            if (SoundPlayer.isMuted(this)) { // muted
                mute.setIcon(R.drawable.ic_mute_alerts);
            }
            else {
                mute.setIcon(R.drawable.ic_not_muted_alerts);
            }

            mute.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            LinearLayout muteOptionsContainer = this.findViewById(R.id.sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(muteOptionsContainer);
            // The sheet starts hidden under BottomSheetBehavior control, so making the container
            // visible right after does not pop it open.
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            muteOptionsContainer.setVisibility(View.VISIBLE);
            RecyclerView lvV = findViewById(R.id.alerts);
            // Touches on the alerts list go to SheetTouchListener, which gets the same behavior
            // and container as the mute item.
            lvV.setOnTouchListener(new SheetTouchListener(this, behavior, muteOptionsContainer));

            LinearLayout allMuteOptions = this.findViewById(R.id.allMuteOptions);
            LinearLayout mute10minutes = this.findViewById(R.id.mute10minutes);
            LinearLayout mute30minutes = this.findViewById(R.id.mute30minutes);
            LinearLayout mute1hour = this.findViewById(R.id.mute1hour);
            LinearLayout mute8hours = this.findViewById(R.id.mute8hours);
            LinearLayout unmuteAlertsContainer = this.findViewById(R.id.unmuteAlertsContainer);
            LinearLayout unmuteAlerts = this.findViewById(R.id.unmuteAlerts);
            // Every mute and unmute listener receives the same mute item and both containers, so
            // any of them can switch the menu icon and which option group is shown.
            unmuteAlerts.setOnClickListener(new UnmuteClickListener(this, unmuteAlertsContainer, allMuteOptions, mute));
            mute.setOnMenuItemClickListener(new MuteMenuItemListener(this, behavior, unmuteAlertsContainer, allMuteOptions, mute));
            mute10minutes.setOnClickListener(new Mute10MinutesListener(this, unmuteAlertsContainer, allMuteOptions, mute));
            mute30minutes.setOnClickListener(new Mute30MinutesListener(this, unmuteAlertsContainer, allMuteOptions, mute));
            mute1hour.setOnClickListener(new MuteOneHourListener(this, unmuteAlertsContainer, allMuteOptions, mute));
            mute8hours.setOnClickListener(new MuteEightHoursListener(this, unmuteAlertsContainer, allMuteOptions, mute));
            // Re-arms the expiry timer each time the menu is built, so a mute set before the
            // activity started still ends on time.
            scheduleUnmuteTimer(mute, unmuteAlertsContainer, allMuteOptions);
        }
        catch (Exception e)
        {
        }
        // Map and settings sit outside the try block, so they are added even if the mute setup
        // above throws.
        MenuItem map = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, this.getString(R.string.mapTitle));
        map.setIcon(R.drawable.ic_map);
        map.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        map.setOnMenuItemClickListener(new MapMenuListener(this));

        MenuItem settings = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, this.getString(R.string.settings));
        settings.setIcon(R.drawable.ic_settings);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        settings.setOnMenuItemClickListener(new SettingsMenuListener(this));

        return true;
    }

    public final void loadAlerts(String response) {
        try {
            SharedPreferences settings = SseUtils.getPreferences(this);
            // The preference key comes from a string resource; it selects 24-hour time formatting
            // and defaults to false.
            boolean _24hFormat = settings.getBoolean(getString(R.string.alert24), false);

            ArrayList<AlertEvent> alertsResponse = AlertEvent.parseHistory(this, response, _24hFormat);
            alerts.clear();
            alerts.addAll(alertsResponse);
            instructions.clear();
            instructions.addAll(NotificationMessage.parseList(response, "instructions", _24hFormat));
            // The "no alerts" text shows only when both alerts and instructions are empty;
            // instructions alone are enough to hide it.
            if (alerts.isEmpty() && instructions.isEmpty()) {
                noAlertsText.setVisibility(TextView.VISIBLE);
            }
            else {
                noAlertsText.setVisibility(TextView.GONE);
            }
            alertsAdapter.updateItems(alerts, instructions);
            try {
                // The version checks have their own try block, so a feed missing "citiesVersion"
                // or "polygonsVersion" throws a JSONException here without skipping the system
                // messages below.
                JSONObject json = new JSONObject(response);
                CityData.checkCitiesVersion(this, json.getInt("citiesVersion"));
                CityData.checkPolygonsVersion(this, json.getInt("polygonsVersion"));
            }
            catch (JSONException e) {}
            systemMessages.clear();
            // System messages are always parsed with 24-hour formatting off, whatever the user's
            // setting.
            List<NotificationMessage> systemMessagesResponse = NotificationMessage.parseList(response, "systemMessages", false);
            systemMessages.addAll(systemMessagesResponse);
            showNews(systemMessages);
        }
        catch (Exception e) {}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the right-to-left layout after rotation or locale changes; onNewIntent and
        // onResume do the same.
        SseUtils.applyRtlLayout(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
        if (muteTimer != null) {
            muteTimer.cancel();
            muteTimer = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SseUtils.applyRtlLayout(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the screen is not visible; onResume posts it again.
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public void onResume() {
        Log.d("OnResume", "dd");
        super.onResume();
        // Runs on every resume, not only the first launch. The refresh below fetches right away,
        // and the repeating task first fires 15 seconds later.
        Notifications.requestNotificationPermission(this);
        refreshAlerts();
        SseUtils.applyRtlLayout(this);
        if (refreshHandler != null && refreshTask != null) {
            refreshHandler.postDelayed(refreshTask, 15000);
        }
    }

    public final void refreshAlerts() {
        try {
            // execute returns at once. loadAlerts runs later in onPostExecute, so the adapter
            // refresh and showNews below still use the data loaded before this fetch.
            FetchHistoryTask task = new FetchHistoryTask();
            task.execute();
            alertsAdapter.refreshAlerts(this.alertsList);
            showNews(systemMessages);
        }
        catch (Exception e) {}
    }

    public final void scheduleUnmuteTimer(MenuItem mute, LinearLayout unmuteAlertsContainer, LinearLayout allMuteOptions) {
        if (muteTimer != null) {
            muteTimer.cancel();
            muteTimer = null;
        }

        // With no active mute, or one already past its end time, the method returns after clearing
        // the old timer and leaves no timer behind.
        if (!SoundPlayer.isMuted(this)) {
            return;
        }

        int until  = SoundPlayer.getMuteUntil(this);
        int now = (int) (System.currentTimeMillis() / 1000L);
        // Mute times are Unix seconds. For example, until = 1,000,600 and now = 1,000,000 leaves
        // 600 s, which is scheduled as 600,000 ms.
        int remainingSeconds = until - now;
        if (remainingSeconds <= 0) {
            return; // already expired
        }

        muteTimer = new Timer();
        muteTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer fires on its own background thread, so the menu and view changes are
                // posted to the UI thread.
                runOnUiThread(new MuteExpiryRunnable(Main.this, unmuteAlertsContainer, allMuteOptions, mute));
            }
        };
        // Multiplying by 1000L does the math in long, so large delays don't overflow int.
        muteTimer.schedule(muteTimerTask, remainingSeconds * 1000L);
    }

    public void updateMuteText() {
        try {
            String formattedDate = SoundPlayer.getMuteUntilText(this);
            TextView tv = (TextView)this.findViewById(R.id.muteAlertsUntil);
            // Joins the localized prefix and the formatted end time with one space; any failure,
            // such as the view not being in the layout, is ignored.
            tv.setText(getString(R.string.muteAlertsUntilDate) +" "+ formattedDate);
        }
        catch (Exception e) {}
    }

    public final void showNews(List<NotificationMessage> messages) {
        try {
            // Clears the old cards first, so repeated calls from refreshAlerts and loadAlerts
            // don't stack duplicates.
            newsItemsContainer.removeAllViews();

            for (NotificationMessage message : messages) {
                View card = LayoutInflater.from(this).inflate(R.layout.card_news, null);
                ((TextView) card.findViewById(R.id.card_news_time)).setText(message.getTimeText(this));
                ((TextView) card.findViewById(R.id.card_news_title)).setText(message.getTitle(this));
                TextView body = card.findViewById(R.id.card_news_message);
                // Turns each pair of asterisks into bold, matching as little as possible. For
                // example, "*Stay* home" becomes "<b>Stay</b> home", while a lone asterisk is left
                // as is. Because "." does not match a line break, a pair split across lines is not
                // converted.
                String html = message.getBody(this).replaceAll("\\*(.*?)\\*", "<b>$1</b>");
                // The flags overload of Html.fromHtml needs API 24 (N); older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    body.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    body.setText(Html.fromHtml(html));
                }
                ((TextView) card.findViewById(R.id.card_news_open)).setText(getString(R.string.showMore));
                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Instruction types 0, 1 and 2 open InstructionView; all other messages
                        // open NewsContent.
                        if (message.isInstructionType0() || message.isInstructionType1() || message.isInstructionType2()) {
                            InstructionView.open(Main.this, message);
                        }
                        else {
                            NewsContent.openMessage(Main.this, message);
                        }
                    }
                });
                // The body text gets the same handler as the whole card, so tapping either one
                // opens the message.
                card.findViewById(R.id.card_news_message).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.isInstructionType0() || message.isInstructionType1() || message.isInstructionType2()) {
                            InstructionView.open(Main.this, message);
                        }
                        else {
                            NewsContent.openMessage(Main.this, message);
                        }
                    }
                });
                newsItemsContainer.addView(card);
            }

            // With an empty list the loop adds no cards and the whole news section is hidden.
            if (messages.isEmpty()) {
                newsContainer.setVisibility(View.GONE);
            }
            else {
                newsContainer.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {}
    }

    /**
     * An inner class, so it reads Main's preferences and calls loadAlerts on the activity that
     * created it.
     */
    public class FetchHistoryTask extends AsyncTask<Void, Void, String> {
        public String historyVersion;
        public String cachedHistory;

        /**
         * Runs on the calling thread before execute, taking a snapshot of the app version and the
         * cached feed for later comparison.
         */
        public FetchHistoryTask() {
            this.historyVersion = AlertPrefs.getAppVersion(Main.this);
            SharedPreferences alertsPref = Main.this.getSharedPreferences("last_history", Context.MODE_PRIVATE);
            this.cachedHistory = alertsPref.getString("HistoryAlerts", "");
        }

        @Override
        public String doInBackground(Void... unused) {
            // Starts from the cached text, so an IOException leaves the result equal to the cache.
            // An empty result, such as a failed request with no cache, is turned into null.
            String result = cachedHistory;
            try {
                result = AlertsApi.httpGet(Main.this, UrlConfig.feedUrl + "?version=" + this.historyVersion);
            }
            catch (IOException e) {}
            return TextUtils.isEmpty(result) ? null : result;
        }

        @Override
        public void onPostExecute(String result) {
            // Saves and reloads only when the response differs from the cache. If the network
            // fails, the result equals the cache, so nothing is saved, parsed or redrawn.
            if (result != null && (cachedHistory == null || !cachedHistory.equals(result))) {
                SharedPreferences alertsPref = Main.this.getSharedPreferences("last_history", Context.MODE_PRIVATE);
                SharedPreferences.Editor alertsPrefEditor = alertsPref.edit();
                alertsPrefEditor.putString("HistoryAlerts", result);
                alertsPrefEditor.apply();
                loadAlerts(result);
                try {
                    // Hides the spinner only when new data came in; an unchanged feed leaves it as
                    // it was.
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
                catch (Exception e) {}
            }
        }
    }
}
