package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. With no Firebase servers here, the
 * registration token is made on the device: random, as long as a real one, and kept in the app's
 * SharedPreferences so it stays the same. Topic subscriptions are kept there too.
 */
public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The state lives in the preferences, so each call may hand out a fresh object. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = newToken();
                prefs.edit().putString(KEY_TOKEN, token).apply();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
            topics.add(topic);
            prefs.edit().putStringSet(KEY_TOPICS, topics).apply();
            return Tasks.forResult(null);
        }
    }

    /** The subscribed topics (for tests). */
    public Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new HashSet<>(prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet())));
    }

    /** An instance id and a random body, URL-safe Base64, 163 characters in all. */
    private static String newToken() {
        return randomText(16) + ":" + randomText(105);
    }

    private static String randomText(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
