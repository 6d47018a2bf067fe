package com.evdedex.infra.utils;

import android.text.TextUtils;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;

/**
 * Version strings are compared as dot-separated numbers, with the host version taken from Infra.
 */
public class VersionUtils {

    public static final String TAG = VersionUtils.class.getSimpleName();
    /**
     * Check if the given version is valid or not, meaning make sure we the version from the server is smaller than
     * the current SDK version.
     */
    public static boolean isValidSdkVersion(String receivedSDKVersion) {
        String hostVersion = Infra.instance.getHostVersion();
        // An empty or null version on either side compares as 0, so the check passes.
        Integer res = versionCompare(hostVersion, receivedSDKVersion, TAG);
        if(res < 0) {
            LPMobileLog.w(TAG, "isValidSdkVersion: Current SDK version (" + hostVersion +
                            ") is smaller than the one from the server (" + receivedSDKVersion + "). ");
            return false;
        }
        LPMobileLog.d(TAG, "isValidSdkVersion: Version check is OK");
        return true;

    }

    public static boolean isVersionsEqual(String versionA, String versionB) {
        Integer res = versionCompare(versionA, versionB, TAG);
        // An empty or null version counts as equal to any other.
        return res == 0;

    }

    /**
     * Compare 2 version names (x.y.z...).
     * @return  1 : if version1 is higher then version2
     * 0 : both are equal, or one of them is null or empty
     * -1 : if version1 is lower then version2
     */

    private static Integer versionCompare(String version1, String version2, String logTag) throws NullPointerException {
        int i = 0;
        if (logTag != null) {
            LPMobileLog.d(logTag, "versionCompare str1 " + version1);
            LPMobileLog.d(logTag, "versionCompare str2 " + version2);
        }
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            LPMobileLog.w(TAG, "versionCompare: one of the compared version is null or empty");
            return 0;
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");

        // compare until different number will be found
        while (i < parts1.length && i < parts2.length && parts1[i].equals(parts2[i])) {
            i++;
        }
        if (i < parts1.length && i < parts2.length) {
            // Integer.valueOf throws NumberFormatException if the first differing segment is not
            // numeric.
            int diff = Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i]));
            return Integer.signum(diff);
        }
        // With equal prefixes, the longer version is higher: "3.2" vs "3.2.1" gives signum(2 - 3)
        // = -1.
        return Integer.signum(parts1.length - parts2.length);
    }
}
