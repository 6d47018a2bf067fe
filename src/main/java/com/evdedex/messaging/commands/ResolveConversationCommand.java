/*
 * Resolves the active conversation of a target, either locally or through the socket. If no
 * conversation is active it logs and returns. In offline mode it writes closed conversation data
 * with a consumer close reason and the current time, then adds a resolved message once the update
 * finishes in the background; otherwise it sends a resolve request with the conversation's server
 * id.
 */
package com.evdedex.messaging.commands;

import com.evdedex.api.response.types.CloseReason;
import com.evdedex.infra.Command;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.ConversationUtils;
import com.evdedex.messaging.network.socket.requests.ResolveConversationRequest;

import org.jetbrains.annotations.Nullable;

public class ResolveConversationCommand implements Command {

    private static final String TAG = ResolveConversationCommand.class.getSimpleName();

    private final AmsConversations mAmsConversations;
    private String mSocketUrl;
    private String mTargetId;

    /**
     * Defaults to online, so the socket request is used unless setOfflineMode(true) is called
     * before execute.
     */
    private boolean mOfflineMode = false;

    public ResolveConversationCommand(AmsConversations amsConversations, String targetId, @Nullable String socketUrl) {
        mAmsConversations = amsConversations;
        mSocketUrl = socketUrl;
        mTargetId = targetId;
    }

    /**
     * Set the command to work in the offlineMode mode.
     *
     * @param offlineMode true for an offlineMode command
     */
    public void setOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
    }

    @Override
    public void execute() {

        // Nothing is closed or sent when the target has no active conversation.
        if (!mAmsConversations.isConversationActive(mTargetId)) {
            LPMobileLog.w(TAG, "No open conversation found. aborting resolve conversation command");
            return;
        }

        Conversation conversation = mAmsConversations.getConversation(mTargetId);

        if (mOfflineMode) {
            // Copies the current conversation and marks it closed by the consumer at the current
            // time in milliseconds.
            final ConversationData newConversationData = new ConversationData(mTargetId, conversation);
            newConversationData.closeReason = CloseReason.CONSUMER;
            newConversationData.endTs = System.currentTimeMillis();

            mAmsConversations.updateClosedConversation(newConversationData, false)
                    .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                        @Override
                        public void onResult(Conversation conversation) {
                            // Runs after the closed state is stored, adding the resolved message
                            // from the updated conversation's brand, agent, close reason and close
                            // time.
                            ConversationUtils messageUtils = new ConversationUtils(MessagingFactory.getInstance().getController());
                            messageUtils.addResolvedMessage(conversation.getBrandId(), conversation.getConversationServerId(), conversation.getAssignedAgentServerId(),
                                    conversation.getCloseReason(), conversation.getCloseTime(), true, null);
                        }
                    }
                    ).execute();
        } else {
            // Only this online path uses the socket url, which the constructor allows to be null.
            ResolveConversationRequest request = new ResolveConversationRequest(mSocketUrl, conversation.getConversationServerId());
            SocketManager.getInstance().send(request);
        }
    }
}
