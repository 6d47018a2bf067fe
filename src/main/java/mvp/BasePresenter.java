/*
 * Base presenter that holds its attached view weakly, so the presenter does not keep the view
 * alive.
 */
package mvp;

import java.lang.ref.WeakReference;

abstract public class BasePresenter<V extends MvpView> implements MvpPresenter<V> {

    protected WeakReference<V> view;

    @Override
    public void setView(final V view) {
        this.view = new WeakReference<>(view);
    }

    protected V getView() {
        // Null once the view is collected; setView must be called first.
        return view.get();
    }

    @Override
    public void start() { }
}
