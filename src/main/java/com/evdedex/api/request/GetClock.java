/*
 * Asks for the server clock. The request carries an empty body, and Response reads
 * body.currentTime as a long.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClock extends AbstractRequest {

	private static final String TAG = "GetClock";
	public static final String GET_CLOCK_TYPE = "GetClock";
	public static final String CURRENT_TIME = "currentTime";

	protected void toJson(JSONObject requestJson) throws JSONException {
		// A local object that shadows the inherited body field, so each call sends a fresh empty
		// body.
		JSONObject body = new JSONObject();
		requestJson.put(JSON_KEY_BODY, body);
	}

	@Override
	public String getMessageType() {
		return GET_CLOCK_TYPE;
	}

	public static class Response extends AbstractResponse<Response.Body> {

		public static String GET_CLOCK_RESPONSE_TYPE = "GetClockResponse";

		public Body body;

		public Response(JSONObject json) throws JSONException {
			super(json);
			body = new Body();
			JSONObject bodyJson = json.getJSONObject(JSON_KEY_BODY);
			// currentTime is required; a missing or non-numeric value throws JSONException.
			body.currentTime = bodyJson.getLong(CURRENT_TIME);
		}

		@Override
		public GetClock.Response.Body getBody() {
			return body;
		}

		public static class Body {
			public long currentTime;
		}
	}
}
