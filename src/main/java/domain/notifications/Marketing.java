package domain.notifications;

import android.content.Context;

import com.torvaria.android.v1.Torvaria;
import com.torvaria.android.v1.TorvariaAsyncRunner;
import com.torvaria.android.v1.TorvariaException;
import com.valtero.BuildConfig;
import com.valtero.R;

import java.io.IOException;

import util.Log;

/**
 * The marketing SDK as the push flow uses it: hosts from the build, the integration key from the
 * app's strings (each kept when already set), requests in the background and their outcome logged.
 */
final class Marketing {

    private static final String TAG = "Marketing";

    /**
     * One listener serves all calls. The state is the operation name passed with each call, so
     * logs read like "notifyReceive done". Outcomes are only logged.
     */
    static final TorvariaAsyncRunner.RequestListener LISTENER = new TorvariaAsyncRunner.RequestListener() {
        @Override
        public void onComplete(String response, Object state) {
            Log.d(TAG, state + " done");
        }

        @Override
        public void onTorvariaException(TorvariaException e, Object state) {
            Log.e(TAG, state + " failed: " + e.getMessage());
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, state + " failed: " + e);
        }
    };

    private Marketing() {
    }

    static TorvariaAsyncRunner runner(Context context) {
        // The shared instance keeps whatever settings were given first. Each setting is written
        // only while it is unset.
        Torvaria torvaria = Torvaria.getInstance();
        if (torvaria.getMarketingHost() == null) {
            torvaria.setMarketingHost(BuildConfig.MARKETING_HOST);
        }
        if (torvaria.getTrackingHost() == null) {
            torvaria.setTrackingHost(BuildConfig.TRACKING_HOST);
        }
        if (torvaria.getIntegrationKey() == null) {
            torvaria.setIntegrationKey(context.getString(R.string.marketing_integration_key));
        }
        // Each call makes a new runner, but all runners use the same Torvaria instance.
        return new TorvariaAsyncRunner(torvaria);
    }
}
