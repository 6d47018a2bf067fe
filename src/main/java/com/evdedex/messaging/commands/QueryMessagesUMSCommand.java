/*
 * Subscribes to a conversation's message events from a stored sequence number and reports the
 * outcome through a local broadcast instead of a direct reply. execute hands brand, conversation
 * server id, start sequence and the updateUI flag to the subscription manager. setResponseCallBack
 * stores the task callback in the base class and registers a receiver for the completion action of
 * this conversation. Because the receiver is registered only in setResponseCallBack, a completion
 * broadcast sent before that call is not seen by this command.
 */
package com.evdedex.messaging.commands;

import android.content.Context;
import android.content.Intent;

import com.evdedex.infra.LocalBroadcastReceiver;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager;

public class QueryMessagesUMSCommand extends BasicQueryMessagesCommand {

    //region members
    private static final String TAG = QueryMessagesUMSCommand.class.getSimpleName();
    private static final int CHUNK = 1000;
    private static final int INFINITY = -2;

    private int lastServerSequence;
    private int lastCurrentSequence;
    private int unreadMessages;
    private LocalBroadcastReceiver mLocalBroadcastReceiver ;

    // endregion members

    // region Public methods
    public QueryMessagesUMSCommand(Messaging controller,
                                   String brandId,
                                   String conversationID,
                                   String targetId,
                                   int sequence, boolean updateUI) {

        super(controller, brandId, conversationID, targetId, updateUI);
        // Starting sequence for the subscription; -1 is accepted here and rewritten in execute.
        lastCurrentSequence = sequence;
    }

    @Override
    public void execute() {
        // A sequence of -1 is turned into 0, so the subscription starts from the first message;
        // for example -1 becomes 0, while 7 stays 7.
        if (lastCurrentSequence == -1) {
            lastCurrentSequence = 0;
        }

        LPMobileLog.d(TAG, "Sending query messages from sequence " + lastCurrentSequence);

        controller.getMessagingEventSubscriptionManager().addSubscription(controller,brandID,conversationServerId,lastCurrentSequence, updateUI);
    }

    @Override
    public void setResponseCallBack(BaseAmsSocketConnectionCallback socketConnectionCallback)
    {
        super.setResponseCallBack(socketConnectionCallback);

        // The receiver is built only on the first call, with its action fixed to the completion
        // event name plus this conversation server id; later calls re-register the same receiver.
        if(mLocalBroadcastReceiver==null) {
            mLocalBroadcastReceiver = new LocalBroadcastReceiver.Builder()
                    .addAction(MessagingEventSubscriptionManager.Companion.getMESSAGE_EVENT_COMPLETED() + conversationServerId)
                    .build(new LocalBroadcastReceiver.IOnReceive() {
                        @Override
                        public void onBroadcastReceived(Context context, Intent data) {
                            // Unregistering before handling means each registration delivers at
                            // most one completion broadcast.
                            mLocalBroadcastReceiver.unregister();
                            LPMobileLog.d(TAG, "Got Message Event notification for conversation id : " + conversationServerId + "sending call back finished successfully");
                            // A missing SUCCESS extra reads as false and is reported as a
                            // QUERY_MESSAGES error whose message comes from the ERROR_MESSAGE
                            // extra.
                            if (data.getBooleanExtra(MessagingEventSubscriptionManager.Companion.getSUCCESS(), false)) {
                                mResponseCallBack.onTaskSuccess();
                            }
                            else
                            {
                                mResponseCallBack.onTaskError(SocketTaskType.QUERY_MESSAGES,
                                        new Exception(data.getStringExtra(MessagingEventSubscriptionManager.Companion.getERROR_MESSAGE())));
                            }
                        }
                    })

            ;
        }

        mLocalBroadcastReceiver.register();
    }


}
