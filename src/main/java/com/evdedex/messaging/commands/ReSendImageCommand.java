/*
 * Resends an image message that already has a database row, instead of creating a new one. The
 * given event id replaces the one the base command holds, addMessageToDBAndSend marks that row
 * QUEUED and fetches its row id on a background query, and getMessageTime returns the original
 * message time.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.MessagingChatMessage;

public class ReSendImageCommand extends SendImageCommand {

    private final static String TAG = ReSendImageCommand.class.getSimpleName();

    private long mOriginalMessageTime;

    private long mFileRowId;


    public ReSendImageCommand(Messaging controller, String brandId,
                              String targetId,
                              String conversationId,
                              String agentId,
                              String localImagePath,
                              String preview,
                              String eventIdToUse,
                              MaskedMessage serverMessage,
                              long originalMessageTime,
                              long fileRowId
    ) {
        super(controller,
                brandId,
                targetId,
                conversationId,
                agentId,
                localImagePath,
                preview,
                serverMessage);
        mOriginalMessageTime = originalMessageTime;
        mFileRowId = fileRowId;
        // Set after the super constructor so it replaces the base command's event id;
        // addMessageToDBAndSend relies on it to find the existing row.
        mEventId = eventIdToUse;
    }


    @Override
    protected void addMessageToDBAndSend(String eId, MaskedMessage msg) {
        //set the message to be queued
        mController.amsMessages.updateMessageState(mEventId, mTargetId, eId, MessagingChatMessage.MessageState.QUEUED);
        // mMessageRowId is set only when this background query returns, so it is not available
        // right after the method exits.
        mController.amsMessages.getRowIdByEventId(mEventId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long rowId) {
                mMessageRowId = rowId;

                // notify the callback that the file was added to the DB
                if (mCallback != null) {
                    // Passes the looked-up message row id together with the file row id given at
                    // construction.
                    mCallback.onFileAddedToDB(mMessageRowId, mFileRowId);
                }
            }
        }).execute();
    }

    @Override
    protected long getMessageTime(){
        // Keeps the original time so the resent image keeps its place in the conversation rather
        // than getting the current time.
        return mOriginalMessageTime;
    }
}
