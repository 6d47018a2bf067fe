/*
 * Lets page script toggle full-screen mode of the hosting activity's window by flipping
 * FLAG_FULLSCREEN in its layout attributes.
 */
package lantevio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

public class StatusBarInterface {

    private Activity activity;
    /**
     * Captured once at construction from the window; each call edits and reapplies this same
     * object.
     */
    private WindowManager.LayoutParams layoutParams;
    public static final String JS_INTERFACE = "PPBStatusBar";

    public StatusBarInterface(Activity activity) {
        this.activity = activity;
        layoutParams = this.activity.getWindow().getAttributes();
    }

    @JavascriptInterface
    public void hideStatusBar(final boolean shouldHideStatusBar) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // the window's live attributes are changed on the UI thread only
                if (shouldHideStatusBar) {
                    // Sets or clears only the FULLSCREEN bit; every other flag keeps its value.
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }
                activity.getWindow().setAttributes(layoutParams);
                // Cleared on every call, whether hiding or showing.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        });
    }
}
