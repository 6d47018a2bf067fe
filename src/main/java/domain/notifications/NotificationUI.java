package domain.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evdedex.infra.model.PushMessage;
import com.valtero.R;

import ui.main.MainActivity;

/**
 * The app's push notification in the status bar (and the chat's, apart); tapping it opens the main
 * screen with the push, or with the chat.
 */
public class NotificationUI {

    /**
     * App pushes share one id, so a new push replaces the one shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    // The chat's notification; EvdeDexHandler clears it by this id when the chat opens.
    private static final int CHAT_NOTIFICATION_ID = 143434567;
    /**
     * Marks the tap intent as the chat's, so MainActivity opens the chat.
     */
    private static final String EXTRA_CHAT = "live_person_push_notification";
    private static final String CHANNEL_ID = "push";

    static void showNotification(Context context, FcmNotification notification) {
        Intent intent = notification.putInto(new Intent(context, MainActivity.class).setAction(FcmService.ACTION_NOTIFICATION));
        show(context, NOTIFICATION_ID, notification.getTitle(), notification.getMessage(), intent);
    }

    /**
     * The chat's push: the sender's name as the title, the text as the text.
     */
    static void showChatNotification(Context context, PushMessage pushMessage) {
        Intent intent = new Intent(context, MainActivity.class).putExtra(EXTRA_CHAT, true);
        show(context, CHAT_NOTIFICATION_ID, pushMessage.getName(), pushMessage.getMessage(), intent);
    }

    private static void show(Context context, int id, String title, String text, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating the same channel id again keeps its
            // existing settings.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed to start an activity from outside one. CLEAR_TOP reuses a running
        // MainActivity instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both kinds use request code 0. The chat intent has no action, so its PendingIntent stays
        // apart from the app push's. FLAG_UPDATE_CURRENT gives a repeated app push the latest
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    /**
     * Cancels only the app push notification. The chat notification has its own id.
     */
    public static void hideNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
