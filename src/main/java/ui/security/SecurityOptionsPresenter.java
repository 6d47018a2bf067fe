package ui.security;

import android.content.SharedPreferences;

import data.objects.LoginObject;
import data.objects.LoginObjectResponse;
import data.security.SecureDataset;

import domain.jurisdiction.JurisdictionIdentifier;

import mvp.BasePresenter;

import ui.security.fragments.SecuritySuccessFragment;

import util.UrlUtils;
import util.network.ApiCallback;
import util.network.NetworkUtils;

/**
 * Keeps the identity service in step with the login methods set up on this device: sends a new
 * UDI and PIN hash when a method is turned on, and asks for them to be dropped when it is turned
 * off. The service answers with a LoginObjectResponse whose status is "OK" when done.
 */
public class SecurityOptionsPresenter extends BasePresenter<SecurityOptionsContract.View>
        implements SecurityOptionsContract.Presenter {

    /**
     * Path segments appended to the jurisdiction's API base URL.
     */
    private static final String STORE_PIN_HASH = "storepinhash";
    private static final String DELETE_PIN_HASH = "deletepinhash";
    private static final String SUCCESS_FRAGMENT_TAG = "successFragment";

    private final NetworkUtils mNetworkUtils;
    private final SharedPreferences mSsoidPreferences;
    private final SecureDataset mSecureDataset;
    private final JurisdictionIdentifier mJurisdictionIdentifier;

    public SecurityOptionsPresenter(NetworkUtils networkUtils, SharedPreferences ssoidPreferences,
                                    SecureDataset secureDataset, JurisdictionIdentifier jurisdictionIdentifier) {
        mNetworkUtils = networkUtils;
        mSsoidPreferences = ssoidPreferences;
        mSecureDataset = secureDataset;
        mJurisdictionIdentifier = jurisdictionIdentifier;
    }

    @Override
    public void storePinHash(final String loginMethod, LoginObject object) {
        // The success screen is built now but shown only if the service answers OK.
        send(STORE_PIN_HASH, object, SecuritySuccessFragment.newInstance(loginMethod));
    }

    /**
     * The method is turned off here at once; the service is then asked to forget the UDI kept
     * under udiKey.
     */
    @Override
    public void deletePinHash(String loginMethod, String udiKey) {
        // Either value is null when nothing is stored under its key, and is sent as it is.
        final LoginObject object = new LoginObject.LoginObjectBuilder()
                .setPinUdi(mSecureDataset.getString(udiKey, null))
                .setSsoid(mSsoidPreferences.getString("SSOID", null))
                .createLoginObject();
        // Removed before the request, so the method stays off here even if the request fails or is
        // refused.
        mSsoidPreferences.edit().remove(loginMethod).commit();
        send(DELETE_PIN_HASH, object, SecuritySuccessFragment.newInstance(loginMethod, true));
    }

    private void send(String path, LoginObject object, final SecuritySuccessFragment successFragment) {
        mNetworkUtils.postData(UrlUtils.getApiUrl(mJurisdictionIdentifier) + path, object,
                LoginObjectResponse.class, new ApiCallback<LoginObjectResponse>() {
                    @Override
                    public void onSuccess(LoginObjectResponse response) {
                        // If the view went away while the request ran, the answer is dropped.
                        final SecurityOptionsContract.View view = getView();
                        if (view == null) {
                            return;
                        }
                        view.hideDialog();
                        if (response.isOk()) {
                            view.loadFragment(successFragment, SUCCESS_FRAGMENT_TAG);
                        } else {
                            // Any status other than OK closes the screen without the success
                            // screen.
                            view.closeScreen();
                        }
                    }

                    @Override
                    public void onFail(Exception e) {
                        // A failed request is handled like a refused one.
                        final SecurityOptionsContract.View view = getView();
                        if (view != null) {
                            view.hideDialog();
                            view.closeScreen();
                        }
                    }
                });
    }
}
