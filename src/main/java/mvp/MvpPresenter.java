/*
 * Presenter contract: setView attaches a view of type V, and start begins work.
 */
package mvp;

public interface MvpPresenter<V extends MvpView> {

    void setView(V view);

    void start();
}
