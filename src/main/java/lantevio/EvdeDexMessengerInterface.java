/*
 * Exposes one JavaScript-callable method that forwards a messenger name from the page to the
 * shared EvdeDexHandler, together with the activity given at construction.
 */
package lantevio;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import ui.live_person.EvdeDexHandler;

public class EvdeDexMessengerInterface {

    public static final String JS_INTERFACE = "BFWrapper";
    private Activity mContext;

    public EvdeDexMessengerInterface(Activity context) {
        mContext = context;
    }

    @JavascriptInterface
    public void openMessenger(String messenger){
        EvdeDexHandler.INSTANCE.openMessengerSelected(mContext, messenger);
    }
}
