package com.evdedex.messaging.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.Infra;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.MonitoringInitParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.infra.ui.BuildConfig;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.MessagingInitData;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;
import com.evdedex.monitoring.MonitoringFactory;
import com.evdedex.sdk.MonitoringInternalInitParams;

/**
 * The chat SDK's public front: start, conversation screen, push registration, callback and logout.
 */
public class EvdeDex {

    private static final String TAG = EvdeDex.class.getSimpleName();

    /**
     * This field is set by initialize only after monitoring has started, and showConversation and
     * reconnect read its brand id, so both need a successful initialize first.
     */
    private static MessagingInitData sInitData;

    /**
     * Starts the infra (context, SDK version, interceptors), the stored values, the database and,
     * when monitoring params are given, monitoring; then tells the properties' callback.
     */
    public static void initialize(Context context, InitEvdeDexProperties initProperties) {
        InitEvdeDexCallBack callBack = initProperties.getInitCallBack();
        // Only the application context goes on to the infra, the preferences and monitoring.
        Context appContext = context.getApplicationContext();
        LPMobileLog.d(TAG, "initialize: brand " + initProperties.getBrandId());

        // Infra is set up first, and logOut later checks Infra's application context to decide
        // whether the database can be cleared.
        Infra.instance.init(appContext, new InfraInitData(BuildConfig.VERSION_NAME, initProperties.getInterceptors()));
        PreferenceManager.getInstance().init(appContext);
        // This call is made only so that the database manager gets created.
        DatabaseManager.getInstance();

        MonitoringInitParams monitoringInitParams = initProperties.getMonitoringInitParams();
        // Monitoring is optional and is skipped when no params are given, but if it fails to
        // start, the callback gets onInitFailed and the messaging controller is never initialized.
        if (monitoringInitParams != null && !MonitoringFactory.INSTANCE.initMonitoring(new MonitoringInternalInitParams(
                appContext, initProperties.getBrandId(), monitoringInitParams.getAppInstallId()))) {
            callBack.onInitFailed(new Exception("Monitoring could not start for brand " + initProperties.getBrandId()));
            return;
        }
        sInitData = new MessagingInitData(initProperties.getBrandId(), initProperties.getAppId());
        // The same callBack from the properties receives the controller's result.
        MessagingFactory.getInstance().getController().init(appContext, sInitData, callBack);
    }

    /**
     * Connects the brand's chat with the token and opens the conversation screen.
     */
    public static void showConversation(Activity activity, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams) {
        String brandId = sInitData.getBrandId();
        MessagingFactory.getInstance().getController().connect(brandId, authenticationParams, conversationViewParams);
        // The connection is started before the screen opens, and the screen receives the brand id
        // and the read-only flag.
        activity.startActivity(ConversationActivity.createIntent(activity, brandId, conversationViewParams.isReadOnlyMode()));
    }

    /**
     * Connects again with a new token (after the old one expired); no screen is opened.
     */
    public static void reconnect(LPAuthenticationParams authenticationParams) {
        MessagingFactory.getInstance().getController().reconnect(sInitData.getBrandId(), authenticationParams);
    }

    /**
     * Registers the device's push token for the brand's consumer and the app with the chat's push
     * service, once the brand's session has started.
     */
    public static void registerPushNotifications(String brandId, String appId, String deviceToken) {
        // The controller takes the device token before the app id, the reverse of this method's
        // order, and the last two arguments are passed as null.
        MessagingFactory.getInstance().getController().registerPusher(brandId, deviceToken, appId, null, null);
    }

    public static void setCallback(EvdeDexCallback callback) {
        MessagingFactory.getInstance().getController().setCallback(callback);
    }

    /**
     * Clears monitoring's cache and stored values, the database and the callback, then tells
     * logoutCallback.
     */
    public static void logOut(Context context, String brandId, String appId, LogoutEvdeDexCallback logoutCallback) {
        LPMobileLog.d(TAG, "logOut: brand " + brandId);
        MonitoringFactory.INSTANCE.logout(context);
        // The controller's logout runs only if the controller was initialized, and whatever it
        // reports, logoutCallback is told onLogoutSucceed at the end.
        if (MessagingFactory.getInstance().getController().isInitialized()) {
            MessagingFactory.getInstance().getController().logout(context, new MessagingInitData(brandId, appId), new LogoutEvdeDexCallBack() {
                @Override
                public void onLogoutSucceed() {
                }

                @Override
                public void onLogoutFailed(Exception e) {
                }
            });
        }
        // The database is cleared only when Infra has an application context, which is the case
        // once initialize has run in this process.
        if (Infra.instance.getApplicationContext() != null) {
            DatabaseManager.getInstance().clear();
        }
        logoutCallback.onLogoutSucceed();
    }
}
