/*
 * Tracks which conversations have a messaging-event subscription and tells a waiting task, by
 * local broadcast, when the first event for a conversation arrives. addSubscription sends the
 * subscribe request once per conversation and marks it as waiting; onReceivedEvent broadcasts
 * success and clears that mark, and onError broadcasts failure on the same action. shouldUpdateUI
 * hands out the UI flag given at subscription.
 */
package com.evdedex.messaging.commands.tasks

import android.os.Bundle
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest

class MessagingEventSubscriptionManager {
    /**
     * Key present means subscribed; true means still waiting for the first event, false means that
     * event was already reported.
     */
    private var subscribedConversation = HashMap<String, Boolean>()
    private var subscribedConversationUIUpdate = HashMap<String, Boolean>()

    fun addSubscription(
        controller: Messaging,
        brandID: String,
        conversationId: String,
        fromSeq: Int = 0,
        updateUI: Boolean
    ) {
        val connectionUrl = controller.mAccountsController.getConnectionUrl(brandID)
        // A repeat call for the same conversation sends nothing and keeps the earlier updateUI
        // flag.
        if (!subscribedConversation.containsKey(conversationId)) {
            LPMobileLog.w(
                "SubscriptionManager",
                "Adding Subscribe for conversationId: $conversationId from seq: $fromSeq"
            )
            subscribedConversation[conversationId] = true
            subscribedConversationUIUpdate[conversationId] = updateUI

            val request = SubscribeMessagingEventsRequest(
                connectionUrl,
                conversationId,
                fromSeq
            )
            SocketManager.getInstance().send(request)
        } else {
            LPMobileLog.w(
                "SubscriptionManager",
                "Adding Subscribe for conversationId: $conversationId Subscription already exists!"
            )
        }
    }

    /**
     * Whether the conversation was subscribed since the last clearAllSubscriptions.
     */
    fun isSubscribed(conversationId: String) = subscribedConversation.containsKey(conversationId)

    fun onReceivedEvent(conversationId: String): Boolean {
        // Unknown conversations count as false, so only the first event after addSubscription
        // broadcasts and returns true.
        val shouldSendBroadcast = subscribedConversation[conversationId] ?: false
        if (shouldSendBroadcast) {
            LPMobileLog.w(
                "SubscriptionManager",
                "onReceivedEvent! sending intent notification received for conversationId: $conversationId"
            )
            //Send an intent so the task will finish
            val extras = Bundle()
            extras.putBoolean(
                SUCCESS,
                true
            )
            // The action is the constant plus the id, e.g. MESSAGE_EVENT_COMPLETED followed by c1,
            // giving each conversation its own action.
            LocalBroadcast.sendBroadcast(
                MESSAGE_EVENT_COMPLETED + conversationId,
                extras
            )
            subscribedConversation[conversationId] = false
        }
        return shouldSendBroadcast
    }

    fun shouldUpdateUI(conversationId: String): Boolean {
        val updateUI = subscribedConversationUIUpdate[conversationId]
        // The flag is returned once and then forced to true: updateUI false yields false on the
        // first call and true after; an unknown id likewise yields false, then true.
        subscribedConversationUIUpdate[conversationId] = true
        return updateUI ?: false
    }

    /**
     * Only the subscription map is cleared; UI flags stay until a new addSubscription overwrites
     * them.
     */
    fun clearAllSubscriptions(){
        subscribedConversation.clear()
    }

    companion object {
        //Intent to come back
        @JvmStatic
        val SUCCESS = "TASK_SUCCESS"
        @JvmStatic
        val ERROR_MESSAGE = "TASK_ERROR_MESSAGE"
        @JvmStatic
        val MESSAGE_EVENT_COMPLETED = "MESSAGE_EVENT_COMPLETED"

        fun onError(conversationId: String) {
            val extras = Bundle()
            extras.putBoolean(
                SUCCESS,
                false
            )
            LocalBroadcast.sendBroadcast(
                MESSAGE_EVENT_COMPLETED + conversationId,
                extras
            )
        }
    }
}
