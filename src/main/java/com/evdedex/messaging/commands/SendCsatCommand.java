/*
 * Sends a customer satisfaction rating and a yes/no value for a conversation as one socket
 * request.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.Command;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.network.socket.requests.CsatRequest;

/**
 * Command to send CSAT request
 */

public class SendCsatCommand implements Command {
    private static final String TAG = SendCsatCommand.class.getSimpleName();

    private String mSocketUrl;
    private String mConversationID;
    private int mRate;
    private int mYesNoValue;

    public SendCsatCommand(String socketUrl, String conversationID, int rate, int yesNoValue) {
        mSocketUrl = socketUrl;
        mConversationID = conversationID;
        mRate = rate;
        mYesNoValue = yesNoValue;
    }


    @Override
    public void execute() {
        // Values are passed as given with no range check; the request is handed to the shared
        // socket manager.
        CsatRequest request = new CsatRequest(mSocketUrl, mConversationID, mRate,mYesNoValue);
        SocketManager.getInstance().send(request);
    }

}
