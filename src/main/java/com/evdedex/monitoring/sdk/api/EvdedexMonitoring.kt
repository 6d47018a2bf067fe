package com.evdedex.monitoring.sdk.api

import android.content.Context

import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

/**
 * The monitoring SDK's public entry points; results reach the callback on the main thread.
 */
object EvdedexMonitoring {

    @JvmStatic
    fun getEngagement(context: Context?, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback) {
        throw UnsupportedOperationException("not yet")
    }

    @JvmStatic
    fun sendSde(context: Context?, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: SdeCallback) {
        throw UnsupportedOperationException("not yet")
    }
}
