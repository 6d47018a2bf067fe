package domain.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.evdedex.messaging.sdk.api.EvdeDex;
import com.google.firebase.iid.FirebaseInstanceId;

import ui.GameWrapperApplication;
import ui.live_person.EvdeDexHandler;
import util.PreferenceUtils;

/**
 * Fetches this device's push token and registers it at the marketing server, with the account id
 * as user key once the user has logged in, and with the chat's push service for the app's brand.
 */
public class FirebaseRegistrationIntentService extends IntentService {

    public FirebaseRegistrationIntentService() {
        super("FirebaseRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The token can be null when none is available yet. Then nothing is registered.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            PreferenceUtils preferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
            long accountId = preferenceUtils.getAccountId();
            // An account id of 0 means no user has logged in, so the device is registered without
            // a user key.
            Marketing.runner(this).registerDevice(token, accountId == 0L ? null : String.valueOf(accountId), null,
                    getApplicationContext(), Marketing.LISTENER, "registerDevice");
            // The chat registration uses the chat handler's account id and this app's package
            // name, not the user's id.
            EvdeDex.registerPushNotifications(EvdeDexHandler.INSTANCE.getAccountID(), getPackageName(), token);
        }
    }
}
