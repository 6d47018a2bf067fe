package domain.notifications;

import android.content.Intent;

import java.util.Map;

/**
 * A push sent to the app: a title, a text, and a page to open; promotions come with type
 * "promotion".
 */
public class FcmNotification {

    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_URL = "url";
    static final String KEY_TYPE = "type";
    private static final String TYPE_PROMOTION = "promotion";

    private final String title;
    private final String message;
    private final String url;
    private final String type;

    FcmNotification(String title, String message, String url, String type) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.type = type;
    }

    static FcmNotification fromData(Map<String, String> data) {
        return new FcmNotification(data.get(KEY_TITLE), data.get(KEY_MESSAGE), data.get(KEY_URL), data.get(KEY_TYPE));
    }

    static FcmNotification fromIntent(Intent intent) {
        return new FcmNotification(intent.getStringExtra(KEY_TITLE), intent.getStringExtra(KEY_MESSAGE),
                intent.getStringExtra(KEY_URL), intent.getStringExtra(KEY_TYPE));
    }

    Intent putInto(Intent intent) {
        return intent.putExtra(KEY_TITLE, title).putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_URL, url).putExtra(KEY_TYPE, type);
    }

    public boolean isMarketingPromotion() {
        return TYPE_PROMOTION.equalsIgnoreCase(type);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
