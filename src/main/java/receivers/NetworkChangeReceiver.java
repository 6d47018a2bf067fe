/*
 * Ignores the intent's contents and, on each broadcast, asks the ConnectivityManager for the
 * active network, then passes the answer to the listener. isConnected is static and goes through
 * the application instance, so it works only once GameWrapperApplication.onCreate has run.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ui.GameWrapperApplication;

/**
 * Tells its listener whether the device is online each time connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private final ConnectivityReceiverListener mListener;

    public NetworkChangeReceiver(ConnectivityReceiverListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onNetworkConnectionChanged(isConnected());
    }

    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) GameWrapperApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a network still connecting counts as online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
