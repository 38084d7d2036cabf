// Stand-in for Firebase Cloud Messaging's client: the servers can't be reached here, so the
// registration token is made at random, once per run.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Task<String> token = new Task<>();

    private FirebaseMessaging() { token.setResult(UUID.randomUUID().toString().replace("-", "")); }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() { return token; }
}
