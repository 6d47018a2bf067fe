package com.evdedex.monitoring.sdk.callbacks;

/**
 * Why a monitoring request failed.
 */
public enum MonitoringErrorType {
    NOT_INITIALIZED,
    NO_NETWORK,
    PARAMETER_MISSING,
    CSDS_ERROR,
    /**
     * Used when the HTTP call failed or its reply could not be read.
     */
    REQUEST_ERROR
}
