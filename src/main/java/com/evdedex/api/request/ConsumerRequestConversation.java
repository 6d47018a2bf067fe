/*
 * Builds the consumer's request for a new conversation. The constructor stores the app, routing
 * and optional campaign data. toJson then fills the inherited body with a conversation context,
 * the app context, the TTR name, brand and skill, and attaches it under "body". Which context type
 * is sent depends on whether complete campaign data is present.
 */
package com.evdedex.api.request;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.utils.LanguageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsumerRequestConversation extends RequestConversation {

    private static final String ENGAGEMENT_ID = "engagementId";
    private static final String LANG = "lang";
    private static final String VISITOR_ID = "visitorId";
    private static final String SHARK_CONTEXT = "SharkContext";
    private static final String MOBILE_APP_CONTEXT = "MobileAppContext";
    private static final String CAMPAIGN_INFO = "campaignInfo";
    private static final String CONTEXT = "context";
    private static final String CONVERSATION_CONTEXT_KEY = "conversationContext";
    private static final String CAMPAIGN_ID = "campaignId";
    private static final String BRAND_ID = "brandId";
    private static final String SKILL_ID = "skillId";
    private static final String SESSION_ID = "sessionId";
    private static final String TTR_DEF_NAME = "ttrDefName";
    public static final String INTERACTION_CONTEXT_ID = "interactionContextId";
    private static final String APP_ID = "APP_ID";

    public TTRType ttrType;
    public String appId;
    public String brandId;
    public String skillId;

    public CampaignInfo mCampaignInfo;
    public ConsumerRequestConversation(String appId, TTRType ttrType, String brandId, String skillId, @Nullable CampaignInfo campaignInfo) {
        this.ttrType = ttrType;
        this.appId = appId;
        this.brandId = brandId;
        this.skillId = skillId;
        this.mCampaignInfo = campaignInfo;
    }


    @Override
	protected void toJson(JSONObject requestJson) throws JSONException {
    	JSONObject app = new JSONObject();
    	app.put(APP_ID, appId);
        JSONObject contextType = new JSONObject();
        // Campaign data counts only when it has both a campaign id and an engagement id. Without
        // either, the plain mobile app context is sent and no campaignInfo is added.
        if (mCampaignInfo == null || mCampaignInfo.getCampaignId() == null || mCampaignInfo.getEngagementId() == null) {
            contextType.put(JSON_KEY_TYPE, MOBILE_APP_CONTEXT);
        }else {
            JSONObject campaignInfo = new JSONObject();
            campaignInfo.put(CAMPAIGN_ID, mCampaignInfo.getCampaignId());
            campaignInfo.put(ENGAGEMENT_ID, mCampaignInfo.getEngagementId());

            body.put(CAMPAIGN_INFO, campaignInfo);
            contextType.put(JSON_KEY_TYPE, SHARK_CONTEXT);

            // An empty context id is skipped here, while the session and visitor ids below are
            // only checked for null, so an empty string for them is still sent.
            if (!TextUtils.isEmpty(mCampaignInfo.getContextId())) {
                contextType.put(INTERACTION_CONTEXT_ID, mCampaignInfo.getContextId());
            }

            if (mCampaignInfo.getSessionId() != null) {
                contextType.put(SESSION_ID, mCampaignInfo.getSessionId());
            }

            if (mCampaignInfo.getVisitorId() != null) {
                contextType.put(VISITOR_ID, mCampaignInfo.getVisitorId());
            }
        }

        contextType.put(LANG, LanguageUtils.getLocale(null, null));

        body.put(CONVERSATION_CONTEXT_KEY, contextType);
        body.put(CONTEXT, app);
		// ttrType must be non-null; its enum constant name is sent as is.
		body.put(TTR_DEF_NAME, ttrType.name());
        body.put(BRAND_ID, brandId);
        // A null or empty skill id is sent as the number -1. For example, skillId "" gives
        // "skillId": -1, while "42" is sent as the string "42".
        if (TextUtils.isEmpty(skillId)){
            body.put(SKILL_ID, -1);
        } else {
            body.put(SKILL_ID, skillId);
        }
		requestJson.put(JSON_KEY_BODY, body);
	}

    public String getMessageType() {
        return "cm.ConsumerRequestConversation";
    }
}
