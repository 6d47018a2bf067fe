/*
 * Base conversation request of type cm.RequestConversation. Its toJson adds nothing, so on its own
 * it sends only the envelope fields, and subclasses supply the body. Response pulls the
 * conversation id from the reply body.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestConversation extends AbstractRequest {
	public static final String CONVERSATION_ID = "conversationId";
	
	public static final String REQUEST_CONVERSATION_TYPE = "cm.RequestConversation";
	
	public RequestConversation(){
	}

	public String getMessageType() {
		return REQUEST_CONVERSATION_TYPE;
	}

	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {
	}
	
	public static class Response extends AbstractResponse<Response.Body>{

		public static final String REQUEST_CONVERSATION_RESPONSE_TYPE = "cm.RequestConversationResponse";
		
		public static class Body{
			public String conversationId;
		}
		
		Body body;
		
		public Response(JSONObject json) throws JSONException {
			super(json);
			this.body = new Body();
			JSONObject bodyJson = json.getJSONObject(JSON_KEY_BODY);
			// Both body and conversationId are required; if either is missing, JSONException is
			// thrown.
			body.conversationId = bodyJson.getString(CONVERSATION_ID);
		}

		@Override
		public Body getBody() {
			return body;
		}

	}
	


}
