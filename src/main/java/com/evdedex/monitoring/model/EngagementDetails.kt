/*
 * Maps one engagement entry in a JSON object onto an EngagementDetails, reading every field
 * through optString so that missing keys never throw. The companion's invoke lets callers write
 * EngagementDetails(json) as if it were a second constructor, and EngagementWithSession uses it
 * for each element of its array.
 */
package com.evdedex.monitoring.model

import org.json.JSONObject

class EngagementDetails(val campaignId: String,
                        val engagementId: String,
                        val engagementRevision: String,
                        val contextId: String,
                        var conversationId: String? = null,
                        var status: String? = null,
                        var connectorId: String) {
    companion object {
        /**
         * Missing keys come back from optString as empty strings, so conversationId and status are
         * never null on this path even though the properties allow it.
         */
        operator fun invoke(engagementDetailsJson: JSONObject): EngagementDetails {
            val campId = engagementDetailsJson.optString(ModelKeyNames.CAMPAIGN_ID)
            val engId = engagementDetailsJson.optString(ModelKeyNames.ENGAGEMENT_ID)
            val engRev = engagementDetailsJson.optString(ModelKeyNames.ENGAGEMENT_REVISION)
            val contextId = engagementDetailsJson.optString(ModelKeyNames.CONTEXT_ID)
            val conversationId = engagementDetailsJson.optString(ModelKeyNames.CONVERSATION_ID)
            val status = engagementDetailsJson.optString(ModelKeyNames.STATUS)
            val connectorId = engagementDetailsJson.optString(ModelKeyNames.CONNECTOR_ID)
            return EngagementDetails(campId, engId, engRev, contextId, conversationId, status, connectorId)
        }
    }

    override fun toString(): String {
        return "{campainId=$campaignId, engagementId=$engagementId, engagementRevision=$engagementRevision, contextId=$contextId, conversationId=$conversationId, status=$status, connectorId=$connectorId}"
    }
}
