/*
 * Takes a consumer message from storage to the socket. execute stores a PENDING row under the open
 * conversation's id or the target's pending id, then onMessageStored, a hook subclasses override,
 * tries to publish it. When a conversation is open, publishing goes straight to it. Otherwise,
 * with the socket ready, commands for the same target gather in a static map shared by all
 * instances, a single NewConversationRequest is sent, and its reply releases all of them together.
 * Each send registers its event id in the message timeout queue under the request id.
 */
package com.evdedex.messaging.commands;

import android.support.annotation.NonNull;

import com.evdedex.infra.Command;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.UniqueID;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.network.socket.requests.NewConversationRequest;
import com.evdedex.messaging.network.socket.requests.SendMessageRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a consumer's text: stored first (PENDING, shown at once), then published in the open
 * conversation, or in a new one asked for with the engagement's campaign; a message written while
 * that one is being opened is published in it once it is open. Without a socket, or when no
 * conversation opens, it stays PENDING.
 */
public class SendMessageCommand implements Command {

    private static final String TAG = SendMessageCommand.class.getSimpleName();
    /** By target, the messages (by event id) waiting for the conversation being opened for it. */
    private static final Map<String, Map<String, SendMessageCommand>> sWaitingForConversation = new HashMap<>();

    protected final Messaging mController;
    protected final String mBrandId;
    protected final String mTargetId;
    protected final MaskedMessage mMessage;
    /**
     * Generated once in the constructor; it serves as the stored row's event id, the waiting-map
     * key and the request's event id, which ties them together.
     */
    protected String mEventId;

    public SendMessageCommand(Messaging controller, String brandId, String targetId, MaskedMessage message) {
        mController = controller;
        mBrandId = brandId;
        mTargetId = targetId;
        mMessage = message;
        mEventId = UniqueID.createUniqueMessageEventId();
    }

    @Override
    public void execute() {
        addMessageToDBAndSend(mEventId, mMessage);
    }

    protected void addMessageToDBAndSend(String eId, MaskedMessage msg) {
        Conversation conversation = mController.amsConversations.getConversation(mTargetId);
        // With no open conversation the row takes the target's pending id, so it can be stored and
        // shown before any conversation exists.
        String conversationId = conversation != null ? conversation.getConversationServerId() : AmsMessages.getPendingConversationId(mTargetId);
        MessagingChatMessage message = new MessagingChatMessage(mController.getOriginatorId(mTargetId), msg.getDbMessage(), getMessageTime(),
                conversationId, eId, getMessageType(), MessagingChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
        // Publishing starts only from the post-query callback, once the row id is known, so the
        // stored row exists before anything is sent.
        mController.amsMessages.addMessage(message, true).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long rowId) {
                onMessageStored(rowId);
            }
        }).execute();
    }

    protected MessagingChatMessage.MessageType getMessageType() {
        return MessagingChatMessage.MessageType.CONSUMER;
    }

    protected void onMessageStored(long rowId) {
        sendMessageIfConversationOpen();
    }

    protected long getMessageTime() {
        return System.currentTimeMillis();
    }

    protected void sendMessageIfConversationOpen() {
        Conversation conversation = mController.amsConversations.getConversation(mTargetId);
        if (conversation != null) {
            send(conversation.getConversationServerId());
        } else if (!mController.mConnectionController.isSocketReady(mBrandId)) {
            LPMobileLog.i(TAG, "socket not open: message " + mEventId + " stays pending");
        } else {
            // The check and the insert share one lock, so among several commands for one target
            // only the first creates the map and sends the conversation request; later ones just
            // join it.
            synchronized (sWaitingForConversation) {
                Map<String, SendMessageCommand> waiting = sWaitingForConversation.get(mTargetId);
                if (waiting != null) {
                    // by event id: a message sent again while it waits is published once
                    waiting.put(mEventId, this);
                    return;
                }
                // LinkedHashMap keeps the order in which messages joined, so they are published in
                // that order once the conversation opens.
                waiting = new LinkedHashMap<>();
                waiting.put(mEventId, this);
                sWaitingForConversation.put(mTargetId, waiting);
            }
            // Sent after the lock is released, so the socket call never holds it.
            SocketManager.getInstance().send(new NewConversationRequest(mController, mTargetId, mBrandId, mController.getCampaignInfo(mBrandId))
                    .setResponseCallBack(new ICallback<String, Exception>() {
                        @Override
                        public void onSuccess(String conversationId) {
                            // stopWaiting removes the target's whole group, so a later message for
                            // this target starts a fresh request instead of joining a finished
                            // one.
                            for (SendMessageCommand waiting : stopWaiting()) {
                                waiting.send(conversationId);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // On failure the group is cleared as well; each message is only logged
                            // and stays PENDING.
                            for (SendMessageCommand waiting : stopWaiting()) {
                                LPMobileLog.w(TAG, "no conversation for message " + waiting.mEventId + ": " + exception.getMessage());
                            }
                        }
                    }));
        }
    }

    /**
     * False when no conversation request is outstanding for the target, or when the message is not
     * among those waiting on it.
     */
    public static boolean isWaitingForConversation(String targetId, String eventId) {
        synchronized (sWaitingForConversation) {
            Map<String, SendMessageCommand> waiting = sWaitingForConversation.get(targetId);
            return waiting != null && waiting.containsKey(eventId);
        }
    }

    private Collection<SendMessageCommand> stopWaiting() {
        synchronized (sWaitingForConversation) {
            return sWaitingForConversation.remove(mTargetId).values();
        }
    }

    private void send(String conversationServerId) {
        SendMessageRequest request = createMessageRequest(mController, mBrandId, mTargetId, conversationServerId, mEventId);
        // The event id is queued under the request id, cast to int, before the request goes out,
        // so the entry is in place when it is sent.
        mController.amsMessages.mMessageTimeoutQueue.add((int) request.getRequestId(), mEventId);
        SocketManager.getInstance().send(request);
    }

    @NonNull
    protected SendMessageRequest createMessageRequest(Messaging controller, String brandId, String targetId, String conversationServerId, String eventIdToUse) {
        return new SendMessageRequest(controller, eventIdToUse, targetId, brandId, conversationServerId, mMessage.getServerMessage());
    }
}
