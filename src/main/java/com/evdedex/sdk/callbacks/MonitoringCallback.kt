/*
 * Reports success without a payload, or an error type with an optional exception.
 */
package com.evdedex.sdk.callbacks

import com.evdedex.monitoring.sdk.callbacks.MonitoringErrorType

interface MonitoringCallback {
    fun onSuccess()
    fun onError(errorType: MonitoringErrorType, exception: Exception?)
}
