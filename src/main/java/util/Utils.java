/*
 * Static helpers for null and empty checks, dp-pixel conversion, package lookup, deep-link host
 * checks and document-link detection, plus one instance method that needs a Context to read a
 * country list resource. The static methods keep no state; only isValidCountry uses the stored
 * context.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valtero.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kotlin.text.Regex;

public class Utils {

    private Context context;

    public Utils(Context context) {
        this.context = context;
    }

    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException(object + " must not be null!");
        }
        return object;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not found, and the
            // catch turns that into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isValidCountry(String countryName) {
        List<String> countryList = Arrays.asList(context.getResources().getStringArray(R.array.available_countries));
        // The match is exact and case-sensitive against the available_countries string array.
        return countryList.contains(countryName);
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        // densityDpi divided by 160 gives the scale factor. At 480 dpi the factor is 3, so 8 dp
        // becomes 24 px.
        return dp * (resources.getDisplayMetrics().densityDpi / 160f);
    }

    public static int dp8(Context context) {
        // The int cast truncates, so a fractional pixel result is rounded toward zero.
        return (int) convertDpToPixel(8, context);
    }

    public static int dp16(Context context) {
        return (int) convertDpToPixel(16, context);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        return px / (resources.getDisplayMetrics().densityDpi / 160f);
    }

    public static boolean isDeeplinkDevEnv(Intent intent) {
        if (intent != null && intent.getData() != null) {
            String host = intent.getData().getHost();
            // This is a substring match on the host, so any host containing nxt or gmmaster
            // counts.
            return host != null && (host.contains("nxt") || host.contains("gmmaster"));
        }
        return false;
    }

    public static byte[] toByteArray(List<Byte> byteList) {
        byte[] byteArray = new byte[byteList.size()];
        int i = 0;
        for (byte b : byteList) {
            // Unboxing a null element throws NullPointerException.
            byteArray[i++] = b;
        }
        return byteArray;
    }

    public static boolean areStringsEqual(String a, String b) {
        // null and the empty string count as equal here, unlike with Objects.equals alone.
        return (isStringEmpty(a) && isStringEmpty(b)) || Objects.equals(a, b);
    }

    public static boolean isStringEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isRegexEmpty(Regex r) {
        // The pattern text from toString is what gets checked for emptiness.
        return r == null || isStringEmpty(r.toString());
    }

    public static boolean isMarketVersion(Context context) {
        return true;
    }

    public static boolean isDocument(String url) {
        final String[] docExtensions = {".txt",".pdf",".doc",".docx",".rtf"};
        try{
            URI uri = new URI(url);
            for (String extension : docExtensions) {
                // Only the path is checked, so query strings and fragments do not hide an
                // extension; the match is case-sensitive, so ".PDF" is not detected. A link without
                // a path (mail, phone) is no document.
                if (uri.getPath() != null && uri.getPath().endsWith(extension)) {
                    return true;
                }
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            // A URL that cannot be parsed is treated as not a document.
            return false;
        }
        return false;
    }
}
