/*
 * Parses a JSON string into a session record that holds its engagement details. The three id
 * fields are required, while the engagement array is optional and each of its elements goes to the
 * JSON factory of EngagementDetails.
 */
package com.evdedex.monitoring.model

import java.util.ArrayList

import org.json.JSONObject

class EngagementWithSession(val sessionId: String,
                            val visitorId: String,
                            val pageId: String,
                            var engagementDetailsList: MutableList<EngagementDetails>?) {
    companion object {
        operator fun invoke(engagementJson: String): EngagementWithSession {
            var engagementDetailsList: ArrayList<EngagementDetails>? = null
            // Malformed text here, or a missing session, visitor or page key below, throws
            // JSONException, because getString has no fallback.
            val engagementWithSessionJson = JSONObject(engagementJson)
            val sessionId = engagementWithSessionJson.getString(ModelKeyNames.SESSION_ID)
            val visitorId = engagementWithSessionJson.getString(ModelKeyNames.VISITOR_ID)
            val pageId = engagementWithSessionJson.getString(ModelKeyNames.PAGE_ID)
            val engagementArray = engagementWithSessionJson.optJSONArray(ModelKeyNames.ENGAGEMENT_DETAILS)

            // A missing array leaves the list null, while an empty array gives an empty list, so
            // callers must handle both cases.
            if(engagementArray != null) {
                engagementDetailsList = ArrayList<EngagementDetails>(engagementArray.length())
                for (i in 0 until engagementArray.length()) {
                    val engagementDetailsJson = engagementArray.getJSONObject(i)
                    engagementDetailsList.add(EngagementDetails(engagementDetailsJson))
                }
            }
            return EngagementWithSession(sessionId, visitorId, pageId, engagementDetailsList)
        }
    }
}
