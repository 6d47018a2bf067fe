package util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtero.BuildConfig;

/**
 * Opens other apps, the store page of an app, or a page in the browser.
 */
public class ComponentOpener {

    public static void openApp(Context context, String packageName) {
        // This is null when the package is not installed or has no launcher activity. In that case
        // nothing opens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openPlayStore(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    /**
     * The store app when there is one, else the store's web page.
     */
    public static void openPlayStore(Context context, String packageName) {
        try {
            // When no app handles the market uri, startActivity throws and the web store page is
            // opened instead.
            openUri(context, BuildConfig.MARKET_DEEP_URI + packageName);
        } catch (ActivityNotFoundException e) {
            openUri(context, BuildConfig.MARKET_URI + packageName);
        }
    }

    public static void openWebBrowser(Context context, String url) {
        openUri(context, url);
    }

    private static void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Outside openPlayStore, an ActivityNotFoundException reaches the caller when nothing can
        // view the uri.
        context.startActivity(intent);
    }
}
