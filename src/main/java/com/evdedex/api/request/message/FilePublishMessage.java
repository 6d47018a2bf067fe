/*
 * Holds the four string fields of a file message and turns them into a JSON object. The values
 * come either from the sender's arguments or from a received JSON object. getMessage writes them
 * back under the same four keys, so the two paths round-trip.
 */
package com.evdedex.api.request.message;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provision of building the data structure of the file message.
 */
public class FilePublishMessage extends BasePublishMessage {

    private static final String TAG = "FilePublishMessage";

    public static final String CAPTION = "caption";
    public static final String RELATIVE_PATH = "relativePath";
    public static final String FILE_TYPE = "fileType";
    public static final String PREVIEW = "preview";

    private String caption;
    private String relativePath;
    private String fileType;
    private String preview;

    public FilePublishMessage(String caption, String relativePath, String fileType, String preview) {
        this.caption = caption;
        this.relativePath = relativePath;
        this.fileType = fileType;
        this.preview = preview;
    }

    public FilePublishMessage(JSONObject jsonData) {

        // A null jsonData leaves all four fields null, and getMessage then omits them, because
        // org.json drops keys put with a null value.
        if (jsonData != null) {
            // optString returns an empty string for a missing key, so the trim below cannot be
            // called on null.
            caption = jsonData.optString(CAPTION);
            caption = caption.trim();
            relativePath = jsonData.optString(RELATIVE_PATH);
            fileType = jsonData.optString(FILE_TYPE);
            preview = jsonData.optString(PREVIEW);
        }
    }

    @Override
    public JSONObject getMessage() {
        JSONObject message = new JSONObject();

        try {
            message.put(CAPTION, caption);
            message.put(RELATIVE_PATH, relativePath);
            message.put(FILE_TYPE, fileType);
            message.put(PREVIEW, preview);
        } catch (JSONException e) {
            LPMobileLog.d(TAG, "Can't create file message:");
        }

        return message;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FILE;
    }

    @Override
    public String getMessageText() {
        // The display text is the caption passed through the inherited special-character helper;
        // the path and type play no part.
        return this.getMessageTextWithoutSpecialChars(caption);
    }

    public String getCaption() {
        return caption;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getFileType() {
        return fileType;
    }

    public String getPreview() {
        return preview;
    }

}
