package com.evdedex.monitoring.sdk.api

import android.content.Context

import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

/**
 * The monitoring SDK's public entry points; results reach the callback on the main thread. A
 * null context falls back to the one monitoring was started with.
 */
object EvdedexMonitoring {

    @JvmStatic
    fun getEngagement(context: Context?, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback) {
        // A null context falls back to the one monitoring stored when it started.
        val appContext = context ?: MonitoringFactory.monitoring.applicationContext
        // With no context at all, nothing is sent. NOT_INITIALIZED is reported at once, on the
        // calling thread.
        if (appContext == null) {
            callback.onError(MonitoringErrorType.NOT_INITIALIZED, null)
            return
        }
        MonitoringFactory.getEngagement(appContext, identities, monitoringParams, callback)
    }
}
