package util.network;

/**
 * The answer of a request made through {@link NetworkUtils}, delivered on the main thread.
 */
public interface ApiCallback<T> {

    /**
     * Through NetworkUtils the result is never null; a null parse is reported to onFail instead.
     */
    void onSuccess(T result);

    void onFail(Exception e);
}
