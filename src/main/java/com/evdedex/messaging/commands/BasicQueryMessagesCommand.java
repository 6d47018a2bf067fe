/*
 * Base for commands that query a conversation's messages. The constructor keeps the controller,
 * brand, conversation server id and updateUI flag for subclasses. setResponseCallBack stores the
 * socket callback.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.Command;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;

/**
 * Brings a conversation's messages from the service; the callback hears when they are in.
 */
public abstract class BasicQueryMessagesCommand implements Command {

    protected final Messaging controller;
    protected final String brandID;
    protected final String conversationServerId;
    protected final boolean updateUI;
    protected BaseAmsSocketConnectionCallback mResponseCallBack;

    public BasicQueryMessagesCommand(Messaging controller, String brandId, String conversationId, String targetId, boolean updateUI) {
        this.controller = controller;
        this.brandID = brandId;
        this.conversationServerId = conversationId;
        this.updateUI = updateUI;
    }

    /**
     * mResponseCallBack stays null unless this is called, so set it before the command runs if its
     * outcome matters.
     */
    public void setResponseCallBack(BaseAmsSocketConnectionCallback socketConnectionCallback) {
        mResponseCallBack = socketConnectionCallback;
    }
}
