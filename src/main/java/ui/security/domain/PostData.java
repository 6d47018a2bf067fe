package ui.security.domain;

import domain.jurisdiction.JurisdictionIdentifier;

import util.UrlUtils;

/**
 * The form posted to the identity service's pinlogin: the hashed credential, the device's UDI,
 * the product and where to go after the login.
 */
public class PostData {

    private final String mPin;
    private final String mPinToken;
    private final String mStartedGame;
    private final String mRedirectMethod;
    private final JurisdictionIdentifier mJurisdictionIdentifier;

    /**
     * @param pin            the credential hashed with the UDI
     * @param pinToken       the UDI the hash was made with
     * @param startedGame    the page to open after the login
     * @param redirectMethod how the service sends the browser there; left out when empty
     */
    public PostData(String pin, String pinToken, String startedGame, String redirectMethod,
                    JurisdictionIdentifier jurisdictionIdentifier) {
        mPin = pin;
        mPinToken = pinToken;
        mStartedGame = startedGame;
        mRedirectMethod = redirectMethod;
        mJurisdictionIdentifier = jurisdictionIdentifier;
    }

    /**
     * @return the url-encoded form body
     */
    @Override
    public String toString() {
        final StringBuilder body = new StringBuilder();
        // Every value is url-encoded, so an & or = inside a value cannot split or add fields. The
        // field order is pin, pinToken, product, url.
        body.append("pin=").append(UrlUtils.encodeUrl(mPin))
                .append("&pinToken=").append(UrlUtils.encodeUrl(mPinToken))
                .append("&product=").append(UrlUtils.encodeUrl("sample-android-app-" + mJurisdictionIdentifier.getJurisdiction()))
                .append("&url=").append(UrlUtils.encodeUrl(mStartedGame));
        // Null and "" are handled the same way, because NewLaunch.getRedirectMethod returns ""
        // when nothing was kept.
        if (mRedirectMethod != null && !mRedirectMethod.isEmpty()) {
            body.append("&redirectMethod=").append(UrlUtils.encodeUrl(mRedirectMethod));
        }
        return body.toString();
    }
}
