/*
 * Sends an intent with the given action, and optionally extras, through LocalBroadcastManager, so
 * only receivers registered in this app process get it.
 */
package com.evdedex.infra.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.infra.Infra;

public class LocalBroadcast {

    // send broadcast
    public static void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(Infra.instance.getApplicationContext()).sendBroadcast(intent);
    }

    // send broadcast
    public static void sendBroadcast(String action, Bundle extras) {

        Intent intent = new Intent(action);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(Infra.instance.getApplicationContext()).sendBroadcast(intent);
    }

}
