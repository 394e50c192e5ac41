// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the topics this install subscribes to,
// kept in SharedPreferences. There is no app class to ask for a Context (a stand-in must not
// depend on the app), so the application is taken from android.app.ActivityThread's
// currentApplication(), by reflection; that works on Android and under Robolectric.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging";
    private static final String TOPICS = "topics";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet(TOPICS, new HashSet<String>()));
        topics.add(topic);
        prefs().edit().putStringSet(TOPICS, topics).apply();
    }

    /** Looked up on each use, so it is always the running application's. */
    private static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application to keep the topics in", e);
        }
    }
}
