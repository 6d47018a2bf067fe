package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import domain.notifications.FcmNotification;
import domain.notifications.FcmService;

/**
 * Receives the pushes that arrive while the app is open and hands each to the screen, as a
 * promotion or as a message.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private final NotificationsCallback mCallback;

    public NotificationReceiver(NotificationsCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts matching the same filter are dropped.
        if (!FcmService.isFcmNotification(intent)) {
            return;
        }
        FcmNotification notification = FcmService.getNotificationFromIntent(intent);
        // Anything that is not a marketing promotion is shown as a message.
        if (notification.isMarketingPromotion()) {
            mCallback.showPromotion(notification);
        } else {
            mCallback.showMessage(notification);
        }
    }

    public interface NotificationsCallback {
        void showPromotion(FcmNotification notification);

        void showMessage(FcmNotification notification);
    }
}
