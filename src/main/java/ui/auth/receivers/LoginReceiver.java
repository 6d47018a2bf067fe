/*
 * Relays login outcomes inside the app through local broadcasts. The static send methods each
 * broadcast one of four action strings, register subscribes a receiver to all four, and onReceive
 * maps each action to one call on the LoginCallback given at construction. A receiver must be
 * registered before a broadcast is sent for it to see that broadcast, and it is later unregistered
 * by passing the same instance.
 */
package ui.auth.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ui.webview.CustomWebViewClient;

public class LoginReceiver extends BroadcastReceiver {
    public static final String ACTION_SUCCESS_LOGIN =
            "com.paddypower.vegas.app.loginSuccess";
    public static final String ACTION_INVALID_PIN =
            "com.paddypower.vegas.app.invalidPin";
    public static final String ACTION_DELETE_PIN =
            "com.paddypower.vegas.app.deletePin";
    public static final String ACTION_EXPIRED_PIN =
            "com.paddypower.vegas.app.expiredPin";

    /**
     * Target for every matching broadcast; it must be non-null whenever one of the four actions
     * arrives.
     */
    private CustomWebViewClient.LoginCallback mLoginCallback;

    public LoginReceiver(CustomWebViewClient.LoginCallback loginCallback) {
        mLoginCallback = loginCallback;
    }


    /**
     * The intent carries only its action, with no extras, so a receiver learns just which outcome
     * happened.
     */
    public static void sendSuccess(Context context) {
        Intent intent = new Intent(ACTION_SUCCESS_LOGIN);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendInvalidPin(Context context) {
        Intent intent = new Intent(ACTION_INVALID_PIN);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDeletePin(Context context) {
        Intent intent = new Intent(ACTION_DELETE_PIN);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendExpiredPin(Context context) {
        Intent intent = new Intent(ACTION_EXPIRED_PIN);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch compares against one constant, so exactly one callback method runs per
        // intent; any other action matches no branch and is ignored.
        if (intent.getAction().equals(ACTION_SUCCESS_LOGIN)) {
            mLoginCallback.finishAuthActivity();
        } else if (intent.getAction().equals(ACTION_INVALID_PIN)) {
            mLoginCallback.invalidPin();
        } else if (intent.getAction().equals(ACTION_DELETE_PIN)) {
            mLoginCallback.deletePin();
        } else if (intent.getAction().equals(ACTION_EXPIRED_PIN)) {
            mLoginCallback.expiredPin();
        }
    }

    /**
     * Accepts any BroadcastReceiver; the filter lists all four actions so a single receiver gets
     * every outcome.
     */
    public static void register(Activity activity, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LoginReceiver.ACTION_SUCCESS_LOGIN);
        filter.addAction(LoginReceiver.ACTION_INVALID_PIN);
        filter.addAction(LoginReceiver.ACTION_DELETE_PIN);
        filter.addAction(LoginReceiver.ACTION_EXPIRED_PIN);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    /**
     * Removes the receiver from every action it was registered for.
     */
    public static void unregister(Activity activity, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }
}
