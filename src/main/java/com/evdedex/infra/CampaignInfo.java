/*
 * Immutable holder of the campaign, engagement, context, session and visitor ids for one
 * engagement.
 */
package com.evdedex.infra;

/**
 * The engagement a conversation is opened for (ids from monitoring's getEngagement).
 */
public class CampaignInfo {

    /**
     * These are boxed Long values, so either id may be null when it is not known.
     */
    private final Long mCampaignId;
    private final Long mEngagementId;
    private final String mContextId;
    private final String mSessionId;
    private final String mVisitorId;

    public CampaignInfo(Long campaignId, Long engagementId, String contextId, String sessionId, String visitorId) {
        mCampaignId = campaignId;
        mEngagementId = engagementId;
        mContextId = contextId;
        mSessionId = sessionId;
        mVisitorId = visitorId;
    }

    public Long getCampaignId() {
        return mCampaignId;
    }

    public Long getEngagementId() {
        return mEngagementId;
    }

    public String getContextId() {
        return mContextId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getVisitorId() {
        return mVisitorId;
    }
}
