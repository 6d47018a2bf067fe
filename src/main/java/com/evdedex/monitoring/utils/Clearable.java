package com.evdedex.monitoring.utils;

/**
 * Holds monitoring data that logout must wipe.
 */
public interface Clearable {
    /**
     * Run on logout. Afterwards the holder keeps none of its monitoring data.
     */
    void clear();
}
