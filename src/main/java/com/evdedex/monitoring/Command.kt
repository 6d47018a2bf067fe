package com.evdedex.monitoring

/**
 * A monitoring request (or step) that is started with execute().
 */
interface Command {
    /**
     * Returns nothing. A request reports its outcome through its own callback.
     */
    fun execute()
}
