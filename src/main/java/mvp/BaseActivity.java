/*
 * Base activity for the MVP pattern: each subclass supplies a presenter through createPresenter,
 * and onCreate attaches it with this activity as its view.
 */
package mvp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import util.Utils;

abstract public class BaseActivity<V extends MvpView, P extends MvpPresenter<V>> extends AppCompatActivity implements MvpView {

    protected P presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Done before super.onCreate, so the presenter exists before the framework restores state.
        setPresenter(createPresenter());
        super.onCreate(savedInstanceState);
    }

    public void setPresenter(P presenter) {
        Utils.checkNotNull(presenter);
        this.presenter = presenter;
        // Unchecked cast: the subclass must implement V.
        presenter.setView((V) this);
    }

    protected abstract P createPresenter();
}
