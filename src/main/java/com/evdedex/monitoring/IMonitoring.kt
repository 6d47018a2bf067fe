/*
 * Declares the monitoring entry points: fetching an engagement, sending SDE data, logging out and
 * checking initialization. Monitoring implements them, and MonitoringFactory forwards each call to
 * one shared Monitoring.
 */
package com.evdedex.monitoring

import android.content.Context

import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback

interface IMonitoring {
    fun getEngagement(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: EngagementCallback)

    fun sendSde(context: Context, identities: MutableList<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?, callback: SdeCallback)

    fun logout(context: Context):Boolean

    fun isInitialized():Boolean
}
