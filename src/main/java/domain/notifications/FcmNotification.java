package domain.notifications;

import android.content.Intent;

import java.util.Map;

/**
 * A push sent to the app: a title, a text, and a page to open; promotions come with type
 * "promotion". A push of the marketing server also carries its delivery id and the user key it
 * was sent for.
 */
public class FcmNotification {

    /**
     * The same keys serve the push data and the Intent extras, so fromData, putInto and fromIntent
     * carry all six values across unchanged.
     */
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_URL = "url";
    static final String KEY_TYPE = "type";
    static final String KEY_DELIVERY_ID = "deliveryId";
    static final String KEY_USER_KEY = "userKey";
    /**
     * The type is compared ignoring case, so "Promotion" also counts.
     */
    private static final String TYPE_PROMOTION = "promotion";

    private final String title;
    private final String message;
    private final String url;
    private final String type;
    private final String deliveryId;
    private final String userKey;

    FcmNotification(String title, String message, String url, String type, String deliveryId, String userKey) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.type = type;
        this.deliveryId = deliveryId;
        this.userKey = userKey;
    }

    /**
     * A key missing from the push data leaves that field null.
     */
    static FcmNotification fromData(Map<String, String> data) {
        return new FcmNotification(data.get(KEY_TITLE), data.get(KEY_MESSAGE), data.get(KEY_URL), data.get(KEY_TYPE),
                data.get(KEY_DELIVERY_ID), data.get(KEY_USER_KEY));
    }

    static FcmNotification fromIntent(Intent intent) {
        return new FcmNotification(intent.getStringExtra(KEY_TITLE), intent.getStringExtra(KEY_MESSAGE),
                intent.getStringExtra(KEY_URL), intent.getStringExtra(KEY_TYPE),
                intent.getStringExtra(KEY_DELIVERY_ID), intent.getStringExtra(KEY_USER_KEY));
    }

    /**
     * Returns the same intent for chaining. Null fields are put as null extras, which fromIntent
     * reads back as null.
     */
    Intent putInto(Intent intent) {
        return intent.putExtra(KEY_TITLE, title).putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_URL, url).putExtra(KEY_TYPE, type)
                .putExtra(KEY_DELIVERY_ID, deliveryId).putExtra(KEY_USER_KEY, userKey);
    }

    public boolean isMarketingPromotion() {
        return TYPE_PROMOTION.equalsIgnoreCase(type);
    }

    /**
     * The marketing server's delivery id, null when the push did not come from it.
     */
    Integer getDeliveryId() {
        // deliveryId must be decimal text within int range: "1234" gives 1234. Other text throws
        // NumberFormatException.
        return deliveryId == null ? null : Integer.valueOf(deliveryId);
    }

    String getUserKey() {
        return userKey;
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
