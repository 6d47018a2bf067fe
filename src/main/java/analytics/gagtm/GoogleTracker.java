/*
 * Loads and periodically refreshes the Google Tag Manager container, and pushes data-layer events
 * for app launches and login-method setup. initializeGtmContainerHolder starts a background
 * advertising-ID lookup and loads the container. It stores the result in ContainerHolderSingleton
 * and schedules an hourly refresh. The static track methods build a map with DataLayer.mapOf and
 * push it. Login events share the category, action, label, cd3 and cd56 keys, while the launch
 * event carries device ID, country, jurisdiction and language. ADVERTISING_ID is shared between
 * the lookup thread and trackAppLaunchEvent, so a launch tracked before the lookup finishes sends
 * an empty ID.
 */
package analytics.gagtm;

import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.valtero.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import domain.jurisdiction.JurisdictionIdentifier;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ui.auth.domain.LoginMethods;

import util.DigestUtils;
import util.LocalizationHelper;

public class GoogleTracker {

    /**
     * Stays empty until the background lookup in requestGoogleAdvertisingId finishes; volatile, as
     * that thread writes it and the main thread reads it.
     */
    private static volatile String ADVERTISING_ID = "";
    private static final String DATA_LAYER_DEVICE_ID = "deviceId";
    private static final String DATA_LAYER_MD5_HASHED_IDFA = "md5HashedIDFA";
    private static final String DATA_LAYER_COUNTRY = "country";
    private static final String DATA_LAYER_JURISDICTION = "jurisdiction";
    private static final String DATA_LAYER_LANGUAGE = "language";
    /**
     * In every login event, cd56 carries the screen orientation and cd3 the login type joined with
     * the jurisdiction.
     */
    private static final String DATA_LAYER_CD56 = "cd56";
    private static final String DATA_LAYER_CD3 = "cd3";
    private static final String DATA_LAYER_LABEL = "label";
    private static final String DATA_LAYER_ACTION = "action";
    private static final String DATA_LAYER_CATEGORY = "category";
    /**
     * If the container has not loaded within this many milliseconds, the result callback still
     * runs, but with a holder whose status is not successful.
     */
    private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2000;


    public GoogleTracker() {
    }

    public void initializeGtmContainerHolder(final Context context){
        // The lookup runs on another thread and is not awaited, so the container load below starts
        // at once.
        requestGoogleAdvertisingId(context);
        // The raw resource is the default container bundled with the app. It is used until a saved
        // or network version is available.
        final PendingResult<ContainerHolder> pending = TagManager.getInstance(context).loadContainerPreferNonDefault(context.getString(R.string.gtm_container_id), R.raw.gtm_default_container);
        pending.setResultCallback(new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(@NonNull ContainerHolder containerHolder) {
                // The holder is stored before its status is checked, so it is kept even after a
                // failed or timed-out load.
                ContainerHolderSingleton.setContainerHolder(containerHolder);
                containerHolder.getContainer();

                // On failure or timeout, no container-available listener is attached.
                if(!containerHolder.getStatus().isSuccess()){
                    return;
                }
                ContainerHolderSingleton.initializeLoadedContainer();
            }
        }, TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS, TimeUnit.MILLISECONDS);

        // refresh the container every hour
        final Handler handler = new Handler();
        // The runnable posts itself again each time it runs, so refreshes repeat every 3600000 ms
        // (one hour) for as long as the looper lives. new Handler() binds to the calling thread's
        // looper, so this method must be called on a thread that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContainerHolderSingleton.getContainerHolder().refresh();
                handler.postDelayed(this, 3600000);
            }
        }, 3600000);

    }

    /**
     * Example: with only pin and touch visible and settings true, the label becomes "login faster
     * - pin and touch - settings". With settings false it ends in " - post login". cd3 becomes
     * "login_" followed by the jurisdiction and "_mobile". A null settings value throws
     * NullPointerException when it is unboxed.
     */
    public static void trackAlternativeLoginOptionsDisplayedEvent(Boolean settings, LoginMethods loginMethods, Context context){
        Map<String, Object> messageMap =  DataLayer.mapOf(DATA_LAYER_CATEGORY, "login",
                                                                DATA_LAYER_ACTION, "opened",
                                                                DATA_LAYER_LABEL, "login faster - " + loginMethodsToString(loginMethods) + (settings ? " - settings" : " - post login"),
                                                                DATA_LAYER_CD3, "login_" + getJurisdiction(),
                                                                DATA_LAYER_CD56, getOrientation(context));
        getDataLayer(context).pushEvent("ga_event", messageMap);
    }

    /**
     * The label is "first set up" on the first setup and otherwise the literal text "null". cd3
     * reads "login_pattern_" followed by the jurisdiction and "_mobile".
     */
    public static void trackPatternLoginSetEvent(Boolean isFirstTime, Context context){
        Map<String, Object> messageMap =  DataLayer.mapOf(DATA_LAYER_CATEGORY, "login",
                                                                DATA_LAYER_ACTION, "completed pattern set up",
                                                                DATA_LAYER_LABEL, (isFirstTime ? "first set up" : "null"),
                                                                DATA_LAYER_CD3, "login_pattern_" + getJurisdiction(),
                                                                DATA_LAYER_CD56, getOrientation(context));
        getDataLayer(context).pushEvent("ga_event", messageMap);
    }

    /**
     * Same shape as the pattern event, with action "completed touch set up" and a "login_touch_"
     * prefix on cd3.
     */
    public static void trackFingerprintLoginSetEvent(Boolean isFirstTime, Context context){
        Map<String, Object> messageMap =  DataLayer.mapOf(DATA_LAYER_CATEGORY, "login",
                                                                DATA_LAYER_ACTION, "completed touch set up",
                                                                DATA_LAYER_LABEL, (isFirstTime ? "first set up" : "null"),
                                                                DATA_LAYER_CD3, "login_touch_" + getJurisdiction(),
                                                                DATA_LAYER_CD56, getOrientation(context));
        getDataLayer(context).pushEvent("ga_event", messageMap);
    }

    /**
     * Same shape again, with action "completed pin set up" and a "login_pin_" prefix on cd3.
     */
    public static void trackPinLoginSetEvent(Boolean isFirstTime, Context context){
        Map<String, Object> messageMap =  DataLayer.mapOf(DATA_LAYER_CATEGORY, "login",
                                                                DATA_LAYER_ACTION, "completed pin set up",
                                                                DATA_LAYER_LABEL, (isFirstTime ? "first set up" : "null"),
                                                                DATA_LAYER_CD3, "login_pin_" + getJurisdiction(),
                                                                DATA_LAYER_CD56, getOrientation(context));
        getDataLayer(context).pushEvent("ga_event", messageMap);
    }

    /**
     * isFirstTime selects the event name. The raw advertising ID and its MD5 hex digest are both
     * sent, so if the lookup has not finished, both are computed from the empty string.
     */
    public static void trackAppLaunchEvent(Boolean isFirstTime, Context context){
        String eventName = isFirstTime ? "appInstallFirstLaunch" : "appLaunch";
        Map<String, Object> messageMap =  DataLayer.mapOf(DATA_LAYER_DEVICE_ID, ADVERTISING_ID,
                                                                DATA_LAYER_MD5_HASHED_IDFA, DigestUtils.md5Hex(ADVERTISING_ID),
                                                                DATA_LAYER_COUNTRY, JurisdictionIdentifier.getInstance().getGeofencingCountryCode(),
                                                                DATA_LAYER_JURISDICTION, JurisdictionIdentifier.jurisdiction(),
                                                                DATA_LAYER_LANGUAGE,getLanguage(context));
        getDataLayer(context).pushEvent(eventName, messageMap);
    }

    /**
     * Appends "_mobile", so every cd3 value ends in "_mobile".
     */
    private static String getJurisdiction() {
        return JurisdictionIdentifier.jurisdiction() + "_mobile";
    }

    /**
     * Any orientation value other than portrait, including undefined, is reported as "landscape".
     */
    private static String getOrientation(Context context) {
        if(context.getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT)
            return "portrait";
        else {
            return "landscape";
        }
    }

    private static DataLayer getDataLayer(Context context) {
       return TagManager.getInstance(context).getDataLayer();
    }

    /**
     * Returns the language saved under the "Locale.Helper.Selected.Language" preference key. When
     * nothing is saved there, it falls back to LocalizationHelper.defaultLanguage.
     */
    private static String getLanguage(Context context) {
        String currentLanguage = LocalizationHelper.defaultLanguage;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        currentLanguage = sharedPreferences.getString("Locale.Helper.Selected.Language", currentLanguage);
        return currentLanguage;
    }

    /**
     * Checks every combination of pin, touch and pattern; when none is visible it returns
     * "normal login only".
     */
    private static String loginMethodsToString(LoginMethods loginMethods) {
        // Each branch tests all three flags, so the branches are mutually exclusive and their
        // order does not change the result. For example, pin false, touch true and pattern true
        // reaches only "touch and pattern".
        if(loginMethods.isPinVisible() && !loginMethods.isFingerprintVisible() && !loginMethods.isPatternVisible()){
            return "pin only";
        }else if(!loginMethods.isPinVisible() && loginMethods.isFingerprintVisible() && !loginMethods.isPatternVisible()){
            return "touch only";
        }else if(!loginMethods.isPinVisible() && !loginMethods.isFingerprintVisible() && loginMethods.isPatternVisible()){
            return "pattern only";
        }else if(loginMethods.isPinVisible() && loginMethods.isFingerprintVisible() && !loginMethods.isPatternVisible()) {
            return "pin and touch";
        }else if(loginMethods.isPinVisible() && !loginMethods.isFingerprintVisible() && loginMethods.isPatternVisible()) {
            return "pin and pattern";
        }else if(loginMethods.isPinVisible() && loginMethods.isFingerprintVisible() && loginMethods.isPatternVisible()){
            return "pin and touch and pattern";
        }else if(!loginMethods.isPinVisible() && loginMethods.isFingerprintVisible() && loginMethods.isPatternVisible()){
            return "touch and pattern";
        }else{
            return "normal login only";
        }
    }

    /**
     * getAdvertisingIdInfo blocks and throws if called on the main thread, so it runs on
     * AsyncTask's shared executor. Any exception, such as Play services being unavailable, is
     * printed and leaves ADVERTISING_ID at its previous value.
     */
    private static void requestGoogleAdvertisingId(final Context context){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ADVERTISING_ID = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
