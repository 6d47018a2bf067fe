package com.evdedex.api.response.types;

/**
 * Whether a satisfaction survey was filled or skipped; the name is what the service receives.
 */
public enum CsatStatus {
    /**
     * Renaming a value changes what the service receives.
     */
    FILLED, SKIPPED
}
