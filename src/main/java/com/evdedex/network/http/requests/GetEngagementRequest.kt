/*
 * Asks the server for an engagement with a POST. The body is the BaseMonitoringRequest body plus a
 * clientProperties object describing the OS, app version and device family. Its overrides supply
 * the request, its URL from a string resource, and the handling of a response or an error. A
 * response is parsed into EngagementWithSession, and its session and visitor ids go into
 * paramsCache. An LPEngagementResponse is then passed to the callback through postOnMainThread,
 * and errors reach the callback the same way.
 */
package com.evdedex.network.http.requests

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.infra.network.http.request.HttpRequest
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.model.EngagementWithSession
import com.evdedex.monitoring.model.LPMonitoringIdentity
import com.evdedex.monitoring.requests.BaseMonitoringRequest
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse
import com.evdedex.sdk.MonitoringParams
import com.evdedex.sdk.callbacks.EngagementCallback
import org.json.JSONObject

internal class GetEngagementRequest(
    context: Context,
    identities: List<LPMonitoringIdentity>?,
    monitoringParams: MonitoringParams?,
    val callback: EngagementCallback
) : BaseMonitoringRequest(
    context,
    identities,
    monitoringParams
) {

    companion object {
        private const val TAG: String = "GetEngagementRequest"
        private const val OS_ANDROID: String = "ANDROID"
        private const val DEVICE_FAMILY_MOBILE: String = "MOBILE"

        private const val KEY_OS = "os"
        private const val KEY_OS_VERSION = "osVersion"
        private const val KEY_APP_VERSION = "appVersion"
        private const val KEY_DEVICE_FAMILY = "deviceFamily"
        private const val KEY_CLIENT_PROPERTIES = "clientProperties"
    }

    override fun getRequest(): HttpRequest {
        return HttpPostRequest(buildRequestUrl())
    }

    override fun getRequestUrl(): String {
        return context.resources.getString(R.string.get_engagement_url)
    }

    override fun handleResponse(response: String) {
        EngagementWithSession(response).also {
            // The ids are stored only when paramsCache is not null, so parsing and the callback
            // still run without it.
            paramsCache?.sessionId = it.sessionId
            paramsCache?.visitorId = it.visitorId
            // Parsing happens on the calling thread, and only the callback call is posted.
            MonitoringFactory.monitoring.postOnMainThread {
                callback.onSuccess(LPEngagementResponse(it))
            }
        }
    }

    override fun callErrorCallback(exception: Exception?) {
        MonitoringFactory.monitoring.postOnMainThread(Runnable {
            // Every failure is reported as REQUEST_ERROR, and the exception passed along may be
            // null.
            callback.onError(
                MonitoringErrorType.REQUEST_ERROR,
                exception
            )
        })
    }

    override fun buildRequestBody(
        identities: List<LPMonitoringIdentity>?,
        monitoringParams: MonitoringParams?
    ): JSONObject {
        // Adds clientProperties on top of the body the base class builds and returns that same
        // object.
        return super.buildRequestBody(identities, monitoringParams).also {
            it.put(KEY_CLIENT_PROPERTIES, buildClientProperties())
        }
    }

    private fun buildClientProperties(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(KEY_OS, OS_ANDROID)
        jsonObject.put(KEY_OS_VERSION, Build.VERSION.RELEASE)
        // If the package lookup fails, the app version is sent as "Unavailable" rather than
        // failing the request.
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "Unavailable"
        }
        jsonObject.put(KEY_APP_VERSION, appVersion)
        jsonObject.put(KEY_DEVICE_FAMILY, DEVICE_FAMILY_MOBILE)
        return jsonObject
    }
}
