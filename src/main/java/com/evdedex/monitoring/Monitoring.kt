/*
 * Holds the monitoring module's state for one brand and gates each public request on it. init must
 * run first: it stores the context and brand id, builds the MonitoringParamsCache and a
 * MonitoringRequestManager that shares it, and sets initialized. getEngagement and sendSde check
 * that flag and network availability, report failures through the callback, and otherwise hand a
 * newly built request to the request manager. logout wipes the cache and resets the flag, so later
 * requests report NOT_INITIALIZED until init runs again.
 */
package com.evdedex.monitoring

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.evdedex.infra.InternetConnectionService
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.lp_monitoring_sdk.BuildConfig
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.managers.MonitoringRequestManager
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.requests.SendSdeRequest
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.network.http.requests.GetEngagementRequest
import com.evdedex.sdk.MonitoringInternalInitParams
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

open class Monitoring : IMonitoring {

    private val TAG = Monitoring::class.java.simpleName
    /**
     * Bound to the main looper in init and null before that, so postOnMainThread drops runnables
     * until init has run.
     */
    private var appHandler: Handler? = null

    private var requestManager: MonitoringRequestManager? = null

    /**
     * Assigned in init before the cache is built, because MonitoringParamsCache reads
     * MonitoringFactory.monitoring.applicationContext while it is being constructed.
     */
    var applicationContext: Context? = null
    var brandId: String? = null
    var initialized = false
    var paramsCache: MonitoringParamsCache? = null

    fun init(monitoringInternalInitParams: MonitoringInternalInitParams): Boolean {
        LPMobileLog.d(TAG, "init: Monitoring module version = ${BuildConfig.VERSION_NAME}")
        LPMobileLog.d(TAG, "Initializing Monitoring SDK. MonitoringInternalInitParams: $monitoringInternalInitParams")

        appHandler = Handler(Looper.getMainLooper())
        applicationContext = monitoringInternalInitParams.applicationContext
        brandId = monitoringInternalInitParams.accountId

        // TextUtils.isEmpty also treats null as empty, so past this point brandId is non-null and
        // non-empty. The context and handler stay set on this early return.
        if (TextUtils.isEmpty(brandId)) {
            LPMobileLog.w(TAG, "BrandId is empty. Aborting")
            return false
        }

        brandId?.also {
            paramsCache = MonitoringParamsCache(it)
        }

        if (paramsCache != null) {
            paramsCache?.run {
                // Overrides the id the cache loaded from preferences, and the cache setter
                // persists the new value under this brand.
                appInstallId = monitoringInternalInitParams.appInstallId
                requestManager = MonitoringRequestManager(brandId, this)
                initialized = true
                return true
            }
        }
        return false
    }

    override fun logout(context: Context): Boolean {
        LPMobileLog.d(TAG, "Logging out...")

        // Logging out when not initialized does nothing and still reports success.
        if (!initialized) {
            LPMobileLog.w(TAG, "Not initialized")
            return true
        }

        // Wipes the persisted per-brand values before dropping the reference. requestManager is
        // kept, but resetting the flag below stops both request methods from reaching it.
        paramsCache?.clear()
        paramsCache = null
        brandId = null
        applicationContext = null

        initialized = false

        return true
    }

    override fun isInitialized(): Boolean {
        return initialized
    }

    override fun getEngagement(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback) {
        LPMobileLog.d(TAG, "GetEngagement. LPMonitoringIdentity: ${identities?.firstOrNull()}, SDE: $monitoringParams")

        if (!initialized) {
            LPMobileLog.w(TAG, "Not initialized")
            callback.onError(MonitoringErrorType.NOT_INITIALIZED, null)
            return
        }

        // This runs after the initialization check, so an uninitialized module reports
        // NOT_INITIALIZED even when offline. Unlike sendSde, identities may be null or empty here.
        if (!InternetConnectionService.isNetworkAvailable()) {
            LPMobileLog.d(TAG, "No network. calling callback.onError")
            callback.onError(MonitoringErrorType.NO_NETWORK, null)
            return
        }

        val request = GetEngagementRequest(context, identities, monitoringParams, callback)
        // init assigns requestManager in the same step that sets initialized, so it is non-null
        // once the check above passes.
        requestManager?.csdsDependantRequest(context, request, callback)
    }

    override fun sendSde(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: SdeCallback) {
        LPMobileLog.d(TAG, "sendSde. ConsumerId: $identities, SDE: $monitoringParams")

        if (!initialized) {
            LPMobileLog.w(TAG, "Not initialized")
            callback.onError(MonitoringErrorType.NOT_INITIALIZED, null)
            return
        }

        // The checks run in this order: NOT_INITIALIZED, then PARAMETER_MISSING for a null or
        // empty list, then NO_NETWORK. Only PARAMETER_MISSING passes an exception.
        if (identities.isNullOrEmpty()) {
            callback.onError(MonitoringErrorType.PARAMETER_MISSING, Exception("ConsumerId is mandatory"))
            return
        }

        if (!InternetConnectionService.isNetworkAvailable()) {
            LPMobileLog.d(TAG, "No network. calling callback.onError")
            callback.onError(MonitoringErrorType.NO_NETWORK, null)
            return
        }

        val request = SendSdeRequest(context, identities, monitoringParams, callback)
        requestManager?.csdsDependantRequest(context, request, callback)
    }

    /**
     * Posts the given runnable on the app's main thread
     */
    fun postOnMainThread(runnable: Runnable) {
        appHandler?.post(runnable)
    }
}
