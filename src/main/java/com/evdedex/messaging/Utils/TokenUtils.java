/*
 * Reads claims from a JWT by splitting it on dots and URL-safe Base64-decoding the second segment
 * as UTF-8 JSON. isJwtExpired compares exp against the current time plus a configured buffer, and
 * the two id getters read sub either from the nested lp.ext object or from the top level. Empty,
 * short or unparsable tokens give false or an empty string rather than an exception.
 */
package com.evdedex.messaging.Utils;

import android.text.TextUtils;
import android.util.Base64;

import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging.R;

import java.util.Date;

import org.json.JSONObject;

public class TokenUtils {

    public static final String TAG = TokenUtils.class.getSimpleName();
    /**
     * Buffer in seconds, where -1 means not yet loaded; the first isJwtExpired call fills it from
     * Configuration and later calls reuse that value.
     */
    private static int jwtExpirationBuffer = -1;

    /**
     * compares jwt expirationDate with buffer from Configuration.
     * returns true if requested JWT is expired.
     */
    public static boolean isJwtExpired(String jwt) {
        // load the buffer from the configuration only once
        if (jwtExpirationBuffer == -1) {
            jwtExpirationBuffer = Configuration.getInteger(R.integer.lp_messaging_buffer_expiration_seconds);
        }
        if (TextUtils.isEmpty(jwt))
            return false;

        LPMobileLog.d(TAG + "_LoginFlow", "jwt exists, checking if expired..");

        String[] split = jwt.split("\\.");
        if (split.length < 3) {
            return false;
        }

        try {
            byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
            String text = new String(data, "UTF-8");
            JSONObject jwtJson = new JSONObject(text);
            // Both exp and iat are required: getLong throws if either is missing, and the catch
            // below then makes the method return false.
            long expDate = jwtJson.getLong("exp"); // get the expiration date
            long iat = jwtJson.getLong("iat");

            // exp is in seconds, so it is scaled to milliseconds to match System.currentTimeMillis
            // in isGoingToExpire.
            expDate = expDate * 1000;
            LPMobileLog.d(TAG + "_LoginFlow", "expiration = " + new Date(expDate).toString());

            LPMobileLog.d(TAG + "_LoginFlow", "iat = " + new Date(iat * 1000).toString());

            if (isGoingToExpire(expDate)) {
                LPMobileLog.d(TAG + "_LoginFlow", "JWT is expired or about to.. ");
                return true;
            } else {
                LPMobileLog.d(TAG + "_LoginFlow", "JWT is still valid ");
                return false;
            }
        } catch (Exception e) {
            LPMobileLog.e(TAG, e);
        }

        return false;
    }

    private static boolean isGoingToExpire(long expiration) {

        int bufferInMillis = jwtExpirationBuffer * 1000;

        // Example: a 30 s buffer gives 30000 ms; with now at 1000000 ms and an expiration of
        // 1020000 ms, 1030000 > 1020000, so the token counts as expiring.
        return System.currentTimeMillis() + bufferInMillis > expiration;
    }

    public static String getOriginalConsumerIdFromJWT(String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            return "";
        }

        LPMobileLog.d(TAG + "_LoginFlow", "Getting original consumerId from jwt");
        String[] split = jwt.split("\\.");
        if (split.length < 3) {
            return "";
        }

        try {
            byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
            String text = new String(data, "UTF-8");
            JSONObject jwtJson = new JSONObject(text);
            // If lp.ext is absent, the method falls through to an empty string.
            JSONObject childObject = jwtJson.optJSONObject("lp.ext");
            if (childObject != null) {
                return childObject.optString("sub");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return "";
    }

    /**
     * Getting "sub" from JWT
     */
    public static String getConsumerUserId(String jwt) {
        if (TextUtils.isEmpty(jwt)) {
            return "";
        }

        LPMobileLog.d(TAG + "_LoginFlow", "Getting original consumerId from jwt");
        String[] split = jwt.split("\\.");
        if (split.length < 3) {
            return "";
        }

        try {
            byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
            String text = new String(data, "UTF-8");
            JSONObject jwtJson = new JSONObject(text);
            // Reads sub from the top level, unlike getOriginalConsumerIdFromJWT; optString gives
            // an empty string when sub is absent.
            return jwtJson.optString("sub");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
