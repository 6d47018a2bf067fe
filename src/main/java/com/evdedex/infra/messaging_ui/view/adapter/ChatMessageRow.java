package com.evdedex.infra.messaging_ui.view.adapter;

import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.MessagingChatMessage;

/**
 * Bundles one chat message with the agent avatar, nickname and file data for one row; fields are
 * package-private.
 */
public class ChatMessageRow {

    MessagingChatMessage mMessagingChatMessage;
    String mAgentAvatar;
    String mAgentNickName;
    FileMessage mFileMessage;

    public ChatMessageRow(MessagingChatMessage messagingChatMessage, String mAgentAvatar, String mAgentNickName, FileMessage mFileMessage) {
        mMessagingChatMessage = messagingChatMessage;
        this.mAgentAvatar = mAgentAvatar;
        this.mAgentNickName = mAgentNickName;
        this.mFileMessage = mFileMessage;
    }

}
