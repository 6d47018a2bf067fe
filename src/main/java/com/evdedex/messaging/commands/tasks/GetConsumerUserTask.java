package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.Utils.TokenUtils;
import com.evdedex.messaging.model.MessagingUserProfile;

/**
 * Asks the service for the consumer's own profile (by the token's subject; none means the
 * socket's consumer): its id becomes the brand's consumer id and the profile is stored.
 */
public class GetConsumerUserTask extends BaseAmsSocketConnectionTask {

    private final Messaging mController;

    public GetConsumerUserTask(Messaging controller) {
        mController = controller;
    }

    @Override
    public void execute() {
        // The user id comes from the brand's current token. As a CONSUMER request it sets the
        // brand's consumer id before storing the profile, and it ends the task.
        SocketManager.getInstance().send(new GetUserRequest(mController, mBrandId,
                TokenUtils.getConsumerUserId(mController.mAccountsController.getToken(mBrandId)), MessagingUserProfile.UserType.CONSUMER,
                SocketTaskType.GET_CONSUMER_USER));
    }
}
