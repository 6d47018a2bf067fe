/*
 * In-memory chat message. The constructor passes the stored text through
 * DBEncryptionHelper.decrypt with the given encryption version and keeps the result. Local id,
 * content type, event id, conversation id and server sequence can be set or changed later through
 * setters.
 */
package com.evdedex.infra.model;

import com.evdedex.infra.controller.DBEncryptionHelper;
import com.evdedex.infra.utils.EncryptionVersion;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Message {
    private static final String TAG = "Message";

    /**
     * Bundle key under which view holders such as UiUnreadIndicatorViewHolder look up replacement
     * text.
     */
    public static final String EXTRA_MESSAGE_TEXT = "EXTRA_MESSAGE_TEXT";

    /**
     * Local id, 0 until setMessageId is called.
     */
    private long mId;
    private String mOriginatorId;
    private String mMessage;
    private long mTimeStamp;
    private String mConversationId;
    private String mContentType = "text/plain";
    private String mEventId;
    /**
     * Stays -1 until setServerSequence assigns a value.
     */
    private int mServerSequence = -1;


    public Message(String originatorId, String message, long timeStamp, String conversationId, String eventId, EncryptionVersion encryptionVersion) {
        mOriginatorId = originatorId;
        mMessage = DBEncryptionHelper.decrypt(encryptionVersion, message);
        mTimeStamp = timeStamp;
        mConversationId = conversationId;
        mEventId = eventId;
    }

    @Override
    public String toString() {
        // Leaves out the local id and the content type.
        return String.format("Message %s\nConversation id %s\nTimeStamp %s\nEventId %s\nServerSequence %s\nOriginatorId %s",
                mMessage, mConversationId, mTimeStamp, mEventId, mServerSequence, mOriginatorId);
    }

    public long getLocalId() {
        return mId;
    }

    public void setMessageId(long id) {
        mId = id;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getFullTimeString() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mTimeStamp);
        // Uses the device's default time zone and locale, with a new formatter on each call. It
        // gives weekday, month name, day, year, then "at" and 12-hour time with AM/PM.
        return new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a").format(cal.getTime());
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getServerSequence() {
        return mServerSequence;
    }

    public String getOriginatorId() {
        return mOriginatorId;
    }

    public void setConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setEventId(String eventId) {
        this.mEventId = eventId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setServerSequence(int serverSequence) {
        mServerSequence = serverSequence;
    }
}
