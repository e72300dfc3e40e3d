/*
 * Stand-in for Google Cloud Messaging of play-services-gcm, which is not served here and whose
 * service can't be reached: only the members StartActivity calls. It hands out a registration id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    /** A new registration id for this app on this device, for the given senders. */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("INVALID_SENDER");
        return "APA91-" + UUID.randomUUID();
    }
}
