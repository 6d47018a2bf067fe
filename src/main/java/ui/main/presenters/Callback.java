/*
 * Reports an outcome: a T value on success, or the failure's Throwable.
 */
package ui.main.presenters;

public interface Callback<T> {

    void onSuccess(T t);

    void onError(Throwable throwable);
}
