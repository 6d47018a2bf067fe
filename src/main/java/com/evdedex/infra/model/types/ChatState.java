package com.evdedex.infra.model.types;

/**
 * The consumer's chat state; the name is what the service receives.
 */
public enum ChatState {
    /**
     * Renaming a constant changes what the service receives.
     */
    ACTIVE, INACTIVE, GONE, COMPOSING, PAUSE
}
