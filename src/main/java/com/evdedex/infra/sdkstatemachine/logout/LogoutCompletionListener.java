/*
 * Callback with one no-argument method that signals logout has completed.
 */
package com.evdedex.infra.sdkstatemachine.logout;

public interface LogoutCompletionListener {

    void logoutCompleted();
}
