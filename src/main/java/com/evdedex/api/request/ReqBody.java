/*
 * Defines a request with an empty body under type .ReqBody, and StringResp, a reply whose body is
 * a plain string.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqBody extends AbstractRequest {

	private static final String TAG = "ReqBody";

	public static final String REQ_BODY_TYPE = ".ReqBody";

	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {
		requestJson.put(JSON_KEY_BODY, new JSONObject());
	}

	@Override
	public String getMessageType() {
		return REQ_BODY_TYPE;
	}
	
	public static class StringResp extends AbstractResponse<String>{
		/**
		 * Reply type that GenerateUploadTokenRequest gives its own status code handler.
		 */
		public static final String REQ_BODY_RESPONSE_TYPE = "StringResponse";
		
		String body;

		public StringResp(JSONObject jsonObject) throws JSONException {
			super(jsonObject);
			// Throws JSONException when the reply has no body.
			this.body = jsonObject.getString(JSON_KEY_BODY);
		}

		@Override
		public String getBody() {
			return body;
		}
		
	}

}
