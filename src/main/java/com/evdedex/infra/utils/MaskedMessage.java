package com.evdedex.infra.utils;

/**
 * A message as stored and shown (dbMessage) and as sent to the service (serverMessage).
 */
public class MaskedMessage {

    private final String mDbMessage;
    private final String mServerMessage;

    /**
     * Callers here pass the same text as both when nothing is masked.
     */
    public MaskedMessage(String dbMessage, String serverMessage) {
        mDbMessage = dbMessage;
        mServerMessage = serverMessage;
    }

    public String getDbMessage() {
        return mDbMessage;
    }

    public String getServerMessage() {
        return mServerMessage;
    }
}
