// Stand-in for Firebase Cloud Messaging's service (not served for the support library era): the
// service the platform hands each push to; subclasses get the push in onMessageReceived, and a
// newly made push token in onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
