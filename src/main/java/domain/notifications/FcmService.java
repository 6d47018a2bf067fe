package domain.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.infra.messaging_ui.uicomponents.PushMessageParser;
import com.evdedex.infra.model.PushMessage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's pushes: the open main screen shows them at once, otherwise they go to the
 * status bar and the main screen shows them when opened from there. Chat pushes, read by the chat
 * SDK's parser, always go to the status bar, and open the chat. A push of the marketing server is
 * reported to it as received, and as opened when the main screen is opened from it. A new push
 * token is registered.
 */
public class FcmService extends FirebaseMessagingService {

    /**
     * This one action serves both the local broadcast and the status-bar tap intent, so the main
     * screen handles both the same way.
     */
    public static final String ACTION_NOTIFICATION = "notificationAction";
    // A chat push carries the chat SDK's payload.
    private static final String KEY_CHAT_PAYLOAD = "payload";

    @Override
    public void onNewToken(String token) {
        // The registration service fetches the current token itself, then registers it with both
        // the marketing server and the chat.
        startService(new Intent(this, FirebaseRegistrationIntentService.class));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FcmNotification notification = FcmNotification.fromData(remoteMessage.getData());
        // Receipt is reported for every push with a delivery id, chat ones included, before
        // anything is shown.
        if (notification.getDeliveryId() != null) {
            Marketing.runner(this).notifyReceive(notification.getDeliveryId(), notification.getUserKey(), Marketing.LISTENER, "notifyReceive");
        }
        // Chat pushes are never broadcast to the open screen. If the parser returns null, the push
        // is dropped without a notification.
        if (remoteMessage.getData().containsKey(KEY_CHAT_PAYLOAD)) {
            PushMessage pushMessage = PushMessageParser.parse(remoteMessage.getFrom(), remoteMessage.getData());
            if (pushMessage != null) {
                NotificationUI.showChatNotification(this, pushMessage);
            }
            return;
        }
        Intent intent = notification.putInto(new Intent(ACTION_NOTIFICATION));
        // sendBroadcast returns false when no receiver is registered for the action. Only then
        // does the push go to the status bar.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            NotificationUI.showNotification(this, notification);
        }
    }

    public static boolean isFcmNotification(Intent intent) {
        // The "message" extra marks an intent built by putInto. A push sent without message text
        // is not recognised here.
        return intent.hasExtra(FcmNotification.KEY_MESSAGE);
    }

    public static FcmNotification getNotificationFromIntent(Intent intent) {
        return FcmNotification.fromIntent(intent);
    }

    /**
     * Reports a marketing push the screen was opened from as opened; other intents are left alone.
     */
    public static void notifyOpening(Context context, Intent intent) {
        FcmNotification notification = getNotificationFromIntent(intent);
        // Intents without the push extras read as all null and are skipped.
        if (notification.getDeliveryId() != null) {
            Marketing.runner(context).notifyOpening(notification.getDeliveryId(), notification.getUserKey(), Marketing.LISTENER, "notifyOpening");
        }
    }
}
