/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services, which no
 * registry serves here. There is no push: register hands back a registration id made on the device,
 * so the app's own call that hands the id to its server still runs.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /** Returns a new random registration id; the sender ids are not contacted. */
    public String register(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID().toString();
    }
}
