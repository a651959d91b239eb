/*
 * Stand-in for Firebase's FirebaseMessagingService (firebase-messaging): the Service base class
 * an app extends to receive push messages. The push host (or a test playing it) hands each
 * message to onMessageReceived as a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message the push host delivers; the base class does nothing with it. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
