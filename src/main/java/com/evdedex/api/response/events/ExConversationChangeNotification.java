/*
 * Parses a conversation-change push into one ConversationData per entry of body.changes. It also
 * supplies the socket handler that turns such a push into calls on the Messaging controller's
 * conversation list. The handler's parse step builds the notification, then handle walks the list
 * in the order the push gave it. A missing required key (body, changes, result,
 * conversationDetails, convId or state) throws JSONException out of the constructor.
 */
package com.evdedex.api.response.events;

import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.ConversationData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's push of conversation changes (state, close reason, end time) for the consumer's
 * conversations subscription.
 */
public class ExConversationChangeNotification extends AbstractResponse<ArrayList<ConversationData>> {

    private static final String TYPE = "cqm.ExConversationChangeNotification";

    private final ArrayList<ConversationData> mConversations = new ArrayList<>();

    public ExConversationChangeNotification(JSONObject json) throws JSONException {
        super(json);
        JSONArray changes = json.getJSONObject(JSON_KEY_BODY).getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject result = changes.getJSONObject(i).getJSONObject("result");
            JSONObject details = result.getJSONObject("conversationDetails");
            ConversationData data = new ConversationData();
            data.conversationId = result.getString("convId");
            data.brandId = details.optString("brandId");
            data.state = details.getString("state");
            data.startTs = details.optLong("startTs");
            // -1 marks a change without an end time; a missing startTs falls back to 0 instead.
            data.endTs = details.optLong("endTs", -1);
            // closeReason stays null when the key is absent. A present value must spell a
            // CloseReason name exactly, or valueOf throws IllegalArgumentException.
            if (details.has("closeReason")) {
                data.closeReason = CloseReason.valueOf(details.getString("closeReason"));
            }
            mConversations.add(data);
        }
    }

    @Override
    public ArrayList<ConversationData> getBody() {
        return mConversations;
    }

    public static String getType() {
        return TYPE;
    }

    /**
     * Each call returns a new handler bound to the given controller, reporting the same type
     * string that getType returns.
     */
    public static BaseResponseHandler getResponseHandler(final Messaging controller) {
        return new BaseResponseHandler<ExConversationChangeNotification, Object>() {
            @Override
            protected ExConversationChangeNotification parse(JSONObject response) throws JSONException {
                return new ExConversationChangeNotification(response);
            }

            @Override
            protected boolean handle(ExConversationChangeNotification data) {
                // Changes are applied one at a time in array order, so a later entry for the same
                // conversation lands after an earlier one.
                for (ConversationData conversation : data.getBody()) {
                    controller.amsConversations.onConversationChanged(conversation);
                }
                return true;
            }

            @Override
            public String getAPIResponseType() {
                return TYPE;
            }
        };
    }
}
