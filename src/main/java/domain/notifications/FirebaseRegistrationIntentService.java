package domain.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import ui.GameWrapperApplication;

/**
 * Fetches this device's push token and keeps it for linking to the account.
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
            GameWrapperApplication.getApplicationComponent().providePreferenceUtils().storeString(PREF_PUSH_TOKEN, token);
        }
    }
}
