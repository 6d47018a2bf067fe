/*
 * Builds the socket request that subscribes to one conversation's messaging events, writing the
 * conversation id as dialogId and an optional starting sequence into the body; its Response
 * carries no payload.
 */
package com.evdedex.api.request

import com.evdedex.api.response.AbstractResponse
import org.json.JSONException
import org.json.JSONObject

class SubscribeMessagingEvents(val convId: String, val fromSeq: Int? = 0) : AbstractRequest() {
    private val requestType: String = "ms.SubscribeMessagingEvents"
    override fun getMessageType(): String {
        return requestType
    }

    @Throws(JSONException::class)
    override fun toJson(json: JSONObject?) {
        if (null != body) {
            body!!.put("dialogId", convId)
            // A null fromSeq leaves the key out of the body, while the default 0 is sent as 0.
            fromSeq?.let {
                body!!.put("fromSeq", it)
            }
        }
        json?.put(JSON_KEY_BODY, body)
    }

    class Response @Throws(JSONException::class) constructor(var json: JSONObject) :
        AbstractResponse<Unit>(json) {
        override fun getBody() {}
    }
}
