/*
 * Static helpers that build jurisdiction-specific URLs, read WebView history and encode URL
 * strings. The URL builders take the current domain pattern from the PreferenceUtils held by the
 * application component. They combine it with the jurisdiction through domainFor, lowercase the
 * result and format it into either a caller's pattern or the build-time identity domain.
 */
package util;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.valtero.BuildConfig;

import domain.jurisdiction.JurisdictionIdentifier;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import ui.GameWrapperApplication;

/**
 * A util class for URL related topics
 */
public class UrlUtils {

    /**
     * Returns the given URL format filled in with the domain of the
     * {@link JurisdictionIdentifier}
     */
    public static String getBaseUrlForJurisdiction(String urlFormat, JurisdictionIdentifier jurisdictionIdentifier) {
        // The domain follows the environment held in PreferenceUtils, so these URLs change after
        // setEnvironment.
        final String domain = GameWrapperApplication.getApplicationComponent()
                .providePreferenceUtils().getCurrentDomain();
        final String countrySpecificUrl = JurisdictionIdentifier.domainFor(
                domain, jurisdictionIdentifier.getJurisdiction()).toLowerCase();
        return String.format(urlFormat, countrySpecificUrl);
    }

    public static String getIdentityDomainUrlForJurisdiction(JurisdictionIdentifier jurisdictionIdentifier) {
        final String domain = GameWrapperApplication.getApplicationComponent()
                .providePreferenceUtils().getCurrentDomain();
        final String domainWithCountry = JurisdictionIdentifier.domainFor(
                domain, jurisdictionIdentifier.getJurisdiction()).toLowerCase();
        return String.format(BuildConfig.IDENTITY_DOMAIN, domainWithCountry);
    }

    public static String getApiUrl(JurisdictionIdentifier jurisdictionIdentifier) {
        return getIdentityDomainUrlForJurisdiction(jurisdictionIdentifier) + "api/";
    }

    public static String getLastUrl(WebView webView) {
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        if (backForwardList.getCurrentIndex() > 0) {
            // Returns the entry just before the current one. At index 0 there is no earlier page,
            // so an empty string is returned.
            return backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
        } else {
            return "";
        }
    }

    public static String encodeUrl(String url) {
        String encodedUrl;
        try {
            // Form encoding escapes the whole string, so "/" becomes %2F and a space becomes +.
            // UTF-8 is a standard charset, so the fallback that returns the input unchanged is not
            // reached in practice.
            encodedUrl = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedUrl = url;
        }
        return encodedUrl;
    }

    public static String decodeUrl(String url) {
        String decodedUrl;
        try {
            // Form decoding also turns + into a space.
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decodedUrl = url;
        }
        return decodedUrl;
    }
}
