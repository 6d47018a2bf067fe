package com.evdedex.monitoring.managers

import android.content.Context

import com.evdedex.infra.log.LPMobileLog
import com.evdedex.monitoring.Command
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.cache.MonitoringParamsCache
import com.evdedex.monitoring.requests.CSDSRequest
import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPSdeResponse
import com.evdedex.monitoring.utils.DomainBuilder

import java.util.HashMap

/**
 * Runs monitoring requests that need CSDS domains, refreshing the cached domain map first when it
 * is missing or older than 24 hours.
 */
class MonitoringRequestManager(val brandId: String?, val paramsCache: MonitoringParamsCache) {

    private val TAG = MonitoringRequestManager::class.java.simpleName
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This fits in an Int and is widened when added to the
     * Long timestamp.
     */
    val twentyFourHoursInMillis = 24 * 60 * 60 * 1000

    /**
     * If csds map exist in cache then the request will perform normally.
     * If csds not exist in cache (or expired) then the CSDS domains will be fetched first and then the request will be called.
     * @param context Application context
     *
     */
    fun csdsDependantRequest(context: Context, request: Command, callback: IMonitoringCallback<out LPSdeResponse, Exception>) {
        val currentTime = System.currentTimeMillis()
        // A cached map counts as fresh up to and including this instant. A timestamp of 1,000
        // expires at 86,401,000.
        val expireTime = paramsCache.lastCsdsUpdateTimestamp + twentyFourHoursInMillis

        LPMobileLog.d(TAG, "Current time: $currentTime, last CSDS update time: ${paramsCache.lastCsdsUpdateTimestamp}, expire time: $expireTime")

        // If there are CSDS values in cache and they were received in the last 24 hours then proceed to the request specified request.
        if (paramsCache.isCsdsFilled() && currentTime <= (expireTime)) {
            LPMobileLog.d(TAG, "CSDS data exist in cache. Proceed to request")
            // On a cache hit the callback is not touched here, so the request reports its own
            // outcome.
            request.execute()
        }
        // in case if there is no data in cache regarding csds do this:
        // 1. Get csds domains
        // 2. Call the desired request
        else {
            LPMobileLog.d(TAG, "CSDS data does not exist or expired. Call CSDS")

            val csdsDomain = DomainBuilder.getCsdsDomain(context, brandId)

            // 1st request is the getDomains
            val csdsRequest = CSDSRequest(csdsDomain, brandId, object : IMonitoringCallback<HashMap<String, String>, Exception> {

                override fun onSuccess(csdsDomainMap: HashMap<String, String>?) {
                    if (csdsDomainMap != null) {
                        LPMobileLog.i(TAG, csdsDomainMap.toString())
                        // The new domains are cached before the request runs, so the request never
                        // starts ahead of the refresh.
                        paramsCache.updateCsdsDomains(csdsDomainMap)
                        // 2nd - the desired request
                        LPMobileLog.d(TAG, "Calling the next request...")
                        request.execute()

                    } else {
                        LPMobileLog.e(TAG, "csdsDependantRequest: Received empty CSDS domain map")
                        // A null map is a CSDS failure, and the desired request never runs.
                        MonitoringFactory.monitoring.postOnMainThread(Runnable {
                            callback.onError(MonitoringErrorType.CSDS_ERROR, Exception("Received empty CSDS domain map"))
                        })
                    }
                }

                override fun onError(errorType: MonitoringErrorType, e: Exception?) {
                    LPMobileLog.e(TAG, e)
                    MonitoringFactory.monitoring.postOnMainThread(Runnable {
                        // Any CSDS failure is passed on as CSDS_ERROR, whatever type was received,
                        // and always on the main thread.
                        callback.onError(MonitoringErrorType.CSDS_ERROR, e)
                    })
                }
            })
            csdsRequest.execute()
        }
    }
}
