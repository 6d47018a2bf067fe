/*
 * Defines the calls between the security options screen and its presenter: the presenter stores or
 * deletes a method's hash and drives the view's fragments, progress dialog and closing.
 */
package ui.security;

import android.support.v4.app.Fragment;

import data.objects.LoginObject;

import mvp.MvpPresenter;
import mvp.MvpView;

public interface SecurityOptionsContract {

    interface View extends MvpView {

         void loadFragment(Fragment fragment, String tag);

         void hideDialog();

         void closeScreen();
    }

    interface Presenter extends MvpPresenter<View> {

         void storePinHash(String loginMethod, LoginObject object);

         void deletePinHash(String loginMethod, String udiKey);
    }
}
