/*
 * Bundles one chat message with the agent avatar and nickname shown beside it and a file message,
 * in package-private fields read directly within this package.
 */
package com.evdedex.infra.messaging_ui.view.adapter;

import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.MessagingChatMessage;

public class ChatMessageRow {

    MessagingChatMessage mMessagingChatMessage;
    String mAgentAvatar;
    String mAgentNickName;
    FileMessage mFileMessage;

    /**
     * Stores each argument as given, with no null checks, so any field may be null.
     */
    public ChatMessageRow(MessagingChatMessage messagingChatMessage, String agentAvatar, String agentNickName, FileMessage fileMessage) {
        mMessagingChatMessage = messagingChatMessage;
        this.mAgentAvatar = agentAvatar;
        this.mAgentNickName = agentNickName;
        this.mFileMessage = fileMessage;
    }

}
