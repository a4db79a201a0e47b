/*
 * Keeps a persistent WebSocket connection to an alert feed alive inside a long-running Android
 * service and hands each incoming JSON message, by its type, to notification or list-version
 * handlers. onCreate shows a foreground notification, sets up the alarm manager and wake lock,
 * then connects. On open a ping is scheduled five minutes out, through an exact alarm that
 * re-enters onStartCommand or through an in-process Timer, and each ping schedules the next one.
 * Closes and non-IO errors tear the client down and reconnect after a random 0 to 10 second delay
 * via restartWebSocketClient. A nested static helper class holds separate utilities: localized
 * time and date strings, locale and RTL handling, permission and GPS checks, volume, vibration
 * through WorkManager, and dialogs.
 */
package com.tordelix.tzevaadom.SSE;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import app.core.net.AlertsApi;
import app.cities.AlertPrefs;
import app.cities.CityData;
import app.config.VibrationPatterns;
import app.sse.RestartTask;

import com.tordelix.tzevaadom.Main;
import com.tordelix.tzevaadom.Notifications;
import com.tordelix.tzevaadom.R;
import com.tordelix.tzevaadom.Vibrate.VibrateWorker;

import app.retry.WebSocketClient;

import okhttp3.HttpUrl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class SSEService extends Service {

    /**
     * Request code shared by scheduleNextKeepAlive and cancelKeepAlive so both build a matching
     * PendingIntent; changing it in only one place would leave the alarm impossible to cancel.
     */
    public static final int KEEP_ALIVE_REQUEST_CODE = 0;

    /**
     * Wall-clock time in ms of the last wake-lock acquisition triggered by an incoming message;
     * starting at 0 means the first message always passes the two-minute gap check.
     */
    public long lastWakeLockTime = 0;
    /**
     * Partial wake lock created in onCreate and shared by message handling (2-minute holds) and
     * sendKeepAlive (10-second holds); onDestroy releases it if still held. It stays null if
     * creation failed, and each use sits in a try block that absorbs the resulting exception.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Builds a new client for the URL from AlertsApi, wires its callbacks, configures TLS,
     * timeouts and headers, then connects. It overwrites the webSocketClient field, so a reconnect
     * closes the old client first, as restartWebSocketClient does. If the URL does not parse it
     * returns with the field unchanged and no connection.
     */
    public final void connectWebSocket() {

        URI uri;
        try {
            uri = new URI(AlertsApi.getWsUrl(this));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {

            @Override
            public void onOpen() {
                System.out.println("onOpen SERVICE");

                // Each successful open starts the five-minute ping chain; scheduleNextKeepAlive
                // replaces any pending alarm or timer, so repeated opens do not stack pings.
                scheduleNextKeepAlive();
            }

            @Override
            public void onTextReceived(String message) {
                System.out.println("onTextReceived");

                try {

                    long now = System.currentTimeMillis();
                    // Holds the CPU awake for 120000 ms, at most once per two minutes and only
                    // when no hold is active. Example: messages at t=0 and t=90 s acquire once;
                    // one at t=130 s acquires again because the first hold ended at 120 s. Any
                    // failure here is swallowed so parsing below still runs.
                    if (now - lastWakeLockTime > 2 * 60 * 1000 && !wakeLock.isHeld()) {
                        // 2 * 60 seconds have passed since the last wake lock, acquire a new one
                        System.out.println("Acquire WakeLock for 2 Minutes");
                        wakeLock.acquire(2 * 60 * 1000);
                        lastWakeLockTime = now;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    // Every message must carry a string "type" and an object "data"; if either is
                    // missing the JSONException is caught below and the message is dropped.
                    JSONObject obj = new JSONObject(message);

                    String type = obj.getString("type");
                    JSONObject data = obj.getJSONObject("data");

                    // ALERT goes to Notifications with source tag "sse"; SYSTEM_MESSAGE is shown
                    // only when data.forAndroid is true; LISTS_VERSIONS passes the server's city
                    // and polygon list versions to CityData; keep-alives are ignored and unknown
                    // types are only logged.
                    if (type.equals("ALERT")) {
                        Notifications.handleNewAlert(SSEService.this, data, "sse");
                    } else if (type.equals("SYSTEM_MESSAGE")) {
                        // getBoolean throws when "forAndroid" is absent, so such system messages
                        // are dropped through the catch.
                        if (data.getBoolean("forAndroid"))
                            Notifications.showSystemMessage(SSEService.this, data);
                    } else if (type.equals("LISTS_VERSIONS")) {
                        // If "cities" is missing, the throw also skips the polygons version check.
                        int citiesVer = data.getInt("cities");
                        CityData.checkCitiesVersion(SSEService.this, citiesVer);

                        int polygonsVer = data.getInt("polygons");
                        CityData.checkPolygonsVersion(SSEService.this, polygonsVer);
                    } else if (type.equals("ANDROID_KEEPALIVE")) {
                        // Keep-alive message, nothing to do
                    } else {
                        Log.i("New Alert", message);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBinaryReceived(byte[] data) {
                System.out.println("onBinaryReceived");
            }

            @Override
            public void onCloseReceived(int code, String reason) {
                System.out.println("onCloseReceived");
                // nextInt(11) yields 0 to 10, so the restart delay is a whole number of seconds
                // between 0 and 10000 ms; for example 4 gives 4000 ms.
                int rand = new Random().nextInt(11) * 1000;
                restartWebSocketClient(SSEService.this, rand);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("onException" +
                        "nnn " + e.toString());

                // Only non-IO errors restart the client from this callback; IOExceptions are only
                // logged here.
                if (!(e instanceof IOException)) {
                    System.out.println("onException - Other");
                    int rand = new Random().nextInt(11) * 1000;
                    restartWebSocketClient(SSEService.this, rand);
                } else {
                    System.out.println("onException - IOException");
                }
            }

            @Override
            public void onPingReceived(byte[] data) {
                System.out.println("onPingReceived");
            }

            @Override
            public void onPongReceived(byte[] data) {
                System.out.println("onPongReceived");
            }
        };

        try {
            // On API 27 and below the client gets a socket factory from an explicit "TLS"
            // SSLContext initialised with null key and trust managers, which makes JSSE use its
            // default ones. Any failure is logged and connection setup continues without it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());

                webSocketClient.setSSLSocketFactory(sslContext.getSocketFactory());

            }
        } catch (Exception e) {
            Log.e("SSLContext", e.getMessage());
        }

        // Connect timeout is 60 s; read timeout is 610 s, that is 10 min 10 s, longer than the
        // 5-minute ping interval set in scheduleNextKeepAlive.
        webSocketClient.setConnectTimeout(60000);
        webSocketClient.setReadTimeout(610000);

        // The user agent comes from the http.agent system property; the last header sends the app
        // version read from AlertPrefs.
        webSocketClient.addHeader("User-Agent", System.getProperty("http.agent"));
        webSocketClient.addHeader("Referer", "https://www.alerts.example");
        webSocketClient.addHeader("Origin", "https://www.alerts.example");
        webSocketClient.addHeader("tzofar", AlertPrefs.getAppVersion(this));

        // Same 0 to 10 s whole-second spread as the restart delays, passed to the client's
        // automatic reconnection.
        int rand = new Random().nextInt(11) * 1000;
        webSocketClient.enableAutomaticReconnection(rand);
        webSocketClient.connect();
    }

    /**
     * Static helpers used across the app; apart from the cached preferences they keep no state.
     * The language checks go through applyLocale, which rewrites the resources configuration on
     * every call.
     */
    public static class SseUtils {

        /**
         * Filled lazily by getPreferences with the default preferences of the first context passed
         * in, then reused for every later call.
         */
        public static SharedPreferences preferences;

        /**
         * Maps "normal" to the short pattern and "strong" to the long one; any other value returns
         * without vibrating. The pattern reaches VibrateWorker as the "PATTERN" input and runs
         * expedited when quota allows, otherwise as ordinary work.
         */
        public static void vibrate(Context c, String pattern) {
            long[] longPattern;
            if (pattern.equals("normal")) {
                longPattern = VibrationPatterns.shortVibratePattern;
            } else if (pattern.equals("strong")) {
                longPattern = VibrationPatterns.longVibratePattern;
            } else {
                return;
            }

            Data data = new Data.Builder().putLongArray("PATTERN", longPattern).build();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VibrateWorker.class)
                    .setInputData(data)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build();
            // KEEP: while a vibration is still running, a new one is not queued
            WorkManager.getInstance(c).enqueueUniqueWork("vibrationWorker", ExistingWorkPolicy.KEEP, request);
        }

        /**
         * True only when fine location is granted and, on Q and later, background location too.
         */
        public static boolean hasLocationPermissions(Context context) {
            boolean hasLocationPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasBackgroundPermission = hasBackgroundLocationPermission(context);

            return hasLocationPermissions && hasBackgroundPermission;
        }

        /**
         * Whitespace-only strings count as blank: "  " trims to "" and returns true.
         */
        public static boolean isNullOrBlank(String input) {

            if (input == null) return true;

            return input.trim().equals("");
        }

        /**
         * Acts on STREAM_ALARM, setting it to its maximum index; flags 0 means no volume UI is
         * shown.
         */
        public static void setVolumeToMax(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int ringer = AudioManager.STREAM_ALARM;
            int maxVol = audioManager.getStreamMaxVolume(ringer);

            audioManager.setStreamVolume(ringer, maxVol, 0);
        }

        /**
         * Uses Android's Base64 when java.vm.name reports "Dalvik" and java.util.Base64 otherwise,
         * both reached by reflection. Any reflective failure becomes a RuntimeException with a
         * fixed message, without the original cause.
         */
        public static String encodeBase64(byte[] bytes) {
            String system = System.getProperties().getProperty("java.vm.name");

            if (system.equals("Dalvik")) {

                try {

                    Class<?> clazz = Class.forName("android.util.Base64");
                    Method method = clazz.getMethod("encodeToString", byte[].class, int.class);

                    // NO_WRAP, so the output has no line breaks, like java.util.Base64's basic
                    // encoder. Reflection lets this compile and run on either runtime.
                    return (String) method.invoke(null, bytes, android.util.Base64.NO_WRAP);

                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                         InvocationTargetException e) {
                    throw new RuntimeException("Base64 class not found");
                }

            } else {

                try {

                    Class<?> clazz = Class.forName("java.util.Base64");
                    Method method = clazz.getMethod("getEncoder");
                    Object encoder = method.invoke(null);

                    Method encodeToStringMethod = encoder.getClass().getMethod("encodeToString", byte[].class);
                    return (String) encodeToStringMethod.invoke(encoder, (Object) bytes);

                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                         InvocationTargetException e) {
                    throw new RuntimeException("Base64 class not found");
                }

            }

        }

        /**
         * Builds "<prefix><comma> <at> <time> (<count unit>)" from a per-call table of five
         * languages. The prefix is "today" when isMinutesEmpty, else "tomorrow" when
         * isCityDataEmpty, else empty, so the result then starts with the comma. Example: "en",
         * both flags false, "14:30", 90 minutes gives ", at 14:30 (2 hours)".
         */
        public static String formatTimeMessage(String lang, boolean isMinutesEmpty, boolean isCityDataEmpty, String timeString, long minutesFromNow) {

            Map<String, Map<String, String>> languages = new HashMap<String, Map<String, String>>() {{
                // Hebrew texts
                put("he", new HashMap<String, String>() {{
                    put("today", "היום");
                    put("tomorrow", "מחר");
                    put("at", "בשעה");
                    put("minute", "דקה");
                    put("minutes", "דקות");
                    put("hour", "שעה");
                    put("hours", "שעות");
                }});

                // English texts
                put("en", new HashMap<String, String>() {{
                    put("today", "Today");
                    put("tomorrow", "Tomorrow");
                    put("at", "at");
                    put("minute", "minute");
                    put("minutes", "minutes");
                    put("hour", "hour");
                    put("hours", "hours");
                }});

                // Arabic texts
                put("ar", new HashMap<String, String>() {{
                    put("today", "اليوم");
                    put("tomorrow", "غداً");
                    put("at", "في الساعة");
                    put("minute", "دقيقة");
                    put("minutes", "دقائق");
                    put("hour", "ساعة");
                    put("hours", "ساعات");
                }});

                // Spanish texts
                put("es", new HashMap<String, String>() {{
                    put("today", "Hoy");
                    put("tomorrow", "Mañana");
                    put("at", "a las");
                    put("minute", "minuto");
                    put("minutes", "minutos");
                    put("hour", "hora");
                    put("hours", "horas");
                }});

                // Russian texts
                put("ru", new HashMap<String, String>() {{
                    put("today", "Сегодня");
                    put("tomorrow", "Завтра");
                    put("at", "в");
                    put("minute", "минута");
                    put("minutes", "минут");
                    put("hour", "час");
                    put("hours", "часов");
                }});
            }};

            // Keys are "he", "en", "ar", "es" and "ru"; any other code, such as "iw", misses and
            // falls back to the Hebrew table.
            Map<String, String> t = languages.get(lang);
            if (t == null) {
                // If the language is not supported, default to Hebrew
                t = languages.get("he");
            }

            // Start the message
            String message;
            if (isMinutesEmpty) {
                message = t.get("today");
            } else if (isCityDataEmpty) {
                message = t.get("tomorrow");
            } else {
                message = "";
            }

            // Add the time part
            String timeUnit;
            // Under 60 minutes the count is clamped to at least 1, and exactly 1 prints the bare
            // singular word without a number: 0 or 1 gives "minute", 5 gives "5 minutes".
            if (minutesFromNow < 60) {
                minutesFromNow = Math.max(1, minutesFromNow); // Ensure at least 1 minute
                timeUnit = (minutesFromNow != 1) ? minutesFromNow + " " + t.get("minutes") : t.get("minute");
            } else {
                // From 60 minutes on, hours round up: 60 gives 1, printed as a bare "hour"; 61
                // gives ceil(1.02) = 2 "hours"; 150 gives 3.
                long hours = (long) Math.ceil(minutesFromNow / 60.0); // Round up to nearest hour
                timeUnit = (hours != 1) ? hours + " " + t.get("hours") : t.get("hour");
            }


            // Arabic joins with the Arabic comma; every other code, including ones that fell back
            // to Hebrew, uses ", ".
            if (lang.equals("ar")) {
                message = message + "، " + t.get("at") + " " + timeString + " (" + timeUnit + ")";
            } else {
                message = message + ", " + t.get("at") + " " + timeString + " (" + timeUnit + ")";
            }

            return message;
        }

        /**
         * Reads the first four bytes as a big-endian int; only bytes 1 to 3 are masked, so the
         * sign of bytes[0] carries into the result. Example: {0, 0, 1, 2} gives 258 and {-1, -1,
         * -1, -1} gives -1. Fewer than four bytes throws.
         */
        public static int bytesToInt(byte[] bytes) {
            return (bytes[0] << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        }

        /**
         * Values are epoch seconds, widened to milliseconds with 1000L before building the Date so
         * the int does not overflow. Each formats as dd/MM/yyyy in the default time zone,
         * duplicates collapse keeping first-seen order, and the rest join with " - ". Example:
         * three epochs, two on the same day, give "A - B"; empty input gives "".
         */
        public static String formatDates(List<Integer> InputEpochDates) {
            if (InputEpochDates.isEmpty()) return "";

            // Define the desired date format
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            List<String> dates = new ArrayList<>();

            // Skip dates that were already added
            for (int epochDate : InputEpochDates) {
                Date date = new Date(epochDate * 1000L);
                String formattedDate = sdf.format(date);

                if (!dates.contains(formattedDate)) {
                    dates.add(formattedDate);
                }
            }

            // Join the formatted dates with " - "
            return TextUtils.join(" - ", dates);
        }

        /**
         * Checks English, Russian, then Arabic, and returns "iw" for everything else. Each check
         * calls applyLocale, so one call updates the configuration three times.
         */
        public static String getLanguageCode(Context context) {
            String langCode;

            boolean english = isEnglish(context);
            boolean russian = isRussian(context);
            boolean arabic = isArabic(context);

            // Determine language code
            if (english) {
                langCode = "en";
            } else if (russian) {
                langCode = "ru";
            } else if (arabic) {
                langCode = "ar";
            } else {
                langCode = "iw";
            }

            return langCode;
        }

        /**
         * Describes the last list entry, in epoch seconds, relative to now in the language from
         * getLanguageCode. Whole minutes decide: 0 is "now", 1 is "a minute ago", 2 to 59 give "N
         * minutes ago", and 60 to 89 all read as "an hour ago". Anything else, including 90 and up
         * or a time in the future with a negative difference, goes to the calendar-day check.
         */
        public static String formatTimeAgo(Context context, List<Integer> InputEpochDates) {
            if (InputEpochDates.isEmpty()) return "";

            int epochTime = InputEpochDates.get(InputEpochDates.size() - 1);

            Date currentDate = new Date();
            Date alertDate = new Date(epochTime * 1000L);

            // Get the language setting
            String lang = getLanguageCode(context);

            // Calculate time difference in minutes
            int differenceInMinutes = (int) ((currentDate.getTime() - alertDate.getTime()) / (60 * 1000));

            switch (differenceInMinutes) {

                // Less than a minute
                case 0:
                    switch (lang) {
                        case "iw":
                            return "כעת";
                        case "en":
                            return "Now";
                        case "ar":
                            return "الان";
                        case "es":
                            return "Ahora";
                        case "ru":
                            return "сейчас"; // Russian: "сейчас" means "now"
                        default:
                            return "כעת"; // Default to Hebrew if unknown language
                    }

                // 1 Minute
                case 1:
                    switch (lang) {
                        case "iw":
                            return "לפני דקה";
                        case "en":
                            return "a minute ago";
                        case "ar":
                            return "قبل دقيقة";
                        case "es":
                            return "hace un minuto";
                        case "ru":
                            return "минуту назад"; // "minutu nazad" in Russian
                        default:
                            return "לפני דקה"; // Default to Hebrew
                    }

                // More than 1 minute but less than an hour
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    switch (lang) {
                        case "iw":
                            return "לפני " + differenceInMinutes + " דקות";
                        case "en":
                            return differenceInMinutes + " minutes ago";
                        case "ar":
                            return "قبل " + differenceInMinutes + " دقيقة";
                        case "es":
                            return "hace " + differenceInMinutes + " minutos";
                        case "ru":
                            return differenceInMinutes + " минуты назад"; // Russian for "minutes ago"
                        default:
                            return "לפני " + differenceInMinutes + " דקות"; // Default to Hebrew
                    }

                // Less than 1 hour & 30 Minutes
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                    switch (lang) {
                        case "iw":
                            return "לפני שעה";
                        case "en":
                            return "an hour ago";
                        case "ar":
                            return "قبل ساعة";
                        case "es":
                            return "hace una hora";
                        case "ru":
                            return "час назад"; // Russian for "an hour ago"
                        default:
                            return "לפני שעה"; // Default to Hebrew
                    }

                // Default case for all time differences
                default:
                    // Get the date of the alert
                    Calendar alertCal = Calendar.getInstance();
                    alertCal.setTime(alertDate);
                    // Reset time parts to zero to only compare date parts
                    alertCal.set(Calendar.HOUR_OF_DAY, 0);
                    alertCal.set(Calendar.MINUTE, 0);
                    alertCal.set(Calendar.SECOND, 0);
                    alertCal.set(Calendar.MILLISECOND, 0);

                    Date todayStart = alertCal.getTime();
                    // Counts whole days from midnight of the alert's day, in the default zone, up
                    // to now. Example: alert yesterday at 23:00 and now 08:00 gives 32 hours, so 1
                    // and "Yesterday"; alert at 06:00 and now 09:00 the same day gives 0 and
                    // "Today". Two or more days returns the dd/MM/yyyy list from formatDates,
                    // which is computed before the switch.
                    int dayDifference = (int) ((currentDate.getTime() - todayStart.getTime()) / (24 * 1000L * 3600));

                    String dateStr = formatDates(InputEpochDates);

                    switch (dayDifference) {
                        case 0:
                            switch (lang) {
                                case "iw":
                                    return "היום";
                                case "en":
                                    return "Today";
                                case "ar":
                                    return "اليوم";
                                case "es":
                                    return "Este Dia";
                                case "ru":
                                    return "C\u0435\u0433\u043e\u0434\u043d\u044f"; // Russian for "Today"
                                default:
                                    return "היום"; // Default to Hebrew
                            }
                        case 1:
                            switch (lang) {
                                case "iw":
                                    return "אתמול";
                                case "en":
                                    return "Yesterday";
                                case "ar":
                                    return "أمس";
                                case "es":
                                    return "Ayer";
                                case "ru":
                                    return "Вчера"; // Russian for "Yesterday"
                                default:
                                    return "אתמול"; // Default to Hebrew
                            }
                    }
                    return dateStr;
            }
        }

        /**
         * The context is used only on the first call; later calls return the cached instance
         * whatever context they pass.
         */
        public static SharedPreferences getPreferences(Context context) {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }

            return preferences;
        }

        /**
         * Formats the first and last entries, in epoch seconds, as HH:mm in the default zone.
         * Example: 14:05 and 14:20 give "14:05-14:20"; if both fall in the same minute only
         * "14:05" is returned. Entries are used in list order, not sorted.
         */
        public static String formatTimeRange(List<Integer> InputEpochDates) {
            if (InputEpochDates.isEmpty()) return "";

            // Take the first and last time from the list
            int firstEpochTime = InputEpochDates.get(0);
            int lastEpochTime = InputEpochDates.get(InputEpochDates.size() - 1);

            // Define the desired time format
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

            // Convert epoch times to dates and format them
            Date firstDate = new Date(firstEpochTime * 1000L);
            Date lastDate = new Date(lastEpochTime * 1000L);

            String firstFormatted = sdf.format(firstDate);
            String lastFormatted = sdf.format(lastDate);

            // Return the formatted range
            // If both times are the same, return just that time
            if (firstFormatted.equals(lastFormatted)) {
                return firstFormatted;
            }
            // Else, return the range
            return firstFormatted + "-" + lastFormatted;
        }

        /**
         * Appends the separator after every item but the last: ", " with [a, b, c] gives "a, b,
         * c"; one item comes back unchanged and an empty list gives "".
         */
        public static String join(String separator, List<String> items) {
            if (items.size() == 0) return "";

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < items.size() - 1; i++) {
                builder.append(items.get(i));
                builder.append(separator);
            }
            return builder.append(items.get(items.size() - 1)).toString();
        }

        /**
         * Like the other language checks, it runs applyLocale first so the configuration holds the
         * saved language preference, then compares the locale's language code with a string
         * resource.
         */
        public static boolean isArabic(Context context) {
            applyLocale(context);
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            return lang.equals(context.getString(R.string.arabicCode));
        }

        /**
         * Below Q there is no separate background location permission, so it counts as granted.
         */
        public static boolean hasBackgroundLocationPermission(Context context) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        public static boolean isEnglish(Context context) {
            applyLocale(context);
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            return lang.equals(context.getString(R.string.englishCode));
        }

        /**
         * On P and later both the device-wide location switch and the GPS provider must be on;
         * earlier versions check only the GPS provider.
         */
        public static boolean isGpsEnabled(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled() && ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        /**
         * Also accepts the literal "he", because older Java runtimes report "iw" for a locale
         * built from "he" and newer ones keep "he".
         */
        public static boolean isHebrew(Context context) {
            applyLocale(context);
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            return lang.equals(context.getString(R.string.hebrewCode)) || lang.equals("he");
        }

        public static boolean isRussian(Context context) {
            applyLocale(context);
            String lang = context.getResources().getConfiguration().locale.getLanguage();
            return lang.equals(context.getString(R.string.russianCode));
        }

        /**
         * Compares YEAR and DAY_OF_YEAR from each Calendar's own fields, so calendars in different
         * zones are compared by their local dates.
         */
        public static boolean areSameDay(Calendar firstDate, Calendar secondDate) {
            return firstDate.get(Calendar.YEAR) == secondDate.get(Calendar.YEAR) &&
                    firstDate.get(Calendar.DAY_OF_YEAR) == secondDate.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Only Hebrew or Arabic switch the window's decor view to right-to-left; other languages
         * leave the layout unchanged.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public static void applyRtlLayout(Activity activity) {
            if (!isHebrew(activity) && !isArabic(activity)) return;

            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        /**
         * Right-aligns the message and the platform "alertTitle" view, then makes the title's
         * parent row wrap its content and sit right and vertically centred. The dialog's views
         * must exist already, which is why showAlertDialog calls this after show. A missing view
         * or another layout type throws and is ignored, leaving the dialog partly or wholly
         * unchanged.
         */
        public static void applyRtlDialog(Dialog dialog, final Context context) {
            if (!isHebrew(context) && !isArabic(context)) return;

            try {
                TextView textView = dialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.RIGHT);

                textView = dialog.findViewById(context.getResources().getIdentifier("alertTitle", "id", "android"));
                textView.setGravity(Gravity.RIGHT);

                LinearLayout linearLayout = (LinearLayout) textView.getParent();
                ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
                ((LinearLayout.LayoutParams) params).width = LinearLayout.LayoutParams.WRAP_CONTENT;
                ((LinearLayout.LayoutParams) params).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                linearLayout.setLayoutParams(params);
            } catch (Exception ex) {
                // Do nothing
            }
        }

        /**
         * Gives a remainder in 0 to b-1 for positive b: positiveMod(-1, 7) is -1 + 7 = 6, and
         * positiveMod(8, 7) is 1. b = 0 throws ArithmeticException.
         */
        public static final int positiveMod(int a, int b) {
            int c = a % b;
            return c < 0 ? c + b : c;
        }

        /**
         * A non-blank saved language becomes both the configuration locale and the JVM default.
         * With none saved, the current default locale is used and its language is stored, so later
         * calls take the first branch. In both cases the layout direction follows the locale.
         */
        public static void applyLocale(Context context) {
            Configuration config = context.getResources().getConfiguration();
            String lang = getPreferences(context).getString(context.getString(R.string.langPref), "");

            if (!isNullOrBlank(lang)) {
                config.locale = new Locale(lang);
                Locale.setDefault(config.locale);
            } else {
                // No saved language yet, store the system one
                config.locale = Locale.getDefault();
                String language = Locale.getDefault().getLanguage();
                getPreferences(context).edit().putString(context.getString(R.string.langPref), language).apply();
            }

            config.setLayoutDirection(config.locale);
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        /**
         * Case-sensitive: only the exact strings "GET" and "HEAD" count as bodiless; "get" or any
         * other method returns true.
         */
        public static boolean methodHasBody(String method) {
            return !method.equals("GET")
                    && !method.equals("HEAD");
        }

        /**
         * Keeps only the encoded path and query, without scheme, host or fragment: path /a/b with
         * query x=1 gives "/a/b?x=1", and with no query gives "/a/b".
         */
        public static String buildFullUrl(HttpUrl req) {
            String url = req.encodedPath();
            String query = req.encodedQuery();
            return query != null ? (url + "?" + query) : url;
        }

        /**
         * Sets the alarm stream to one step below its maximum, whatever its current level; a
         * maximum of 7 sets 6.
         */
        public static void decreaseVolume(Context context) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int ringer = AudioManager.STREAM_ALARM;
            int volume = audioManager.getStreamMaxVolume(ringer) - 1;

            audioManager.setStreamVolume(ringer, volume, 0);

        }

        /**
         * Shows a non-cancelable dialog with one OK button that runs onPositiveClick, then applies
         * RTL alignment. If creating or showing it throws, the title and message appear as a long
         * toast instead.
         */
        public static void showAlertDialog(String title, String message, final Context context, DialogInterface.OnClickListener onPositiveClick) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.okay, onPositiveClick)
                    .setCancelable(false);

            try {
                AlertDialog dialog = builder.create();
                dialog.show();
                applyRtlDialog(dialog, context);
            } catch (Exception e) {
                // Fall back to a toast if the dialog can't be shown
                Toast.makeText(context, title + " - " + message, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Closes the current client, which also cancels the pending keep-alive, then schedules
     * RestartTask after delay ms on a new Timer. A failing close is logged and the restart still
     * goes ahead. Overlapping calls each start their own Timer.
     */
    public static void restartWebSocketClient(SSEService service, long delay) {
        System.out.println("restartWebSocketClient called");

        // Closing does not clear the field, so once a client has been created this branch runs on
        // every later call.
        if (service.webSocketClient != null) {
            try {
                System.out.println("restartWebSocketClient - closing existing client");

                service.closeWebSocketConnection();
            } catch (Exception e) {
                System.out.println("restartWebSocketClient - " + e.toString());
                Log.e("RestartWS", e.toString());
            }
        }

        System.out.println("restartWebSocketClient - timer started");
        // Every call creates its own Timer. RestartTask runs after delay ms and then ends it.
        Timer timer = new Timer();
        timer.schedule(new RestartTask(service, timer), delay);

    }

    /**
     * Current client, replaced by connectWebSocket; sendKeepAlive and closeWebSocketConnection
     * read it into a local before use.
     */
    public WebSocketClient webSocketClient;
    /**
     * Set in onCreate before connecting, because the first onOpen schedules a keep-alive through
     * it.
     */
    public AlarmManager alarmManager;
    // The pending keep-alive when exact alarms are not allowed; cancelKeepAlive ends it.
    public Timer keepAliveTimer;

    public PowerManager powerManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Clients can't bind to this service
    }

    /**
     * Order matters: the foreground notification first, then the alarm manager and wake lock that
     * the socket callbacks use, and the connection last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        startForegroundIfNeeded();

        alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);

        try {
            powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tzofar::WakeLockWS");
        } catch (Exception e) {
            e.printStackTrace();
        }

        connectWebSocket();
    }

    /**
     * cancelKeepAlive runs again here because closeWebSocketConnection skips its own cancel when
     * closing the client throws. The foreground notification is removed only with notification
     * permission, matching startForegroundIfNeeded, and a held wake lock is released.
     */
    @Override
    public void onDestroy() {
        closeWebSocketConnection();
        cancelKeepAlive();

        try {
            if (Notifications.hasNotificationPermission(this)) {
                stopForeground(true);
            }
        } catch (Exception e) {
            Log.e("stopForeground", e.toString());
        }

        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * An intent with the keep-alive action only pings and returns, without touching locale or
     * notification. Any other start, including a sticky restart with a null intent, re-applies the
     * saved locale and the foreground notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getAction() != null && "Tzofar.KEEP_ALIVE".equals(intent.getAction())) {
            sendKeepAlive();
            return START_STICKY;
        }

        SseUtils.applyLocale(this);
        startForegroundIfNeeded();

        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Without notification permission the service runs with no foreground notification; failures
     * are logged and ignored.
     */
    public final void startForegroundIfNeeded() {
        try {
            if (Notifications.hasNotificationPermission(this)) {
                Notifications.createSseChannel(this);
                showForegroundNotification();
            }
        } catch (Exception e) {
            Log.i("startForegroundIfNeeded", e.toString());
        }
    }

    /**
     * Takes a 10-second wake lock unless one is held, pings through the current client if there is
     * one, and always schedules the next keep-alive, so the chain continues even with no client or
     * a failed ping.
     */
    public final void sendKeepAlive() {

        try {

            if (!wakeLock.isHeld()) {
                System.out.println("Acquire WakeLock for 10 Seconds");
                wakeLock.acquire(10000);
            }

        } catch (Exception e) {
            Log.e("sendKeepAlive", e.toString());
        }


        try {
            WebSocketClient client = webSocketClient;
            if (client != null) {
                client.sendPing(null);
                Log.d("sendKeepAlive", "Send keep alive ping!");
            }
        } catch (Exception e) {
            Log.e("KeepAlive", e.toString());
        }

        scheduleNextKeepAlive();
    }

    /**
     * Does nothing below O. The notification opens Main with action "HIDE" in a cleared new task;
     * on S and later the PendingIntent flag is FLAG_MUTABLE in place of FLAG_CANCEL_CURRENT.
     * Notification id 400 goes to startForeground, with the remote-messaging service type on
     * UPSIDE_DOWN_CAKE and later.
     */
    public void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(SSEService.this, Main.class)
                    .setAction("HIDE")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intentFlags = PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(SSEService.this, 1, intent, intentFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(SSEService.this, "SSE_NOTIFICATION_CHANNEL");
            builder.setContentTitle(getString(R.string.SSENotificationContent));
            builder.setContentText(getString(R.string.hideNotificationButton));
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setSmallIcon(R.drawable.ic_websocket);
            builder.setContentIntent(pendingIntent);
            builder.setGroup("SSE");
            builder.setShowWhen(false);
            builder.setOngoing(true);
            builder.setAutoCancel(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(400, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(400, builder.build());
            }
        }
    }

    public final void scheduleNextKeepAlive() {
        try {
            final long minuteToMillis = 60000;
            // 5.0 × 60000 gives 300000 ms, five minutes.
            final long keepAlivePingMillis = (long) (5.0f * minuteToMillis);

            // Absolute wall-clock time for the RTC_WAKEUP alarm; the Timer path uses the relative
            // delay keepAlivePingMillis instead.
            final long timerLength = System.currentTimeMillis() + keepAlivePingMillis;

            // From S on, exact alarms need a separate permission. Without it the keep-alive falls
            // back to an in-process Timer, which replaces the pending one as the alarm below does.
            if (keepAliveTimer != null) keepAliveTimer.cancel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                keepAliveTimer = new Timer();
                keepAliveTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendKeepAlive();
                    }
                }, keepAlivePingMillis);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, SSEService.class);
                intent.setAction("Tzofar.KEEP_ALIVE");

                // Schedule and cancel build the same intent (same class, action and request code
                // KEEP_ALIVE_REQUEST_CODE), so a new alarm replaces the pending one and
                // cancelKeepAlive matches it.
                PendingIntent pendingIntent = PendingIntent.getService(this, KEEP_ALIVE_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
                // From M the exact, idle-allowed alarm is tried first; if that throws, an inexact
                // idle-allowed alarm for the same time is set. Before M a plain RTC_WAKEUP alarm
                // is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerLength, pendingIntent);
                    } catch (Exception e) {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerLength, pendingIntent);
                    }
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, timerLength, pendingIntent);
                }
            }

        } catch (Exception e) {
            Log.e("scheduleNextKeepAlive", e.toString());
        }
    }

    /**
     * Stops the fallback Timer and cancels the alarm by rebuilding the identical PendingIntent;
     * any failure, such as a null alarmManager, is ignored.
     */
    public final void cancelKeepAlive() {
        try {
            if (keepAliveTimer != null) keepAliveTimer.cancel();
            Intent intent = new Intent();
            intent.setClass(this, SSEService.class);
            intent.setAction("Tzofar.KEEP_ALIVE");

            PendingIntent pendingIntent = PendingIntent.getService(this, KEEP_ALIVE_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Closes the client if there is one and then stops the keep-alive chain; exceptions are
     * printed, and a failing close skips the cancel, which onDestroy repeats.
     */
    public void closeWebSocketConnection() {
        System.out.println("SERVICE: closeWSConnection function");

        try {
            WebSocketClient client = webSocketClient;
            if (client != null) {
                client.close(0, 0, "closeWSConnection");
            }

            cancelKeepAlive();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
