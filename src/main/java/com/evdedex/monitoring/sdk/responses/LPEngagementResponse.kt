/*
 * Carries an engagement result to callers: the page, session and visitor ids from LPSdeResponse
 * plus the list of engagement details.
 */
package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementDetails
import com.evdedex.monitoring.model.EngagementWithSession

class LPEngagementResponse(
    pageId: String,
    sessionId: String? = null,
    visitorId: String? = null,
    var engagementDetailsList: List<EngagementDetails>? = null
) : LPSdeResponse(pageId, sessionId, visitorId) {

    /**
     * Built from a parsed EngagementWithSession, copying its ids and its details list as they are.
     */
    constructor(engagementWithSession: EngagementWithSession) : this(
        pageId = engagementWithSession.pageId,
        sessionId = engagementWithSession.sessionId,
        visitorId = engagementWithSession.visitorId,
        engagementDetailsList = engagementWithSession.engagementDetailsList
    )

    override fun toString(): String {
        return "${super.toString()}, enagementDetails=$engagementDetailsList"
    }
}
