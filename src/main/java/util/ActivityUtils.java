package util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helpers for the main screen: putting views in and out of the layout, connectivity changes and
 * deep links into the test environments.
 */
public class ActivityUtils {

    /**
     * Adds the view on top of the parent's children; a view that already has a parent stays where
     * it is.
     */
    public static void attachView(ViewGroup parent, View view) {
        // addView throws for a view that already has a parent, so a view attached elsewhere is
        // left where it is.
        if (view.getParent() == null) {
            parent.addView(view);
        }
    }

    public static void detachView(View view) {
        // A view without a parent fails the instanceof test, so detaching it twice does nothing.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static boolean isViewAttached(View view, ViewGroup parent) {
        // True only for this exact parent. A view attached to any other group gives false.
        return view.getParent() == parent;
    }

    /**
     * Registers the receiver for connectivity changes; the activity unregisters it in onStop.
     */
    public static void startConnectivityIntentFilter(Activity activity, BroadcastReceiver receiver) {
        // Each call registers the receiver again, so calls must be matched one to one with
        // unregisterReceiver.
        activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A deep link to an nxt or gmmaster host switches the app to that environment.
     */
    public static void debugDeeplink(Intent intent, PreferenceUtils preferenceUtils) {
        if (Utils.isDeeplinkDevEnv(intent)) {
            // Any host containing "gmmaster" picks GMMASTER. Every other dev deep link picks NXT.
            if (intent.getData().getHost().contains("gmmaster")) {
                preferenceUtils.setEnvironment(PreferenceUtils.Environment.GMMASTER, "gmmaster");
            } else {
                preferenceUtils.setEnvironment(PreferenceUtils.Environment.NXT, "nxt");
            }
        }
    }
}
