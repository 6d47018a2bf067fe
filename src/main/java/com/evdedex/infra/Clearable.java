package com.evdedex.infra;

/**
 * Holds data that logout must wipe.
 */
public interface Clearable {
    /**
     * After this returns, none of the held data should remain.
     */
    void clear();
}
