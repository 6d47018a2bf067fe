package domain.notifications;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's pushes: the open main screen shows them at once, otherwise they go to the
 * status bar and the main screen shows them when opened from there.
 */
public class FcmService extends FirebaseMessagingService {

    public static final String ACTION_NOTIFICATION = "notificationAction";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FcmNotification notification = FcmNotification.fromData(remoteMessage.getData());
        Intent intent = notification.putInto(new Intent(ACTION_NOTIFICATION));
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            NotificationUI.showNotification(this, notification);
        }
    }

    public static boolean isFcmNotification(Intent intent) {
        return intent.hasExtra(FcmNotification.KEY_MESSAGE);
    }

    public static FcmNotification getNotificationFromIntent(Intent intent) {
        return FcmNotification.fromIntent(intent);
    }
}
