package domain.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import ui.GameWrapperApplication;
import util.PreferenceUtils;

/**
 * Fetches this device's push token, keeps it for linking to the account and registers it at the
 * marketing server, with the account id as user key once the user has logged in.
 */
public class FirebaseRegistrationIntentService extends IntentService {

    static final String PREF_PUSH_TOKEN = "pushToken";

    public FirebaseRegistrationIntentService() {
        super("FirebaseRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            PreferenceUtils preferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils();
            preferenceUtils.storeString(PREF_PUSH_TOKEN, token);
            long accountId = preferenceUtils.getAccountId();
            Marketing.runner(this).registerDevice(token, accountId == 0L ? null : String.valueOf(accountId), null,
                    getApplicationContext(), Marketing.LISTENER, "registerDevice");
        }
    }
}
