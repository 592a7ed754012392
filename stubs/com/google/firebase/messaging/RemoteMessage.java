/*
 * Stand-in for Firebase Cloud Messaging's message (its servers and the device's push service can't
 * be had here): the data fields of a pushed message; a data-only message has no notification.
 */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    /** A notification payload; the messages here carry data only. */
    public static final class Notification {
        private Notification() {}
    }
}
