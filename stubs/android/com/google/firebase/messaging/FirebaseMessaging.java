// Stand-in for Firebase messaging (no Firebase here): subscribed topics are only recorded.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        // Accepts any topic, null included; Firebase rejects malformed topic names.
        topics.add(topic);
    }
}
