package com.evdedex.monitoring.sdk.callbacks;

import com.evdedex.monitoring.sdk.responses.LPSdeResponse;

/**
 * Told of the outcome of MonitoringFactory.sendSde.
 */
public interface SdeCallback extends IMonitoringCallback<LPSdeResponse, Exception> {
}
