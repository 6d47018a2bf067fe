/*
 * Holds the page, session and visitor ids shared by monitoring responses, and is open so
 * LPEngagementResponse can extend it.
 */
package com.evdedex.monitoring.sdk.responses

import com.evdedex.monitoring.model.EngagementWithSession

open class LPSdeResponse(
    var pageId: String,
    val sessionId: String? = null,
    val visitorId: String? = null
) {

    constructor(engagementWithSession: EngagementWithSession) : this(
        pageId = engagementWithSession.pageId,
        sessionId = engagementWithSession.sessionId,
        visitorId = engagementWithSession.visitorId
    )

    /**
     * Null ids print as "null" in this text.
     */
    override fun toString(): String {
        return "pageId=$pageId, sessionId=$sessionId, visitorId=$visitorId"
    }
}
