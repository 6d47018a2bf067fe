/*
 * Resends a voice message whose row already exists in the database. The given event id replaces
 * the base command's one, addMessageToDBAndSend updates that row to QUEUED rather than inserting,
 * then looks up its row id in the background and reports it with the file row id to the callback.
 * getMessageTime returns the original time instead of a new one.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.MessagingChatMessage;

public class ReSendVoiceCommand extends SendVoiceCommand {

    public static final String TAG = ReSendVoiceCommand.class.getSimpleName();

    //region members
    private long mOriginalMessageTime;
    private long mFileRowId;
    //endregion members

    /**
     * CTOR
     */
    public ReSendVoiceCommand(Messaging controller, String brandId,
                              String targetId,
                              String conversationId,
                              String agentId,
                              String localFilePath,
                              String recordingId,
                              MaskedMessage serverMessage,
                              long fileRowId,
                              long originalMessageTime,
                              String serverUrl,
                              String eventIdToUse
    ) {
        super(controller,
                brandId,
                targetId,
                conversationId,
                agentId,
                localFilePath,
                recordingId,
                serverMessage,
                serverUrl);
        mFileRowId = fileRowId;
        mOriginalMessageTime = originalMessageTime;
        // Assigned after super so the resend reuses the existing message's event id, which both
        // the state update and the row lookup depend on.
        mEventId = eventIdToUse;
    }



    @Override
    protected void addMessageToDBAndSend(String eId, MaskedMessage msg) {
        //set the message to be queued
        mController.amsMessages.updateMessageState(mEventId, mTargetId, eId, MessagingChatMessage.MessageState.QUEUED);
        // The row id arrives asynchronously on a background query; until onResult runs,
        // mMessageRowId keeps its earlier value.
        mController.amsMessages.getRowIdByEventId(mEventId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long rowId) {
                mMessageRowId = rowId;
                
                // notify the callback that the file was added to the DB
                if (mCallback != null) {
                    // The callback is optional; with no callback the row id is stored but nobody
                    // is notified.
                    mCallback.onFileAddedToDB(mMessageRowId, mFileRowId);
                }
            }
        }).execute();
    }

    @Override
    protected long getMessageTime(){
        // Returns the time passed to the constructor, so resending does not move the message to
        // the current time.
        return mOriginalMessageTime;
    }
}
