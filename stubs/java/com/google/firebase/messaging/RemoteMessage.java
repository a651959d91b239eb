/*
 * Stand-in for Firebase's RemoteMessage (firebase-messaging): one push message, its data map and,
 * when it carries one, its notification with the body text. The push host (or a test playing it)
 * builds it with the public constructor.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A message with the given data and notification body; a null body means no notification. */
    public RemoteMessage(Map<String, String> data, String body) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<String, String>(data);
        this.notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** The notification part, or null when the message carries only data. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Holds only the body, whereas the real Notification also carries the title, icon, tag, colour
     * and other fields.
     */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
