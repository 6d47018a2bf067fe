package com.evdedex.infra;

/**
 * Result of an asynchronous operation: one of the two methods is called once.
 */
public interface ICallback<T, E extends Throwable> {
    void onSuccess(T value);

    /**
     * E fixes the error type, e.g. Exception in DataBaseExecutor.killAll.
     */
    void onError(E exception);
}
