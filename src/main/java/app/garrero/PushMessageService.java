/*
 * Runs for each incoming push and builds the notification text through a fallback chain: the
 * notification body, then the data's "message", then the data's "name", then the empty string.
 * Because of this chain, showNotification never receives a null text.
 */
package app.garrero;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Receives push messages and shows each as a notification: the message's data, and its
 * notification body, or the data's "message" when it carries no notification (else its "name").
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSONObject data = new JSONObject(remoteMessage.getData());
        // If a notification part is present but its body is null, the fallback below still
        // applies.
        String message = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message");
        // Data-only pushes of most sections carry no "message": show the item's name rather than null.
        if (message == null) {
            message = remoteMessage.getData().containsKey("name") ? remoteMessage.getData().get("name") : "";
        }
        AppController.getInstance().showNotification(data, message);
    }
}
