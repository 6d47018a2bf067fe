/*
 * Sends the engagement attributes of the given identities through the shared flow of
 * BaseMonitoringRequest as a POST. The URL format is taken from the app's resources. On success,
 * the session and visitor ids in the reply are stored in the params cache before the caller's
 * callback is posted to the main thread.
 */
package com.evdedex.monitoring.requests

import android.content.Context
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.callbacks.SdeCallback
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import com.evdedex.sdk.MonitoringParams

/**
 * Reports engagement attributes (SDEs) for the identities; the reply carries the session ids.
 */
internal class SendSdeRequest(
    context: Context,
    identities: List<LPMonitoringIdentity>?,
    monitoringParams: MonitoringParams?,
    val callback: SdeCallback
) : BaseMonitoringRequest(context, identities, monitoringParams) {

    override fun getRequest(): HttpRequest {
        return HttpPostRequest(buildRequestUrl())
    }

    override fun getRequestUrl(): String {
        // A format string that buildRequestUrl fills with the CSDS domain and the brand id.
        return context.resources.getString(R.string.send_sde_url)
    }

    override fun handleResponse(response: String) {
        // If reading the reply throws, execute() in the base class catches it and calls
        // callErrorCallback instead.
        EngagementWithSession(response).also {
            // Stored so that buildRequestBody puts these ids into the bodies of later requests.
            paramsCache?.sessionId = it.sessionId
            paramsCache?.visitorId = it.visitorId
            MonitoringFactory.monitoring.postOnMainThread(Runnable {
                callback.onSuccess(LPSdeResponse(it))
            })
        }
    }

    override fun callErrorCallback(exception: Exception?) {
        // Every failure, a network error or a reply that could not be read, reaches the callback
        // as REQUEST_ERROR, on the main thread.
        MonitoringFactory.monitoring.postOnMainThread(Runnable {
            callback.onError(MonitoringErrorType.REQUEST_ERROR, exception)
        })
    }
}
