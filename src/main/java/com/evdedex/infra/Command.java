package com.evdedex.infra;

/**
 * A unit of work that is started with execute().
 */
public interface Command {
    /**
     * Where the work runs, and whether it ends before this returns, is up to each implementation.
     */
    void execute();
}
