/*
 * Stand-in for Google Cloud Messaging, a Google service that can't be reached here: register
 * hands out a new registration id of its own making.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Never throws, unlike GCM registration.
     */
    public String register(String... senderIds) throws IOException {
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
