/*
 * Parses a messaging-event notification body into a list of content-event changes for the
 * notification handler, and records the agent's chat state on the side. The constructor reads the
 * body's changes array once; getBody returns that list, while dialogId and agentChatState are read
 * as fields. A missing body or changes array makes construction throw JSONException.
 */
package com.evdedex.api.response.events

import com.evdedex.api.exception.BadMessageException
import com.evdedex.api.response.AbstractResponse
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.socket.MessagingEventNotificationHandler
import org.json.JSONException
import org.json.JSONObject

class MessagingEventNotification @Throws(JSONException::class) constructor(json: JSONObject) :
    AbstractResponse<ArrayList<ContentEventNotification>>(json) {
    val TAG = "MessagingEventNotification"

    private var changes: ArrayList<ContentEventNotification>

    /** The conversation, also when no change comes (the service has none to send after a subscription). */
    val dialogId: String? = json.getJSONObject(JSON_KEY_BODY).optString("dialogId", null)

    /** The agent's chat state (a ChatStateEvent among the changes, e.g. COMPOSING), or null. */
    var agentChatState: String? = null

    init {
        val changesJson = json.getJSONObject(JSON_KEY_BODY)
            .getJSONArray("changes")
        changes = ArrayList(changesJson.length())
        for (i in 0 until changesJson.length()) {
            val event = changesJson.getJSONObject(i).optJSONObject("event")
            // A ChatStateEvent whose originator role is anything but the consumer, a missing role
            // included, sets agentChatState and stays out of changes; if several come, the last
            // one wins. E.g. [agent COMPOSING, text message] gives agentChatState COMPOSING and
            // one change, while consumer chat states go into the list.
            if (event?.optString("type") == "ChatStateEvent" && changesJson.getJSONObject(i).optJSONObject("originatorMetadata")?.optString("role") != ContentEventNotification.ROLE_CONSUMER) {
                agentChatState = event.optString("chatState")
                continue
            }
            try {
                changes.add(ContentEventNotification(changesJson.getJSONObject(i)))
            } catch (e: BadMessageException) {
                LPMobileLog.w(TAG, "Bad message : " + e.message)
            }
        }
    }

    override fun getBody(): ArrayList<ContentEventNotification> {
        return changes
    }

    companion object {
        val MESSAGING_EVENT_NOTIFICATION_TYPE = "ms.MessagingEventNotification"

        @JvmStatic
        fun getType(): String {
            return MESSAGING_EVENT_NOTIFICATION_TYPE
        }

        @JvmStatic
        fun getResponseHandler(messaging: Messaging): MessagingEventNotificationHandler {
            return MessagingEventNotificationHandler(messaging)
        }
    }
}
