/*
 * Carries a text message that contains a URL, plus preview data for that URL, and serializes it as
 * a JSON string. The sending side sets only the caption and the URL. The receiving side fills all
 * six fields from JSON, using the same keys that getMessage writes, so a received message
 * serializes back under the keys it was read from.
 */
package com.evdedex.api.request.message;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provision of building the data structure of the URL message.
 */

public class JsonPublishMessage extends BasePublishMessage {

    /**
     * Debug Tag
     */
    private static final String TAG = JsonPublishMessage.class.getCanonicalName();

    /**
     * Json Keys
     */
    private static final String KEY_JSON_HEADER = "message_with_url";
    private static final String KEY_JSON_TAG_TITLE = "title";
    private static final String KEY_JSON_TAG_DESCRIPTION = "description";
    private static final String KEY_JSON_TAG_IMAGE_URL = "image_url";
    private static final String KEY_JSON_TAG_MESSAGE = "original_message";
    private static final String KEY_JSON_TAG_URL = "original_url_to_parse";
    private static final String KEY_JSON_TAG_SITE_NAME = "site_name_url_to_parse";

    private String mSiteName;
    private String mTitle;
    private String mDescription;
    private String mCurrentImageURL;
    private String mCurrentUrl;
    private String mCaption;

    /**
     * @param message    - Text Message
     * @param currentUrl - URL inside message
     */
    public JsonPublishMessage(String message, String currentUrl) {

        // Both arguments must be non-null, since trim is called on them. Title, description, image
        // URL and site name stay null, so getMessage leaves them out.
        mCaption = message.trim();
        mCurrentUrl = currentUrl.trim();

    }

    public JsonPublishMessage(JSONObject jsonData) {
        // optString gives an empty string for each absent key, so every field is non-null after
        // this constructor, unlike after the text constructor.
        mTitle = jsonData.optString(KEY_JSON_TAG_TITLE);
        mDescription = jsonData.optString(KEY_JSON_TAG_DESCRIPTION);
        mCurrentImageURL = jsonData.optString(KEY_JSON_TAG_IMAGE_URL);
        mCaption = jsonData.optString(KEY_JSON_TAG_MESSAGE);
        mCurrentUrl = jsonData.optString(KEY_JSON_TAG_URL);
        mSiteName = jsonData.optString(KEY_JSON_TAG_SITE_NAME);
    }

    @Override
    public String getMessage() {
        JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_JSON_TAG_TITLE, mTitle);
                jsonObject.put(KEY_JSON_TAG_DESCRIPTION, mDescription);
                jsonObject.put(KEY_JSON_TAG_IMAGE_URL, mCurrentImageURL);
                jsonObject.put(KEY_JSON_TAG_MESSAGE, mCaption);
                jsonObject.put(KEY_JSON_TAG_URL, mCurrentUrl);
                jsonObject.put(KEY_JSON_TAG_SITE_NAME, mSiteName);
            } catch (JSONException e) {
                LPMobileLog.d(TAG, "getMessage - Can't create URL message:");
            }
        // Unlike the file message, the result is the JSON text rather than the object.
        return jsonObject.toString();
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.JSON;
    }

    @Override
    public String getMessageText() {
        // Only the caption feeds the display text; the preview fields do not.
        return this.getMessageTextWithoutSpecialChars(mCaption);
    }

    public String getCaption() {
        return mCaption;
    }
}
