/*
 * Base fragment for the MVP pattern. Subclasses attach a presenter with setPresenter and build
 * their UI in initializeView, which runs once the view exists.
 */
package mvp.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import mvp.MvpPresenter;
import mvp.MvpView;

import util.Utils;

public abstract class BaseFragment<V extends MvpView, P extends MvpPresenter<V>> extends Fragment implements MvpView {

    protected P presenter;

    public int _30dp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 30 dp converted to pixels for the host activity; the field stays zero until onCreate
        // runs.
        _30dp = (int) Utils.convertDpToPixel(30, getActivity());

    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeView();
    }

    public void setPresenter(P presenter) {
        Utils.checkNotNull(presenter);
        this.presenter = presenter;
        // Unchecked cast: the subclass must implement V.
        presenter.setView((V) this);
    }

    public abstract void initializeView();
}
