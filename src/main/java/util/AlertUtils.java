package util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.valtero.R;

import domain.notifications.FcmNotification;

/**
 * The main screen's alerts: the offline snackbar and the pushes received while the app is open.
 */
public class AlertUtils {

    public static Snackbar showNoInternetConnectionSnackbar(Activity activity, View view) {
        // LENGTH_INDEFINITE keeps it on screen until dismissed, so the caller must keep the
        // returned snackbar to hide it.
        Snackbar snackbar = Snackbar.make(view, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        return snackbar;
    }

    /**
     * A promotion offers to open its page in the web view.
     */
    public static void showPromotion(final WebView webView, final FcmNotification notification) {
        AlertDialog.Builder builder = builder(webView, notification);
        // With a url, OK loads it in the web view and Cancel only closes. Without a url there is
        // just OK.
        if (!Utils.isStringEmpty(notification.getUrl())) {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> webView.loadUrl(notification.getUrl()))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        } else {
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    public static void showMessage(WebView webView, FcmNotification notification) {
        builder(webView, notification).setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
    }

    private static AlertDialog.Builder builder(WebView webView, FcmNotification notification) {
        // Built on the web view's context, so the dialog appears over the screen that holds that
        // web view.
        return new AlertDialog.Builder(webView.getContext())
                .setTitle(notification.getTitle())
                .setMessage(notification.getMessage());
    }
}
