/*
 * Fixes the generic monitoring callback to engagement responses, with Exception as the error type.
 */
package com.evdedex.sdk.callbacks

import com.evdedex.monitoring.sdk.callbacks.IMonitoringCallback
import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType
import com.evdedex.monitoring.sdk.responses.LPEngagementResponse

interface EngagementCallback : IMonitoringCallback<LPEngagementResponse, Exception> {
    /**
     * The exception may be null; only errorType is guaranteed.
     */
    override fun onError(errorType: MonitoringErrorType, exception: Exception?)
    override fun onSuccess(lpEngagementResponse: LPEngagementResponse)
}
