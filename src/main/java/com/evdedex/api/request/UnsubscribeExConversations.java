/*
 * Builds a cqm.UnsubscribeExConversations request that ends a subscription by sending back the
 * subscriptionId from a SubscribeExConversations response, placed in the inherited body under the
 * body key.
 */
package com.evdedex.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Request Ends the subscription.
 */

public class UnsubscribeExConversations extends AbstractRequest {

    public static final String TAG = UnsubscribeExConversations.class.getSimpleName();
    private static final String SUBSCRIPTION_ID = "subscriptionId";
    private String subscriptionId = null;

    /**
     * @param subscriptionId – Subscription ID received in SubscribeExConversationsResponse
     * {@link SubscribeExConversations.Response.Body#subscriptionId}
     */
    public UnsubscribeExConversations(String subscriptionId) {
        super();
        this.subscriptionId = subscriptionId;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {

        // A null id leaves the key out of the body, since org.json removes keys put with a null
        // value.
        body.put(SUBSCRIPTION_ID, this.subscriptionId);
        json.put(JSON_KEY_BODY, body);
    }

    @Override
    public String getMessageType() {
        return "cqm.UnsubscribeExConversations";
    }


}
