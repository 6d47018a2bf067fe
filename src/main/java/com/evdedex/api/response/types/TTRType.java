package com.evdedex.api.response.types;

/**
 * Time-to-respond kinds; the name is what the service receives.
 */
public enum TTRType {
    /**
     * Renaming or reordering names changes the text sent to the service.
     */
    URGENT, NORMAL, PRIORITIZED
}
