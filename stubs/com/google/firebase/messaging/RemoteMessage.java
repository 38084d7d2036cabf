// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data of one push message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v != null) data.put(k, v.toString());
        }
    }

    public Map<String, String> getData() { return data; }
}
