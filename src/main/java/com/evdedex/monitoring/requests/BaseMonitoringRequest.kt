/*
 * Shares the flow of every monitoring call. execute() takes the subclass's HttpRequest, gives it a
 * JSON body when it is a POST, sets a timeout and a callback, and hands it to HttpHandler. A reply
 * goes to handleResponse. An exception thrown there reaches callErrorCallback, the same way a
 * network error does. The URL and the body are filled from the params cache held by
 * MonitoringFactory.monitoring.
 */
package com.evdedex.monitoring.requests

import android.content.Context

import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.monitoring.Command
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.sdk.MonitoringParams

import org.json.JSONArray
import org.json.JSONObject

/**
 * A monitoring request to the service whose domain CSDS gave ("smt"): posts the identities,
 * the monitoring params and the ids kept from earlier replies; subclasses read the reply.
 */
abstract class BaseMonitoringRequest(
    val context: Context,
    val identities: List<LPMonitoringIdentity>?,
    val monitoringParams: MonitoringParams?
) : Command {

    companion object {
        private const val TAG = "BaseMonitoringRequest"
        private const val REQUEST_TIMEOUT = 30000
        private const val SHARK_SERVICE = "smt"
    }

    /**
     * Read once, when the request object is created. If it is null, the URL gets "null" for the
     * domain and brand, and the body loses its id fields.
     */
    val paramsCache: MonitoringParamsCache? = MonitoringFactory.monitoring.paramsCache

    abstract fun getRequest(): HttpRequest

    /**
     * URL format with the service domain (%1$s) and the brand id (%2$s).
     */
    abstract fun getRequestUrl(): String

    abstract fun handleResponse(response: String)

    abstract fun callErrorCallback(exception: Exception?)

    fun buildRequestUrl(): String {
        // String.format writes a null argument as the text "null". A service domain not yet
        // received therefore ends up literally as "null" in the URL.
        return String.format(getRequestUrl(), paramsCache?.getServiceDomain(SHARK_SERVICE), paramsCache?.brandId)
    }

    open fun buildRequestBody(identities: List<LPMonitoringIdentity>?, monitoringParams: MonitoringParams?): JSONObject {
        val body = JSONObject()
        // JSONObject.put with a null value removes the key, so ids not yet known are left out of
        // the body rather than sent as null.
        body.put("appInstallId", paramsCache?.appInstallId)
        body.put("sessionId", paramsCache?.sessionId)
        body.put("visitorId", paramsCache?.visitorId)
        identities?.let {
            val identitiesJson = JSONArray()
            // Each identity becomes one object, for example {"iss": issuer, "sub": consumerId}.
            it.forEach { identity ->
                identitiesJson.put(JSONObject().put("iss", identity.issuer).put("sub", identity.consumerId))
            }
            // The array is added only when identities is non-null. An empty list still sends an
            // empty array.
            body.put("identities", identitiesJson)
        }
        // With no monitoring params, pageId, entryPoints and engagementAttributes are all left
        // out.
        monitoringParams?.let {
            body.put("pageId", it.pageId)
            body.put("entryPoints", it.entryPoints)
            body.put("engagementAttributes", it.engagementAttributes)
        }
        return body
    }

    override fun execute() {
        val request = getRequest()
        (request as? HttpPostRequest)?.setBody(buildRequestBody(identities, monitoringParams))
        request.setTimeout(REQUEST_TIMEOUT)
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(response: String?) {
                try {
                    // A null reply is passed on as an empty string, because handleResponse takes a
                    // non-null String.
                    handleResponse(response ?: "")
                } catch (e: Exception) {
                    LPMobileLog.e(TAG, e)
                    callErrorCallback(e)
                }
            }

            override fun onError(exception: Exception?) {
                callErrorCallback(exception)
            }
        })
        // Runs last, so the body, the timeout and the callback are all in place before the request
        // leaves.
        HttpHandler.execute(request)
    }
}
