/*
 * Drives a chat session through the EvdeDex SDK from a web-hosted screen. A call to
 * openMessengerSelected or setup stores the Activity and initializes the SDK once. It then fetches
 * an OAuth token from the backend using the session cookie, asks monitoring for an engagement, and
 * opens or reconnects the conversation. Failure paths report back to the web layer by local
 * broadcast rather than by throwing. Shared state lives in this singleton: the current Activity,
 * the init flag, and a receiver and callback that are each created only once.
 */
package ui.live_person

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.evdedex.api.EvdeDexCallbackImpl
import com.evdedex.api.EvdeDexIntents
import com.evdedex.infra.CampaignInfo
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.InitEvdeDexProperties
import com.evdedex.infra.LPAuthenticationParams
import com.evdedex.infra.MonitoringInitParams
import com.evdedex.infra.callbacks.InitEvdeDexCallBack
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.sdk.api.EvdeDex
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.api.EvdedexMonitoring
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

import domain.notifications.FirebaseRegistrationIntentService
import domain.notifications.NotificationUI

import java.util.HashMap

import lantevio.WebApi

import okhttp3.HttpUrl

import org.json.JSONArray
import org.json.JSONException

import ui.GameWrapperApplication

import util.Log
import util.PreferenceUtils
import util.UrlUtils
import util.Utils
import util.network.ApiCallback
import util.network.NetworkUtils

object EvdeDexHandler {

    /**
     * The Activity from the latest setup call. SDK calls, service starts and broadcasts here all
     * go through it, so setup must run before any of them.
     */
    private var mContext: Activity? = null
    private lateinit var mPreferenceUtils: PreferenceUtils
    /**
     * Set to true only in onInitSucceed. It decides whether setup goes straight to authentication
     * or initializes the SDK first.
     */
    var isSDKInitialized = false
    private var mEvdeDexReceiver: BroadcastReceiver? = null
    private var evdeDexCallback: EvdeDexCallbackImpl? = null
    private lateinit var networkCalls: NetworkUtils

    /**
     * When this is empty, requestAuthentication uses the stored session token instead.
     */
    var ssoidCookie: String? = null

    val customRedirectUrl = "ppbOpenLPMessenger"

    /*
        Variable declarations and functions ---> End
     */

    init {
        // Runs once, when the object is first accessed, so both lateinit fields are set before any
        // method can read them.
        mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
        networkCalls = GameWrapperApplication.getApplicationComponent().provideNetworkCalls()
    }

    /*
        EvdeDex SDK functions ---> Start
     */

    fun openMessengerSelected(context: Activity, attributes: String?) {
        // The setter persists the value to preferences, so getEngagement can still read it after
        // the asynchronous auth round trip.
        engagementUIAttributes = attributes
        setup(context)
    }

    fun setup(context: Activity) {
        // Runs before mContext is replaced, so it clears notifications through the previous
        // Activity. On the very first call mContext is null and this does nothing.
        clearPushNotifications()
        mContext = context
        // Once initialized, reconnect=false leads to showConversation opening a fresh conversation
        // view.
        if (isSDKInitialized) {
            requestAuthentication(false)
        } else {
            initializeSDK()
        }
    }

    /**
     * Only the environment setting decides which of the two install IDs is returned. The same
     * holds for the account and client IDs below.
     */
    fun appInstallID(): String {
        return if (isProdEnvironment()) "YOUR_LP_APP_INSTALL_ID_PROD" else "YOUR_LP_APP_INSTALL_ID_DEV"
    }

    fun getAccountID(): String {
        return if (isProdEnvironment()) "YOUR_LP_ACCOUNT_ID_PROD" else "YOUR_LP_ACCOUNT_ID_DEV"
    }

    fun getClientID(): String {
        return if (isProdEnvironment()) "YOUR_LP_CLIENT_ID_PROD" else "YOUR_LP_CLIENT_ID_DEV"
    }

    /**
     * Reads the environment on every call, so an environment switch applies to the next SDK init
     * or auth request.
     */
    fun isProdEnvironment(): Boolean {
        val preferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
        return preferenceUtils.getCurrentEnvironment() == PreferenceUtils.Environment.PRODUCTION
    }

    /**
     * On success, registers for SDK events, callbacks and push, then authenticates. On failure,
     * the web layer is told to fall back.
     */
    private fun initializeSDK() {
        if (mContext == null) {
            Log.d("-->","initialiseSDK failed due to no context")
            return
        }
        val appPackageId = mContext!!.packageName

        val monitoringInitParams = MonitoringInitParams(appInstallID())
        EvdeDex.initialize(mContext, InitEvdeDexProperties(getAccountID(),
                appPackageId, monitoringInitParams, object : InitEvdeDexCallBack {
            override fun onInitSucceed() {
                // Set before the registrations, so a later setup call skips initialization.
                isSDKInitialized = true
                registerToEvdeDexEvents()
                registerToEvdeDexCallbacks()
                registerForPushNotifications()
                requestAuthentication(false)
            }

            override fun onInitFailed(e: Exception) {
                Log.d("-->","initialiseSDK failed due to SDK exception"+e)
                showOldChat()
            }
        }))
    }

    /**
     * Keeps the last campaign built in getEngagement. It is replaced only when all five IDs are
     * present and both numeric IDs parse. Otherwise the previous value, or null on the first run,
     * is passed on.
     */
    private var campaignInfo: CampaignInfo? = null

    private fun startConversationWithMonitoring(reconnect: Boolean, authToken: String, campaignInfo: CampaignInfo?) {
        if (mContext == null) {
            Log.d("-->","startConversation failed due to no context")
            return
        }
        clearPushNotifications()

        // The OAuth token from the backend is passed as the EvdeDex auth key.
        val authenticationParams = LPAuthenticationParams().setAuthKey(authToken)
        // reconnect is true only on token expiry. In that case the running conversation gets a new
        // auth key instead of a new view being opened.
        if (reconnect) {
            EvdeDex.reconnect(authenticationParams)
        } else {
            val convParams = ConversationViewParams().apply {
                setCampaignInfo(campaignInfo)
                isReadOnlyMode = false
            }
            EvdeDex.showConversation(mContext, authenticationParams, convParams)
        }
        // Runs after both branches, so the web page is asked to reload whether a conversation was
        // opened or reconnected.
        reloadWebPage()
    }

    /**
     * Fetches a EvdeDex token from the backend's OAuth endpoint using the session cookie. The
     * reconnect flag is carried through to decide between reconnecting and opening the
     * conversation.
     */
    private fun requestAuthentication(reconnect: Boolean) {
        val domain = String.format(mPreferenceUtils.getCurrentDomain(),"com")
        val urlString = String.format("https://ccc.%s/api/oauth2/auth",domain)
        val httpUrl = HttpUrl.parse(urlString)!!
        val urlBuilder = httpUrl.newBuilder()
        urlBuilder.addQueryParameter("client_id", UrlUtils.encodeUrl(getClientID()))
        urlBuilder.addQueryParameter("response_type", "code")
        urlBuilder.addQueryParameter("response_format", "json")
        urlBuilder.addQueryParameter("redirect_uri", "https://www.evdedex.com")
        val authUrl = urlBuilder.build().toString()

        // This local value shadows the property. A non-empty field value wins; otherwise the
        // session token from preferences is used as the ssoid cookie.
        val ssoidCookie = if (Utils.isStringEmpty(ssoidCookie)) {
            mPreferenceUtils.getSessionToken()
        } else {
            ssoidCookie!!
        }

        val headers = HashMap<String, String>()
        headers.put("Cookie","ssoid=$ssoidCookie")

        networkCalls.getDataWithHeaders(authUrl, OauthResponse::class.java, headers,
                object : ApiCallback<OauthResponse> {

            override fun onSuccess(response: OauthResponse) {
                Log.d("-->","OAuthSuccess: $response")
                // There are three outcomes. SUCCESS with a token goes on to the engagement lookup.
                // UNAUTHENTICATED with a redirect URL opens login. Anything else, including
                // SUCCESS without a token, falls back to the old chat.
                if ((Utils.areStringsEqual(response.status,"SUCCESS")) && (!Utils.isStringEmpty(response.token))) {
                    getEngagement(response.attributes, response.token!!, reconnect)
                } else if ((Utils.areStringsEqual(response.status,"UNAUTHENTICATED")) && (!Utils.isStringEmpty(response.redirectUrl))) {
                    showLogin(response.redirectUrl!!)
                } else {
                    showOldChat()
                }
            }

            override fun onFail(e: Exception) {
                Log.d("-->","OAuthFail")
                showOldChat()
            }
        })
    }

    /**
     * Has no backing field. Every read and write goes to preferences under a fixed key, so the
     * value outlives this object.
     */
    private var engagementUIAttributes: String?
        set(value) = mPreferenceUtils.storeString("engagementUIAttributesKey", value)
        get() = mPreferenceUtils.getString("engagementUIAttributesKey", null)

    private fun getEngagement(apiAttributes: Map<String,Any>?, authToken: String, reconnect: Boolean) {
        // Combines the attribute string saved from the web side with the attributes from the token
        // response. Monitoring is only called when EngagementData reports valid data.
        val engagementData = EngagementData(engagementUIAttributes, apiAttributes)
        if (engagementData.isValidData()) {
            val lpMonitoringIdentityList = mutableListOf<LPMonitoringIdentity>(LPMonitoringIdentity(engagementData.customerId,engagementData.issuer))
            // Building these JSONArrays can throw JSONException. The catch below turns that into
            // the old-chat fallback.
            val params = MonitoringParams(null, JSONArray(engagementData.sections), JSONArray(engagementData.sdes))
            try {
                EvdedexMonitoring.getEngagement(mContext, lpMonitoringIdentityList, params, object : EngagementCallback {
                    override fun onSuccess(lpEngagementResponse: LPEngagementResponse) {
                        Log.d("-->","getEngagement onSuccess $lpEngagementResponse")

                        val engagementDetailsList = lpEngagementResponse.engagementDetailsList
                        if ((engagementDetailsList.isNullOrEmpty())) {
                            Log.d("-->","getEngagement onSuccess invalid parameters")
                            showOldChat()
                        } else {
                            // Only the first engagement detail is used. Any others are ignored.
                            val campaignId = engagementDetailsList[0].campaignId
                            val engagementId = engagementDetailsList[0].engagementId
                            val contextId = engagementDetailsList[0].contextId
                            val sessionId = lpEngagementResponse.sessionId
                            val visitorId = lpEngagementResponse.visitorId
                            if (!Utils.isStringEmpty(campaignId) && !Utils.isStringEmpty(engagementId) && !Utils.isStringEmpty(contextId) && !Utils.isStringEmpty(sessionId) && !Utils.isStringEmpty(visitorId)) {
                                // For example, "12345" parses to 12345, while "abc" gives null. A
                                // null here leaves campaignInfo unchanged.
                                val campaignIdNumber = campaignId.toLongOrNull()
                                val engagementIdNumber = engagementId.toLongOrNull()
                                if (campaignIdNumber != null && engagementIdNumber != null) {
                                    campaignInfo = CampaignInfo(campaignIdNumber, engagementIdNumber, contextId, sessionId, visitorId)
                                }
                            }
                            // The conversation starts even when no new campaign could be built,
                            // using whatever campaignInfo already holds.
                            startConversationWithMonitoring(reconnect, authToken, campaignInfo)
                        }
                    }

                    override fun onError(errorType: MonitoringErrorType, exception: Exception?) {
                        Log.d("-->","getEngagement onError $errorType, $exception")
                        showOldChat()
                    }
                })
            } catch (e: JSONException) {
                Log.d("-->","getEngagement exception $e")
                showOldChat()
            }
        } else {
            Log.d("-->","getEngagement not called because of invalid engagement attributes received from web side")
            showOldChat()
        }
    }
    /*
        EvdeDex SDK functions ---> End
     */

    /*
        Push Notifications related functions ---> Start
     */
    internal fun registerForPushNotifications() {
        if (mContext == null) {
            return
        }
        // Starts the registration service whenever the SDK initializes successfully.
        val intent = Intent(mContext, FirebaseRegistrationIntentService::class.java)
        mContext!!.startService(intent)
    }

    internal fun clearPushNotifications() {
        if (mContext == null) {
            return
        }
        // Hides the app's own notification first, then cancels a fixed notification ID through the
        // system manager.
        NotificationUI.hideNotification(mContext)
        val notificationManager = mContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(143434567)
    }
    /*
        Push Notifications related functions ---> End
     */

    /*
        Utils functions ---> Start
     */
    internal fun showOldChat() {
        // Sends "onOpenMessengerError" to the web layer. Every failure path in this object ends
        // here.
        val intent = Intent(WebApi.WEB_MESSAGE_INVOKE_EVENT)
        intent.putExtra(WebApi.WEB_MESSAGE_NAME, "onOpenMessengerError")
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
    }

    /**
     * Sends "onCloseMessengerReload" once a conversation has been shown or reconnected.
     */
    private fun reloadWebPage() {
        val intent = Intent(WebApi.WEB_MESSAGE_INVOKE_EVENT)
        intent.putExtra(WebApi.WEB_MESSAGE_NAME, "onCloseMessengerReload")
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
    }

    /**
     * Public but not called in this object. It sends "onOpenMessengerDisable" to the web layer.
     */
    fun disableWebMessageButton() {
        val intent = Intent(WebApi.WEB_MESSAGE_INVOKE_EVENT)
        intent.putExtra(WebApi.WEB_MESSAGE_NAME, "onOpenMessengerDisable")
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
    }

    internal fun showLogin(url:String){
        val intent = Intent(WebApi.WEB_ACTION_LOAD_LOGIN)
        intent.putExtra(WebApi.WEB_URL, url)
        // WEB_LOGIN is the string "false" when the auth option is enabled, and "true" otherwise.
        if (mPreferenceUtils.isAuthOptionEnabled()) {
            intent.putExtra(WebApi.WEB_LOGIN, "false")
        } else {
            intent.putExtra(WebApi.WEB_LOGIN, "true")
        }
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
    }

    /*
        EvdeDex Events function and Callbacks ---> Start
     */
    internal fun registerToEvdeDexEvents() {
        // Registers once per process: a non-null receiver blocks re-registration. It uses the
        // application context, so the registration is not tied to the Activity passed to setup.
        if (mContext != null && mEvdeDexReceiver == null) {
            createEvdeDexReceiver()
            LocalBroadcastManager.getInstance(mContext!!.applicationContext).registerReceiver(mEvdeDexReceiver!!, EvdeDexIntents.getIntentFilterForAllEvents())
        }
    }

    private fun createEvdeDexReceiver() {
        if (mEvdeDexReceiver != null) {
            return
        }
        mEvdeDexReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("->", "=========== Live Person createEvdeDexReceiver intent action: " + intent.action!!)
                when (intent.action) {
                    // A token-expiry event re-runs authentication with reconnect=true, which ends
                    // in EvdeDex.reconnect instead of a new conversation view.
                    EvdeDexIntents.LP_ON_TOKEN_EXPIRED_INTENT_ACTION -> {
                        requestAuthentication(true)
                    }
                }
            }
        }
    }

    /**
     * The same callback instance is reused each time, because createEvdeDexCallback returns early
     * once it exists.
     */
    internal fun registerToEvdeDexCallbacks() {
        createEvdeDexCallback()
        EvdeDex.setCallback(evdeDexCallback)
    }

    private fun createEvdeDexCallback() {
        if (evdeDexCallback != null){
            return
        }
        evdeDexCallback = object : EvdeDexCallbackImpl() {
            override fun onError(type: TaskType?, message: String?) {
                showLog(" problem " + type!!.name)
            }

            // Takes the same reconnect path as the broadcast receiver's token-expiry event.
            override fun onTokenExpired() {
                showLog("onTokenExpired ")
                requestAuthentication(true)
            }

            override fun onConnectionChanged(isConnected: Boolean) {
                super.onConnectionChanged(isConnected)
                // When the connection comes back, notifications shown while offline are cleared.
                if (isConnected) {
                    clearPushNotifications()
                }
            }
        }
    }

    /**
     * Writes through the SDK's own logger rather than util.Log, which the rest of this object
     * uses.
     */
    internal fun showLog(message: String){
        LPMobileLog.d("->" + "=========== Live Person _CALLBACK: ", message)
    }
    /*
        EvdeDex Events function and Callbacks ---> End
     */
}
