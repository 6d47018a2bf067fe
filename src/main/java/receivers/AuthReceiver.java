/*
 * Routes three local broadcast actions to an AuthCallback, so the login screens and the main
 * screen never hold references to each other. The static send methods each build an intent and
 * hand it to LocalBroadcastManager, and onReceive matches the action string to pick the callback
 * method. register must run before a broadcast can be caught, and unregister needs that same
 * receiver instance.
 */
package receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Carries the login screens' requests to the main screen, which owns the web view: post the PIN
 * login, fall back to the web login, offer the quick login setup.
 */
public class AuthReceiver extends BroadcastReceiver {

    public static final String ACTION_POST_DATA = "authPostData";
    public static final String ACTION_LOAD_BYPASS_URL = "authLoadBypassUrl";
    public static final String ACTION_SHOW_SETUP = "authShowSetup";
    /**
     * Extra keys shared by sendPostData and onReceive; changing one side alone makes the PIN
     * arrive as null.
     */
    private static final String EXTRA_PIN = "first";
    private static final String EXTRA_PIN_TOKEN = "second";

    private final AuthCallback mCallback;

    public AuthReceiver(AuthCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_POST_DATA.equals(intent.getAction())) {
            // getStringExtra yields null for an absent extra, so a post-data broadcast built
            // elsewhere without these keys passes nulls on.
            mCallback.postData(intent.getStringExtra(EXTRA_PIN), intent.getStringExtra(EXTRA_PIN_TOKEN));
        } else if (ACTION_LOAD_BYPASS_URL.equals(intent.getAction())) {
            mCallback.loadBypassUrl();
        } else if (ACTION_SHOW_SETUP.equals(intent.getAction())) {
            mCallback.showSetup();
        }
    }

    public static void register(Activity activity, AuthReceiver receiver) {
        // One filter covers all three actions; an action left out here is never delivered to the
        // receiver.
        IntentFilter filter = new IntentFilter(ACTION_POST_DATA);
        filter.addAction(ACTION_LOAD_BYPASS_URL);
        filter.addAction(ACTION_SHOW_SETUP);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    public static void unregister(Activity activity, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Safe from any thread: the main screen shows the setup when the broadcast arrives.
     */
    public static void tryShowSetup(Context context) {
        // With no receiver registered, the broadcast is dropped and nothing is shown.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SHOW_SETUP));
    }

    public static void sendPostData(Context context, String pin, String pinToken) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_POST_DATA)
                .putExtra(EXTRA_PIN, pin).putExtra(EXTRA_PIN_TOKEN, pinToken));
    }

    public static void sendLoadBypassUrl(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOAD_BYPASS_URL));
    }

    public interface AuthCallback {
        void postData(String pin, String pinToken);

        void loadBypassUrl();

        void showSetup();
    }
}
