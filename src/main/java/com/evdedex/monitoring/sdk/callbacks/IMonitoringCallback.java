/*
 * Callback pair for monitoring requests: a typed success value, or an error kind with an optional
 * throwable.
 */
package com.evdedex.monitoring.sdk.callbacks;

import android.support.annotation.Nullable;

public interface IMonitoringCallback<T, E extends Throwable>{
    void onSuccess(T success);

    void onError(MonitoringErrorType errorType, @Nullable E error);
}
