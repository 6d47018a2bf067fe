/*
 * Exposes a single process-wide Monitoring through a Kotlin object and forwards each IMonitoring
 * call to it unchanged. initMonitoring must succeed before forwarded requests do more than report
 * NOT_INITIALIZED.
 */
package com.evdedex.monitoring

import android.content.Context

import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.sdk.MonitoringInternalInitParams
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

object MonitoringFactory : IMonitoring {

    /**
     * MonitoringParamsCache reads this instance's applicationContext during construction, so init
     * must go through this instance for the cache to find its context.
     */
    val monitoring: Monitoring = Monitoring()

    fun initMonitoring(monitoringInternalInitParams: MonitoringInternalInitParams): Boolean {
        return monitoring.init(monitoringInternalInitParams)
    }

    override fun logout(context: Context): Boolean {
        return monitoring.logout(context)
    }

    override fun getEngagement(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback) {
        monitoring.getEngagement(context, identities, monitoringParams, callback)
    }

    override fun sendSde(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: SdeCallback) {
        monitoring.sendSde(context, identities, monitoringParams, callback)
    }

    override fun isInitialized(): Boolean {
        return monitoring.isInitialized()
    }
}
