/*
 * Base for requests sent with message type ms.GenerateURL. Subclasses supply the JSON body, and
 * the nested Response turns a reply's required "body" object into a BaseGenerateURLResponse.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.BaseGenerateURLResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseGenerateURL extends AbstractRequest {

	public static final String BASE_GENERATE_URL_TYPE = "ms.GenerateURL";

	/**
	 * Redeclared abstract so each concrete subclass must write its own body.
	 */
	@Override
	protected abstract void toJson(JSONObject requestJson) throws JSONException;

	@Override
	protected String getMessageType() {
		return BASE_GENERATE_URL_TYPE;
	}

	public static class Response extends AbstractResponse<BaseGenerateURLResponse> {

		public static final String BASE_GENERATE_URL_RESPONSE_TYPE = ".ams.ms.BaseGenerateURL$Response";
		private static final String TAG = "GenerateURLForUploadFile-Response";

		BaseGenerateURLResponse body;

		/**
		 * Throws JSONException when the reply has no "body" object.
		 */
		public Response(JSONObject jsonObject) throws JSONException {
			super(jsonObject);
			JSONObject jsonBody = jsonObject.getJSONObject(JSON_KEY_BODY);
			this.body = new BaseGenerateURLResponse(jsonBody);
		}

		public BaseGenerateURLResponse getBody() {
			return body;
		}
	}
}
