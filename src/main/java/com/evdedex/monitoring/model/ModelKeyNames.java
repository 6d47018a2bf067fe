/*
 * Holds string keys, such as engagementId and conversationId, that name monitoring identifiers and
 * a status value. The fields are static, so every caller shares one copy.
 */
package com.evdedex.monitoring.model;

public class ModelKeyNames {
    public static String ENGAGEMENT_ID = "engagementId";
    public static String ENGAGEMENT_REVISION = "engagementRevision";
    public static String ENGAGEMENT_DETAILS = "engagementDetails";
    public static String CAMPAIGN_ID = "campaignId";
    public static String PAGE_ID = "pageId";
    public static String VISITOR_ID = "visitorId";
    public static String SESSION_ID = "sessionId";
    public static String CONTEXT_ID = "contextId";
    public static String CONNECTOR_ID = "connectorId";
    public static String CONVERSATION_ID = "conversationId";
    public static String STATUS = "status";
}
