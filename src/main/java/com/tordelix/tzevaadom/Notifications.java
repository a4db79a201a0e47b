/*
 * Turns incoming alert and system-message payloads into sounds, vibration, screen wake-ups and
 * status-bar notifications, and sets up the notification channels and runtime permission this
 * needs. handleNewAlert deduplicates an alert, filters it by the user's threat, city and drill
 * settings, groups the matching cities by region and hands them to postAlertNotifications. It then
 * picks the sound, reader, vibration and wake settings for the alert's kind. showSystemMessage
 * does the same matching and sound choice for instruction and news messages. Static fields hold
 * state shared across calls: recent alert IDs, the posted-ID list used to cap notifications on
 * older devices, and the current permission dialog.
 */
package com.tordelix.tzevaadom;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import app.core.NotificationTimeComparator;
import app.alert.AlertBatch;
import app.core.model.AlertArea;
import app.core.model.ThreatType;
import app.core.model.NotificationMessage;
import app.core.model.LocalizedText;
import app.core.mute.SoundPlayer;
import app.core.mute.SoundState;
import app.core.mute.SoundStatePreparedListener;
import app.core.mute.SoundStateCompletionListener;
import app.core.mute.SoundStateErrorListener;
import app.core.mute.SecondarySoundState;
import app.core.mute.SecondaryPreparedListener;
import app.core.mute.SecondaryCompletionListener;
import app.core.mute.SecondaryErrorListener;
import app.cities.AlertPrefs;
import app.cities.CityData;

import com.tordelix.tzevaadom.ReadingAlerts.ReadCitiesWorker;
import com.tordelix.tzevaadom.SSE.SSEService.SseUtils;
import com.tordelix.tzevaadom.Services.DownloadObbWorker;
import com.tordelix.tzevaadom.Services.LocationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {

    /**
     * IDs of alert notifications posted on devices below API 23, in the order they were added.
     * Those devices cannot list active notifications, so this list is what caps their count;
     * OnDeleteBroadcastReceiver drops an ID when the user dismisses its notification.
     */
    public static ArrayList<Integer> notificationIds = new ArrayList<>();
    /**
     * In-memory IDs of recently handled alerts, kept to the newest 300 by handleNewAlert, so the
     * same alert arriving twice is handled once.
     */
    public static List<String> recentAlertIds = new ArrayList<>();
    /**
     * Request code passed with every POST_NOTIFICATIONS request made here, so the permission
     * result can be matched to these requests.
     */
    public static int permissionRequestCode = 22;
    /**
     * The last permission dialog shown, kept so a new request can dismiss it first and only one
     * such dialog is visible at a time.
     */
    public static AlertDialog permissionDialog = null;

    /**
     * Posts one notification per key of areas, titled with the threat and area and listing that
     * area's cities as text. Before each post it trims older alert notifications to stay under a
     * per-version cap. It returns without doing anything when notification permission is missing.
     */
    public static void postAlertNotifications(final Context context, HashMap<String, List<String>> areas, ThreatType threat, boolean nearby, ArrayList<AlertArea> nearbyAreas,
                                              boolean drill) {
        if (!hasNotificationPermission(context)) return;
        // The builder below targets the main alerts channel, so on API 26+ that channel must exist
        // before notify is called.
        createAlertChannel(context);
        for (String area : areas.keySet()) {
            List<String> cities = areas.get(area);
            Objects.requireNonNull(cities);
            ArrayList<String> cityNames = new ArrayList<>(cities);
            String citiesText = TextUtils.join(", ", cityNames);
            String title;
            // With no threat the title is just the area name, and threat type 0 is used so the
            // icon switch and intent extra have a value.
            if (threat == null) {
                threat = new ThreatType(0);
                title = area;
            } else {
                title = threat.getName(context) + " " + context.getString(R.string.inAreaString) + " " + area;
            }
            boolean found = false;
            // The area is marked nearby when its city list contains the name of any of the nearby
            // areas. Each comparison is by localized name, not by id.
            if (nearby) {
                for (AlertArea nearbyArea : nearbyAreas) {
                    List<String> nearbyCities = areas.get(area);
                    if (nearbyCities.contains(nearbyArea.getName(context))) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                title = "(" + context.getString(R.string.nearbyString) + ") " +  title;
            }
            if (drill) {
                title = context.getString(R.string.drill) + " | " + title;
            }
            // Seconds since epoch, passed to AlertView as the alert time.
            int alertTime = (int) (System.currentTimeMillis() / 1000L);
            PendingIntent contentIntent;

            // FLAG_MUTABLE is used from API 31, where a mutability flag is required; older
            // versions use FLAG_UPDATE_CURRENT. The random request code gives each notification
            // its own PendingIntent, so one alert's extras do not overwrite another's unless two
            // draws collide.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                contentIntent = PendingIntent.getActivity(context, randomNotificationId(),
                        new Intent(context, AlertView.class)
                                .setAction("notify")
                                .putExtra("time", alertTime)
                                .putExtra("threatID", threat.type)
                                .putExtra("isDrill", drill)
                                .putExtra("citiesNames", cityNames)
                        , PendingIntent.FLAG_MUTABLE);
    
            }else {
                contentIntent = PendingIntent.getActivity(context, randomNotificationId(),
                        new Intent(context, AlertView.class)
                                .setAction("notify")
                                .putExtra("time", alertTime)
                                .putExtra("threatID", threat.type)
                                .putExtra("isDrill", drill)
                                .putExtra("citiesNames", cityNames)

                        , PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(citiesText);
            bigTextStyle.setBigContentTitle(title);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cap on active notifications: 20 from API 29, 46 below. For example, with 22 active
            // on API 29, toRemove is 22 - 20 + 1 = 3, leaving 19 before the new one makes 20.
            int maxNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 20 : 46;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                    // Notifications are cancelled in the order NotificationTimeComparator sorts
                    // them, stopping once toRemove have gone.
                    Arrays.sort(activeNotifications, new NotificationTimeComparator());
                    int activeNotificationsCount = activeNotifications.length;
                    int removedCount = 0;
                    if (activeNotificationsCount >= maxNotifications) {
                        int toRemove = activeNotificationsCount - maxNotifications + 1;
                        for (int i = 0; i < activeNotificationsCount; i++) {
                            int activeNotificationID = activeNotifications[i].getId();
                            // Only IDs of 1000 or more are cancelled, which covers the 1000–9998
                            // range that randomNotificationId produces. Notifications with lower
                            // IDs are never removed here.
                            if (activeNotificationID >= 1000) {
                                notificationManager.cancel(activeNotificationID);
                                removedCount++;
                                if (removedCount == toRemove)
                                    break;
                            }
                        }
                    }
                    Log.d("Notify", String.valueOf(notificationManager.getActiveNotifications().length));
                } else {
                    // Below API 23 the cap is the size of notificationIds, 4 under
                    // maxNotifications; these versions are below API 29, so the limit is 42. The
                    // first ID in the list is cancelled to make room.
                    if (notificationIds.size() >= maxNotifications - 4) {
                        int removedID = notificationIds.remove(0);
                        notificationManager.cancel(removedID);
                        Log.d("Remove Notify", String.valueOf(removedID));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            int notificationID = randomNotificationId();
            // On API 26+ the channel's settings decide sound, lights and importance; setLights and
            // setPriority below take effect only on older versions.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "TZOFAR_MAIN_ALERTS_CHANNEL");
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(citiesText);
            notificationBuilder.setLights(Color.RED, 1000, 1000);

            int notifyIcon;

            // Threat types 1 to 8 each have their own small icon. Type 0 and any other value fall
            // to the default icon.
            switch (threat.type){
                case 0:default:
                    notifyIcon = R.drawable.ic_notify;
                    break;
                case 1:
                    notifyIcon = R.drawable.threat1;
                    break;
                case 2:
                    notifyIcon = R.drawable.threat2;
                    break;
                case 3:
                    notifyIcon = R.drawable.threat3;
                    break;
                case 4:
                    notifyIcon = R.drawable.threat4;
                    break;
                case 5:
                    notifyIcon = R.drawable.threat5;
                    break;
                case 6:
                    notifyIcon = R.drawable.threat6;
                    break;
                case 7:
                    notifyIcon = R.drawable.threat7;
                    break;
                case 8:
                    notifyIcon = R.drawable.threat8;
                    break;
            }
            notificationBuilder.setSmallIcon(notifyIcon);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setColor(Color.parseColor("#ff4032"));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setStyle(bigTextStyle);

            // The dismiss intent and the ID bookkeeping are only needed below API 23, where
            // notificationIds stands in for getActiveNotifications. The notification ID doubles as
            // the broadcast request code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent onDismissedIntent = new Intent(context, OnDeleteBroadcastReceiver.class);
                onDismissedIntent.setAction("notification_cancelled");
                onDismissedIntent.putExtra("notifyID", notificationID);
                PendingIntent onDismissedPendingIntent;

                // This branch sits inside the below-API-23 block, so only the FLAG_UPDATE_CURRENT
                // branch can run here.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                    onDismissedPendingIntent = PendingIntent.getBroadcast(context, notificationID, onDismissedIntent,
                            PendingIntent.FLAG_MUTABLE);
                }else{
                    onDismissedPendingIntent = PendingIntent.getBroadcast(context, notificationID, onDismissedIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder.setDeleteIntent(onDismissedPendingIntent);
                notificationIds.add(notificationID);
            }
            try {
                // A failed post is logged and the loop moves on to the next area.
                notificationManager.notify(notificationID, notificationBuilder.build());
            } catch (Exception e) {
                Log.d("Notify", e.getMessage());

            }
        }
    }

    /**
     * Receives the delete intent attached to notifications below API 23 and removes the dismissed
     * notification's ID from notificationIds, so the cap in postAlertNotifications counts only
     * notifications still showing. Intents with another action, or without a notifyID extra (which
     * reads as -1), are ignored.
     */
    public static class OnDeleteBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int notifyID = intent.getIntExtra("notifyID", -1);
            if (action != null && action.equals("notification_cancelled") && notifyID != -1) {
                Iterator<Integer> iterator = notificationIds.iterator();
                while (iterator.hasNext()) {
                    Integer notificationId = iterator.next();
                    // Unboxing compares the ID values. Removing by object deletes the first equal
                    // element, and the loop breaks at once so the iterator is not used after the
                    // list changes.
                    if (notificationId == notifyID) {
                        notificationIds.remove(notificationId);
                        Log.d("Notification", String.valueOf(notifyID));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Entry point for a new alert from a push source, where source is used as the log tag and
     * decides which JSON key holds the alert ID. After deduplication and filtering it posts
     * notifications, then plays sound or queues the city reader, vibrates and wakes the screen.
     * Each step takes its preference set from the alert kind: main, "secondary_alert" or
     * "nearby_alert".
     */
    public static void handleNewAlert(Context context, JSONObject alert, String source) {
        Log.d(source, "New Alert!");
        try {
            // Alerts from "fcm" carry their ID under "notificationIdStr"; every other source uses
            // "notificationId".
            String alertId = alert.getString(source.equals("fcm") ? "notificationIdStr" : "notificationId");
            if (recentAlertIds.contains(alertId)) return;
            recentAlertIds.add(alertId);
            // Only the newest 300 IDs are kept, copied into a new list so the old backing list is
            // not retained. For example, with 301 entries subList(1, 301) drops the oldest one.
            recentAlertIds = new ArrayList<>(recentAlertIds.subList(Math.max(0, recentAlertIds.size() - 300), recentAlertIds.size()));
            // Alerts for which AlertPrefs.recordAlertId returns false are dropped here, as a
            // second check after the in-memory list.
            if (!AlertPrefs.recordAlertId(context, alertId)) return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            SseUtils.applyLocale(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertBatch alertBatch = new AlertBatch(context, alert, source);
        // Non-drill alerts with a threat type other than 9 always pass. Drills and threat type 9
        // pass only when drill alerts are enabled in AlertPrefs.
        if ((alertBatch.threat.type != 9 && !alertBatch.isDrill) || AlertPrefs.isDrillEnabled(alertBatch.context)) {
            ArrayList<Integer> threatTypes;
            boolean shouldNotify = false;
            // For types below 9, a non-empty list of selected threat types that lacks this threat
            // type suppresses the alert. An empty list means no such filter is applied.
            if (alertBatch.threat.type < 9 && (threatTypes = CityData.getSelectedThreatTypes(alertBatch.context)).size() > 0
                    && !threatTypes.contains(alertBatch.threat.type)) {
                shouldNotify = false;
            } else {
                // An alert is shown only if at least one of its areas is left after AlertBatch's
                // own filtering.
                shouldNotify = alertBatch.getFilteredAlerts().size() > 0;
            }
            if (shouldNotify) {
                boolean nearby = alertBatch.checkNearby();
                ThreatType notifyThreat = alertBatch.threat;
                // Cities are grouped under their localized region name, so each region gets one
                // notification. For example, two matching cities in the same region produce a
                // single entry listing both.
                HashMap<String, List<String>> groupAlerts = new HashMap<>();
                for (AlertArea alertArea : alertBatch.getFilteredAlerts()) {
                    String regionName = alertArea.getRegion(alertBatch.context).getText(alertBatch.context);
                    String cityName = alertArea.getName(alertBatch.context);
                    List<String> regionCities = groupAlerts.get(regionName);
                    if (regionCities == null) {
                        ArrayList<String> citiesList = new ArrayList<>();
                        citiesList.add(cityName);
                        groupAlerts.put(regionName, citiesList);
                    } else {
                        regionCities.add(cityName);
                    }
                }
                Notifications.postAlertNotifications(context, groupAlerts, notifyThreat, nearby, alertBatch.nearbyCache, alertBatch.isDrill);
                // When SoundPlayer reports muted, vibration, sound and screen wake are all
                // skipped; the notifications above are already posted.
                if (!SoundPlayer.isMuted(context)) {
                    String vibratePattern = AlertPrefs.getVibrate(alertBatch.context);
                    if(alertBatch.alertType.equals("secondary_alert")){
                        vibratePattern = AlertPrefs.getSecondaryVibrate(alertBatch.context);
                    }else if(alertBatch.alertType.equals("nearby_alert")){
                        vibratePattern = AlertPrefs.getLocationVibrate(alertBatch.context);
                    }
                    SseUtils.vibrate(context, vibratePattern);

                    boolean shouldPlay = false;
                    AudioManager am = (AudioManager) alertBatch.context.getSystemService(Context.AUDIO_SERVICE);
                    boolean isSilent = false;
                    // Sound is blocked in silent or vibrate ringer mode unless the silent-override
                    // preference for this alert kind is on. In normal mode it is never blocked
                    // here.
                    if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL){
                        boolean isSilentOverride = AlertPrefs.isSilentOverride(alertBatch.context);
                        if(alertBatch.alertType.equals("secondary_alert")){
                            isSilentOverride = AlertPrefs.isSecondarySilentOverride(alertBatch.context);
                        }else if(alertBatch.alertType.equals("nearby_alert")){
                            isSilentOverride = AlertPrefs.isLocationSilentOverride(alertBatch.context);
                        }
                        isSilent = !isSilentOverride;
                    }
                    if(!isSilent){
                        shouldPlay = true;
                    }
                    // getVolume is passed as the volume below, so a value of 0 or less means no
                    // sound.
                    if (shouldPlay && alertBatch.getVolume() > 0) {
                        boolean isReader = false;
                        // The reader is chosen only once the cities file is ready; until then the
                        // alert falls back to plain sound playback.
                        if(DownloadObbWorker.isCitiesFileReady(alertBatch.context)){
                            isReader = AlertPrefs.isReader(alertBatch.context);
                            if(alertBatch.alertType.equals("secondary_alert")){
                                isReader = AlertPrefs.isSecondaryReader(alertBatch.context);
                            }else if(alertBatch.alertType.equals("nearby_alert")){
                                isReader = AlertPrefs.isLocationReader(alertBatch.context);
                            }
                        }
                        // The reader gets the numeric IDs of the filtered areas as strings,
                        // together with the sound, volume, threat type, nearby flag and drill
                        // flag.
                        if(isReader){
                            ArrayList<String> areaIds = new ArrayList<>();
                            for (AlertArea alertArea : alertBatch.getFilteredAlerts()) {
                                try{
                                    areaIds.add(String.valueOf(alertArea.id));
                                }catch(Exception ignored){}
                            }
                            ReadCitiesWorker.queueThreatAlert(context, areaIds, alertBatch.getSoundUri(), alertBatch.getVolume(),
                                    alertBatch.threat.type, nearby, alertBatch.isDrill);
                        }else{
                            // Secondary alerts drive their own MediaPlayer in SecondarySoundState,
                            // and nearby alerts drive one in SoundState. Both branches follow the
                            // same steps on separate shared state.
                            if(alertBatch.alertType.equals("secondary_alert")){
                                String notifySound = alertBatch.getSoundUri();
                                int volume = alertBatch.getVolume();
                                try {
                                    // The labelled block lets playback setup be abandoned with
                                    // break playback when the same sound is already playing,
                                    // without leaving the outer try.
                                    playback:
                                    if (!SecondarySoundState.isPlaying) {
                                        SecondarySoundState.isPlaying = true;
                                        try{
                                            SseUtils.setVolumeToMax(context);
                                        }catch(Exception e){
                                            Log.e("SoundPlayer", e.getMessage());
                                        }
                                        if (SecondarySoundState.player == null) {
                                            SecondarySoundState.player = new MediaPlayer();
                                        } else if (SecondarySoundState.player.isPlaying()) {
                                            // If the same sound is already playing, it is not
                                            // restarted. It is rewound to the start only when more
                                            // than half has played: for a 10 s clip, at 6 s it
                                            // seeks to 0, at 3 s it keeps going.
                                            if(notifySound.equals(SecondarySoundState.currentSource)){
                                                if (SecondarySoundState.player != null && SecondarySoundState.player.isPlaying() &&
                                                        SecondarySoundState.player.getCurrentPosition() > SecondarySoundState.player.getDuration() / 2) {
                                                    SecondarySoundState.player.seekTo(0);
                                                }
                                                SecondarySoundState.isPlaying = false;
                                                break playback;
                                            }
                                            // A different sound that is still playing is stopped
                                            // by releasing its player, and isSoundActive is set
                                            // before the new player is built.
                                            SecondarySoundState.player.release();
                                            SecondarySoundState.player = new MediaPlayer();
                                            SecondarySoundState.isSoundActive = true;
                                        } else {
                                            // A player that exists but is not playing is released
                                            // and replaced, so every new sound starts on a fresh
                                            // MediaPlayer.
                                            SecondarySoundState.player.release();
                                            SecondarySoundState.player = new MediaPlayer();
                                        }
                                        SecondarySoundState.player.setDataSource(context, Uri.parse(notifySound));
                                        // Playing on the alarm stream makes the alarm volume apply
                                        // instead of the media or ring volume.
                                        SecondarySoundState.player.setAudioStreamType(AudioManager.STREAM_ALARM);
                                        float maxFloat = 100;
                                        // The volume is mapped onto a log curve: 0 gives 0, 50
                                        // gives about 0.15, and 90 gives 1 - ln 10 / ln 100 = 0.5,
                                        // so low settings stay quiet.
                                        float volumeFloat = (float) (1 - (Math.log(maxFloat - volume) / Math.log(maxFloat)));
                                        SecondarySoundState.player.setVolume(volumeFloat, volumeFloat);
                                        SecondarySoundState.player.setOnPreparedListener(new SecondaryPreparedListener());
                                        SecondarySoundState.player.setOnCompletionListener(new SecondaryCompletionListener(context));
                                        SecondarySoundState.player.setOnErrorListener(new SecondaryErrorListener());
                                        // Preparation runs asynchronously and the registered
                                        // listeners handle what follows. The source is recorded so
                                        // a repeat of the same sound can be detected next time.
                                        SecondarySoundState.player.prepareAsync();
                                        SecondarySoundState.currentSource = notifySound;
                                    }
                                }catch(Exception e){
                                    // Any failure, such as a bad URI in setDataSource, clears
                                    // isPlaying so a later alert can try again.
                                    e.printStackTrace();
                                    SecondarySoundState.isPlaying = false;
                                }
                            }else if(alertBatch.alertType.equals("nearby_alert")){
                                String notifySound = alertBatch.getSoundUri();
                                int volume = alertBatch.getVolume();
                                try {
                                    playback:
                                    if (!SoundState.isPlaying) {
                                        SoundState.isPlaying = true;
                                        try{
                                            SseUtils.setVolumeToMax(context);
                                        }catch(Exception e){
                                            Log.e("SoundPlayer", e.getMessage());
                                        }
                                        if (SoundState.player == null) {
                                            SoundState.player = new MediaPlayer();
                                        } else if (SoundState.player.isPlaying()) {
                                            if(notifySound.equals(SoundState.currentSource)){
                                                if (SoundState.player != null && SoundState.player.isPlaying() &&
                                                        SoundState.player.getCurrentPosition() > SoundState.player.getDuration() / 2) {
                                                    SoundState.player.seekTo(0);
                                                }
                                                SoundState.isPlaying = false;
                                                break playback;
                                            }
                                            SoundState.player.release();
                                            SoundState.player = new MediaPlayer();
                                            SoundState.isSoundActive = true;
                                        } else {
                                            SoundState.player.release();
                                            SoundState.player = new MediaPlayer();
                                        }
                                        SoundState.player.setDataSource(context, Uri.parse(notifySound));
                                        SoundState.player.setAudioStreamType(AudioManager.STREAM_ALARM);
                                        float maxFloat = 100;
                                        float volumeFloat = (float) (1 - (Math.log(maxFloat - volume) / Math.log(maxFloat)));
                                        SoundState.player.setVolume(volumeFloat, volumeFloat);
                                        SoundState.player.setOnPreparedListener(new SoundStatePreparedListener());
                                        SoundState.player.setOnCompletionListener(new SoundStateCompletionListener(context));
                                        SoundState.player.setOnErrorListener(new SoundStateErrorListener());
                                        SoundState.player.prepareAsync();
                                        SoundState.currentSource = notifySound;
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                    SoundState.isPlaying = false;
                                }
                            }else{
                                // Main alerts hand playback to SoundPlayer instead of managing a
                                // player here.
                                SoundPlayer.playSound(context, alertBatch.getSoundUri(), alertBatch.getVolume());
                            }
                        }
                    }
                    // Wake-screen defaults differ by kind: on for main and nearby alerts, off for
                    // secondary ones. Wake is tied to the mute check but not to ringer mode or
                    // volume.
                    boolean wake = SseUtils.getPreferences(alertBatch.context).getBoolean(
                            alertBatch.context.getString(R.string.wakeScreenPref), true);
                    if(alertBatch.alertType.equals("secondary_alert")){
                        wake = SseUtils.getPreferences(alertBatch.context).getBoolean(
                                alertBatch.context.getString(R.string.secondaryWakeScreenPref), false);
                    }else if(alertBatch.alertType.equals("nearby_alert")){
                        wake = SseUtils.getPreferences(alertBatch.context).getBoolean(
                                alertBatch.context.getString(R.string.locationWakeScreenPref), true);
                    }
                    if(wake){
                        wakeScreen(context);
                    }
                }
            }
        }
    }

    /**
     * Asks for POST_NOTIFICATIONS on API 33+ when it is not yet granted; on older versions or when
     * it is already granted it does nothing. The first request goes straight to the system prompt.
     * Later ones show an in-app dialog that either re-requests the permission or opens the app's
     * settings page.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (activity == null) return;
        try{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasNotificationPermission(activity)) return;

            // When no rationale should be shown, it is either the first request or the user has
            // refused in a way the system will not prompt again. A stored flag tells the two
            // apart.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                if (SseUtils.getPreferences(activity).getBoolean("isFirstTimeRequestPermission", true)) {
                    // The flag is cleared before requesting, so every later call in this branch
                    // shows the dialog that opens settings.
                    SseUtils.getPreferences(activity).edit().putBoolean("isFirstTimeRequestPermission", false).apply();
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
                    return;
                }

                SseUtils.applyRtlLayout(activity);

                // Any visible earlier dialog is dismissed before the field is replaced, so it is
                // not left on screen without a reference.
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }

                permissionDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.notifyPermissionTitle))
                        .setMessage(activity.getString(R.string.notifyPermissionDesc))
                        .setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // Opens this app's system details page, where notifications
                                    // can be turned on by hand. NEW_TASK is added for the start
                                    // call.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    Log.e("API13", e.toString());
                                }
                            }
                        })
                        .create();

            }else {
                SseUtils.applyRtlLayout(activity);

                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }

                permissionDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.notifyPermissionTitle))
                        .setMessage(activity.getString(R.string.notifyPermissionDesc))
                        .setPositiveButton(activity.getString(R.string.enable), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, permissionRequestCode);
                                } catch (Exception e) {
                                    Log.e("API13", e.toString());
                                }
                            }
                        })
                        .create();
            }
            permissionDialog.show();
        }catch(Exception e){
            Log.e("NotifyAPI13", e.getMessage());
        }
    }

    /**
     * Decides whether a system message matches the user's areas, plays its sound for instruction
     * types, and posts a notification that opens the instruction or news screen. Nothing happens
     * when notifications are disabled in AlertPrefs, the message ID was already recorded, no area
     * matches, or the instruction or flash preference for its type is off.
     */
    public static void showSystemMessage(Context context, JSONObject msg){
        if (!hasNotificationPermission(context)) return;
        createAlertChannel(context);
        NotificationMessage systemMessage = new NotificationMessage(msg);
        boolean show = false;
        try{
            if(AlertPrefs.isEnabled(context) &&
                    AlertPrefs.recordAlertId(context, systemMessage.notificationId)){
                // Messages with no areas, or whose city IDs include 10000000, are shown to every
                // user who passed the checks above.
                if(systemMessage.getAreas(context).isEmpty() || systemMessage.cityIds.contains(10000000)){
                    show = true;
                }else{
                    String citiesPref = AlertPrefs.getSelectedCities(context);
                    String regionsPref = AlertPrefs.getSelectedRegions(context);
                    // Choosing "all" for either cities or regions shows every message.
                    if(citiesPref.equals(context.getString(R.string.all)) ||
                            regionsPref.equals(context.getString(R.string.all))){
                        show = true;
                    }else{
                        boolean nearbyMatched = false;

                        if(AlertPrefs.isLocationAlertsEnabled(context)){
                            try {
                                if (!systemMessage.getAreas(context).isEmpty()) {
                                    // Nearby cities come from LocationService.lastLocation. Only a
                                    // matching area with a non-zero id counts, and such a match
                                    // sets the message's nearby flag.
                                    ArrayList<AlertArea> nearby = CityData.findNearbyCities(LocationService.lastLocation, context);
                                    for (AlertArea nearbyArea : nearby) {
                                        if (systemMessage.containsArea(systemMessage.getAreas(context), nearbyArea)) {
                                            if(nearbyArea.id != 0){
                                                systemMessage.nearby = true;
                                                nearbyMatched = true;
                                                show = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }catch(Exception ignored){}

                        }

                        // Without a nearby match, selected cities are checked first, then selected
                        // regions by region id, then secondary cities.
                        if (!nearbyMatched){
                            ArrayList<AlertArea> selectedCities = CityData.getSelectedCities(context);
                            ArrayList<LocalizedText> selectedRegions = CityData.getSelectedZones(context);
                            for (AlertArea availableCity : selectedCities) {
                                if (systemMessage.containsArea(systemMessage.getAreas(context), availableCity)){
                                    show = true;
                                    break;
                                }
                            }
                            if (!show) {
                                for (AlertArea alertArea : systemMessage.getAreas(context)) {
                                    LocalizedText alertRegion = alertArea.getRegion(context);
                                    for (LocalizedText availableRegion : selectedRegions) {
                                        if (availableRegion.id == alertRegion.id){
                                            show = true;
                                            break;
                                        }
                                    }
                                    if (show) break;
                                }
                            }
                            // Secondary cities are checked last, so secondaryMatch is set only
                            // when no primary city, region or nearby match was found.
                            if(!show && AlertPrefs.isSecondaryEnabled(context)){
                                String secondaryPref = AlertPrefs.getSelectedSecondaryCities(context);
                                if(secondaryPref.equals(context.getString(R.string.all))){
                                    show = true;
                                    // secondaryMatch marks a match found only through secondary cities.
                                    // Such matches sound only when the per-type secondary
                                    // preference is on.
                                    systemMessage.secondaryMatch = true;
                                }else{
                                    for (AlertArea area : CityData.getSecondaryCities(context)) {
                                        if (systemMessage.containsArea(systemMessage.getAreas(context), area)) {
                                            show = true;
                                            systemMessage.secondaryMatch = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ignored){}

        if(!show){
            return;
        }
        // Trigger sound
        if(systemMessage.isInstructionType0()){
            if(!SseUtils.getPreferences(context).getBoolean(context.getString(R.string.flashPref), true)){
                return;
            }
            if(!systemMessage.silent){
                if (!SoundPlayer.isMuted(context)) {
                    String alarmPath = AlertPrefs.getFlashSoundUri(context);
                    String vibratePattern = AlertPrefs.getFlashVibrate(context);
                    boolean soundOverride = AlertPrefs.isFlashSilentOverride(context);
                    boolean wake = SseUtils.getPreferences(context).getBoolean(
                            context.getString(R.string.flashWakeScreenPref), false);
                    boolean secondary = SseUtils.getPreferences(context).getBoolean(
                            context.getString(R.string.flashSecondaryCitiesEnabledPref), false);
                    boolean isReader = AlertPrefs.isFlashReader(context);
                    int volume = AlertPrefs.getFlashVolume(context);

                    // A secondary-only match gets no vibration, sound or wake unless the flash
                    // secondary-cities preference is on. The notification is still posted below.
                    if(!systemMessage.secondaryMatch || secondary){
                        SseUtils.vibrate(context, vibratePattern);
                        boolean shouldPlay = false;
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // In silent or vibrate mode the sound plays only with the flash silent
                        // override on. Vibration and screen wake do not depend on this check.
                        boolean isSilent = am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && !soundOverride;
                        if(!isSilent){
                            shouldPlay = true;
                        }
                        if(wake){
                            wakeScreen(context);
                        }
                        if (shouldPlay && volume > 0) {
                            // The reader is used only when it is enabled and the message reports
                            // it can be read aloud; otherwise the flash sound plays through
                            // SoundPlayer.
                            if(isReader && systemMessage.canReadAloud(context)){
                                ReadCitiesWorker.queueInstructions(context, "0", "1", systemMessage.instructionDesc, systemMessage.getCityIdStrings(),
                                        systemMessage.getAreaIds(context), alarmPath, volume, systemMessage.nearby);
                            }else{
                                SoundPlayer.playSound(context, alarmPath, volume);
                            }
                        }
                    }
                }
            }
        }else if(systemMessage.isInstructionType1() || systemMessage.isInstructionType2()){
            // Types 1 and 2 share the instruction preference. Turning it off suppresses both the
            // sound and the notification.
            if(!SseUtils.getPreferences(context).getBoolean(context.getString(R.string.instructionPref), true)){
                return;
            }
            if(!systemMessage.silent){
                if (!SoundPlayer.isMuted(context)) {
                    String alarmPath = "";
                    if(systemMessage.isInstructionType1()){
                        alarmPath = SseUtils.getPreferences(context).getString(context.getString(R.string.instructionEndingSoundPref),
                                context.getString(R.string.defaultInstructionEndingSound));
                        // A stored value made only of digits is not used as a sound name and is
                        // replaced by the default sound.
                        if(alarmPath.matches("[0-9]+")){
                            alarmPath = context.getString(R.string.defaultInstructionEndingSound);
                        }
                        String customSoundName = context.getString(R.string.customInstructionEndingSoundFileName);
                        boolean customSound = false;
                        // A value naming the custom sound file resolves to its stored path. If
                        // that path is null, the default sound is used.
                        if(alarmPath.contains(customSoundName)){
                            alarmPath = AlertPrefs.getCustomSoundPath(context, customSoundName);
                            customSound = alarmPath != null;
                            if(alarmPath == null){
                                alarmPath = context.getString(R.string.defaultInstructionEndingSound);
                            }
                        }
                        // A found custom sound path is used as is
                        if(!customSound && !alarmPath.contains("android.resource://")){
                            alarmPath = "android.resource://" + context.getPackageName() + "/raw/" + alarmPath;
                        }
                    }else if(systemMessage.isInstructionType2()){
                        // Type 2 takes its sound URI directly from AlertPrefs.
                        alarmPath = AlertPrefs.getInstructionOtherSoundUri(context);
                    }
                    String vibratePattern = SseUtils.getPreferences(context).getString(context.getString(R.string.instructionVibratePref), "normal");
                    boolean soundOverride = SseUtils.getPreferences(context).getBoolean(
                            context.getString(R.string.instructionSilentOverridePref), false);
                    boolean wake = SseUtils.getPreferences(context).getBoolean(
                            context.getString(R.string.instructionWakeScreenPref), false);
                    boolean secondary = SseUtils.getPreferences(context).getBoolean(
                            context.getString(R.string.instructionSecondaryCitiesEnabledPref), false);
                    boolean isReader = AlertPrefs.isInstructionReader(context);
                    int volume = AlertPrefs.getInstructionVolume(context);

                    if(!systemMessage.secondaryMatch || secondary){
                        SseUtils.vibrate(context, vibratePattern);
                        boolean shouldPlay = false;
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        boolean isSilent = am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && !soundOverride;
                        if(!isSilent){
                            shouldPlay = true;
                        }
                        if(wake){
                            wakeScreen(context);
                        }
                        if (shouldPlay && volume > 0) {
                            if(isReader && systemMessage.canReadAloud(context)){
                                // The reader receives different codes per type: type 1 sends "2"
                                // and "3", and type 2 sends "0" and an empty string. Type 0 above
                                // sends "0" and "1".
                                String ending = "";
                                String continuous = "0";
                                if(systemMessage.isInstructionType1()){
                                    continuous = "2";
                                    ending = "3";
                                }
                                ReadCitiesWorker.queueInstructions(context, continuous, ending, systemMessage.instructionDesc, systemMessage.getCityIdStrings(),
                                        systemMessage.getAreaIds(context), alarmPath, volume, systemMessage.nearby);
                            }else{
                                SoundPlayer.playSound(context, alarmPath, volume);
                            }
                        }
                    }
                }
            }
        }

        // Prepare notification
        NotificationCompat.BigTextStyle bigTextStyle;
        bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(systemMessage.getBody(context));
        bigTextStyle.setBigContentTitle(systemMessage.getTitle(context));
        Intent contentIntent;
        // Instruction messages of types 0, 1 and 2 open InstructionView; any other message opens
        // NewsContent.
        if(systemMessage.isInstructionType0() || systemMessage.isInstructionType1() || systemMessage.isInstructionType2()){
            contentIntent = new Intent(context, InstructionView.class);
        }else{
            contentIntent = new Intent(context, NewsContent.class);
        }
        PendingIntent contentPendingIntent;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
            // The message id is the request code, so a repost of the same message reuses its
            // PendingIntent. Below API 31 FLAG_UPDATE_CURRENT refreshes that intent's extras.
            contentPendingIntent = PendingIntent.getActivity(context, systemMessage.id,
                    contentIntent.putExtra("systemMessageID", systemMessage.id), PendingIntent.FLAG_MUTABLE);
    
        }else {
            contentPendingIntent = PendingIntent.getActivity(context, systemMessage.id,
                    contentIntent.putExtra("systemMessageID", systemMessage.id), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "TZOFAR_MAIN_ALERTS_CHANNEL");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(systemMessage.getTitle(context));
        notificationBuilder.setContentText(systemMessage.getBody(context));
        notificationBuilder.setLights(Color.RED, 1000, 1000);
        
        notificationBuilder.setSmallIcon(R.drawable.ic_notify);
        notificationBuilder.setContentIntent(contentPendingIntent);
        notificationBuilder.setColor(Color.parseColor("#ff4032"));
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setStyle(bigTextStyle);
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // System messages get a random ID in the same range as alerts, so the trim in
        // postAlertNotifications on API 23+ may cancel them too.
        int notificationId = randomNotificationId();
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Plays the configured alert feedback for the given kind and posts one test notification with
     * threat threatInt. Sound, vibration, wake and reader settings come from the main preferences,
     * overridden for "secondary_alert" or "nearby_alert". Unlike handleNewAlert, it ignores the
     * mute state.
     */
    public static void showTestNotification(Context context, String type, int threatInt) {
        try{
            SseUtils.applyLocale(context);
        }catch (Exception e){
            e.printStackTrace();
        }
        ThreatType threat = new ThreatType(threatInt);
        String sound = AlertPrefs.getSoundUri(context);
        String vibratePattern = AlertPrefs.getVibrate(context);
        boolean soundOverride = AlertPrefs.isSilentOverride(context);
        boolean wake = SseUtils.getPreferences(context).getBoolean(
                context.getString(R.string.wakeScreenPref), true);
        boolean isReader = AlertPrefs.isReader(context);
        int volume = AlertPrefs.getVolume(context);
        if(type.equals("secondary_alert")){
            sound = AlertPrefs.getSecondarySoundUri(context);
            vibratePattern = AlertPrefs.getSecondaryVibrate(context);
            soundOverride = AlertPrefs.isSecondarySilentOverride(context);
            wake = SseUtils.getPreferences(context).getBoolean(
                    context.getString(R.string.secondaryWakeScreenPref), false);
            isReader = AlertPrefs.isSecondaryReader(context);
            volume = AlertPrefs.getSecondaryVolume(context);
        }else if(type.equals("nearby_alert")){
            sound = AlertPrefs.getLocationSoundUri(context);
            vibratePattern = AlertPrefs.getLocationVibrate(context);
            soundOverride = AlertPrefs.isLocationSilentOverride(context);
            wake = SseUtils.getPreferences(context).getBoolean(
                    context.getString(R.string.locationWakeScreenPref), true);
            isReader = AlertPrefs.isLocationReader(context);
            volume = AlertPrefs.getLocationVolume(context);
        }

        SseUtils.vibrate(context, vibratePattern);

        boolean shouldPlay = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sound is blocked in silent or vibrate ringer mode unless that kind's silent override is
        // on.
        boolean isSilent = am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && !soundOverride;
        if(!isSilent){
            shouldPlay = true;
        }
        if (shouldPlay && volume > 0) {
            if(isReader){
                ArrayList<String> areaIds = new ArrayList<>();
                // The reader is given a single fixed area id, "3000", instead of real alert areas.
                areaIds.add("3000");
                ReadCitiesWorker.queueThreatAlert(context, areaIds, sound, volume,
                        threat.type, false, false);
            }else{
                SoundPlayer.playSound(context, sound, volume);
            }
            // Here the screen wakes only when sound is played, unlike handleNewAlert, which wakes
            // regardless of the sound decision.
            if(wake){
                wakeScreen(context);
            }
        }

        HashMap<String, List<String>> testNotifyMap = new HashMap<String, List<String>>();
        // One area key, whose only city is the same test string, produces exactly one notification
        // through the normal path, with nearby and drill both off.
        testNotifyMap.put(context.getString(R.string.testNotify), Collections.singletonList(context.getString(R.string.testNotify)));
        postAlertNotifications(context, testNotifyMap, threat, false, new ArrayList<AlertArea>(), false);
    }

    /**
     * Creates the high-importance channel that alert and system-message notifications post to,
     * after deleting two older alert channel IDs if they exist. Below API 26 it does nothing.
     * Calling it again keeps the existing channel, and the system keeps settings the user has
     * changed.
     */
    public static void createAlertChannel(Context context) {
        int importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            String name = context.getString(R.string.allThreats);
            String description =  context.getString(R.string.notificationsDesc);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            try {
                if(notificationManager.getNotificationChannel("TZOFAR_ALERT_CHANNEL") != null){
                    notificationManager.deleteNotificationChannel("TZOFAR_ALERT_CHANNEL");
                }
                if(notificationManager.getNotificationChannel("TZOFAR_ALERTS_CHANNEL") != null) {
                    notificationManager.deleteNotificationChannel("TZOFAR_ALERTS_CHANNEL");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            NotificationChannel channel = new NotificationChannel("TZOFAR_MAIN_ALERTS_CHANNEL", name, importance);
            channel.setDescription(description);
            // Channel vibration is off because vibration is produced separately through
            // SseUtils.vibrate.
            channel.enableVibration(false);
            try{
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                // The channel sound is the raw resource named "silent" with alarm usage. The
                // audible alert comes from the app's own playback instead. If building this fails,
                // the channel gets no sound at all.
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "silent"), audioAttributes);
            }catch (Exception e){
                channel.setSound(null, null);
            }
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates a second channel for low-priority notifications on API 26+, with no sound,
     * vibration, badge or bubbles, hidden on the lock screen.
     */
    public static void createAdvancedChannel(Context context) {
        int importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_LOW;
            String name = context.getString(R.string.advancedAlerts);
            String description =  context.getString(R.string.notificationsDesc);
            NotificationChannel channel = new NotificationChannel("TZOFAR_NOTIFICATION_CHANNEL", name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            // Importance is set from LOW to MIN before the channel is registered, so it is created
            // at MIN.
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                channel.setAllowBubbles(false);
            }
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the channel for the SSE connection's own notification on API 26+, with the same
     * quiet, hidden settings as the channel above.
     */
    public static void createSseChannel(Context context) {
        int importance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_LOW;
            String name = context.getString(R.string.SSENotificationContent);
            String description =  context.getString(R.string.hideChannelDesc);
            NotificationChannel channel = new NotificationChannel("SSE_NOTIFICATION_CHANNEL", name, importance);
            channel.setDescription(description);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            channel.setImportance(NotificationManager.IMPORTANCE_MIN);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                channel.setAllowBubbles(false);
            }
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static int randomNotificationId(){
        Random rand = new Random();
        // nextInt(8999) returns 0 to 8998, so IDs fall in 1000 to 9998. This keeps them inside the
        // range the trim in postAlertNotifications may cancel. Two calls can return the same ID.
        return rand.nextInt(8999) + 1000;
    }

    public static boolean hasNotificationPermission(Context context){
        // Before API 33 there is no runtime notification permission, so the result is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns the screen on when it is off, using a dim wake lock that is released automatically
     * after 5 seconds. It does nothing when the screen is already on, and any failure is logged.
     */
    public static void wakeScreen(Context context){
        try{
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(!powerManager.isScreenOn()){
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "tzofar:alert");
                // The timeout form of acquire releases the lock by itself, so no release call is
                // needed.
                wakeLock.acquire(5000L);
            }
        }catch(Exception e){
            Log.e("WakeScreen", e.toString());
        }
    }
}
