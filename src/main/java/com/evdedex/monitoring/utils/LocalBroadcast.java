/*
 * Sends an intent carrying the given action, and optionally a bundle's extras, through
 * LocalBroadcastManager. Only receivers registered with that manager in the same app process
 * receive it.
 */
package com.evdedex.monitoring.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcast {

    public static void sendBroadcast(Context context, String actionName) {
        Intent intent = new Intent(actionName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBroadcast(Context context, String actionName, Bundle bundle) {
        Intent intent = new Intent(actionName);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
