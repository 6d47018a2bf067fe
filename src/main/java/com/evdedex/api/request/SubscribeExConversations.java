/*
 * Builds a cqm.SubscribeExConversations request from constructor arguments and parses its reply.
 * The constructor only stores the filter values in public fields. toJson later copies them into
 * the inherited body object, turning marker numbers into JSON null, and nests that body under the
 * body key of the outgoing JSON. The nested Response reads the subscriptionId from the reply body
 * and rejects replies that lack one. That id is what UnsubscribeExConversations later sends back.
 */
package com.evdedex.api.request;

import android.text.TextUtils;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to conversation updates.
 * The response body carries the {@link Response.Body#subscriptionId} of the new subscription.
 */
public class SubscribeExConversations extends AbstractRequest {

    private static final String TAG = SubscribeExConversations.class.getSimpleName();
    private static final String SUBSCRIBE_EX_CONVERSATIONS_TYPE = "cqm.SubscribeExConversations";
    private static final String BODY_CONSUMER_ID = "consumerId";
    private static final String BODY_MAX_LAST_UPDATE_TIME = "maxLastUpdatedTime";
    private static final String BODY_MIN_LAST_UPDATE_TIME = "minLastUpdatedTime";
    private static final String BODY_AGENT_IDS = "agentIds";
    private static final String BODY_BRAND_ID = "brandId";
    private static final String BODY_MAX_TTR = "maxETTR";
    private static final String BODY_CONV_STATE = "convState";
    public long maxLastUpdatedTime;
    public long minLastUpdatedTime;
    public String[] agentIds;
    public String brandId;
    public int maxETTR;
    public String[] convState;
    public String consumerId = null;

    /**
     * @param consumerId         – Consumer ID.
     * @param maxLastUpdatedTime – Maximum last updated time, -1 sends null.
     * @param minLastUpdatedTime – Minimum last updated time, -1 sends null.
     * @param agentIds           – Agent IDs.
     * @param brandId            – Brand ID.
     * @param maxETTR            – Maximum ETTR, values of 0 or less send null.
     * @param convState          – Conversation states.
     */
    public SubscribeExConversations(String consumerId, long maxLastUpdatedTime, long minLastUpdatedTime, String[] agentIds, String brandId, int maxETTR, String[] convState) {
        super();
        this.maxLastUpdatedTime = maxLastUpdatedTime;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.agentIds = agentIds;
        this.brandId = brandId;
        this.maxETTR = maxETTR;
        this.convState = convState;
        this.consumerId = consumerId;

    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {

        // A value of -1 means no bound and becomes JSON null, while any other value is sent as is,
        // so 0 gives "maxLastUpdatedTime": 0.
        body.put(BODY_MAX_LAST_UPDATE_TIME, this.maxLastUpdatedTime != -1 ? this.maxLastUpdatedTime : JSONObject.NULL);
        body.put(BODY_MIN_LAST_UPDATE_TIME, this.minLastUpdatedTime != -1 ? this.minLastUpdatedTime : JSONObject.NULL);
        JSONArray agents = new JSONArray();
        // agentIds must not be null, or this loop throws NullPointerException; an empty array
        // sends an empty agentIds list.
        for (int i = 0; i < agentIds.length; i++) {
            agents.put(agentIds[i]);
        }
        body.put(BODY_AGENT_IDS, agents);
        // With Android's org.json, putting a null value removes the key, so a null consumerId or
        // brandId leaves that key out instead of sending null.
        body.put(BODY_CONSUMER_ID, this.consumerId);
        body.put(BODY_BRAND_ID, this.brandId);
        // Unlike the time fields, any value of 0 or less means unset: maxETTR 0 or -5 sends null,
        // while 30 sends 30.
        body.put(BODY_MAX_TTR, this.maxETTR > 0 ? this.maxETTR : JSONObject.NULL);
        JSONArray convStateArr = new JSONArray();
        // The same rule as agentIds applies: convState must be non-null.
        for (int i = 0; i < convState.length; i++) {
            convStateArr.put(convState[i]);
        }

        body.put(BODY_CONV_STATE, convStateArr);
        json.put(JSON_KEY_BODY, body);
    }

    @Override
    public String getMessageType() {
        return SUBSCRIBE_EX_CONVERSATIONS_TYPE;
    }


    public static class Response extends AbstractResponse {


        public static final String SUBSCRIPTION_ID = "subscriptionId";
        public final static String SUBSCRIBE_EX_CONVERSATIONS_RESPONSE_TYPE = "cqm.SubscribeExConversationsResponse";
        Body body = new Body();

        public Response(JSONObject json) throws JSONException {
            super(json);
            JSONObject bodyJson = json.getJSONObject(JSON_KEY_BODY);
            // getString throws JSONException when the key is absent, and the empty check below
            // rejects an empty id, so a constructed Response always holds a non-empty
            // subscriptionId.
            body.subscriptionId = bodyJson.getString(SUBSCRIPTION_ID);
            if (TextUtils.isEmpty(body.subscriptionId))
                throw new JSONException("no subscription id");

        }

        @Override
        public Object getBody() {
            return body;
        }

        public static class Body {


            public String subscriptionId;

        }


    }
}
