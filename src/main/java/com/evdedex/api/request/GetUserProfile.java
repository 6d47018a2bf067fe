/*
 * Requests a user profile by sending a caller-supplied string as the body, and parses the reply's
 * body object into a UserProfile.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfile extends AbstractRequest {

	private static final String TAG = "GetUserProfile";

	public static final String GET_USER_PROFILE_TYPE = "userprofile.GetUserProfile";
	public static final String BODY = "body";

	/**
	 * A String that hides the inherited JSONObject body, so toJson sends it as a plain string
	 * value.
	 */
	String body;

	public GetUserProfile(String body){
		this.body = body;
	}
	
	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {
		requestJson.put(JSON_KEY_BODY, body);
	}
	
	@Override
	public String getMessageType() {
		return GET_USER_PROFILE_TYPE;
	}



	public static class Response extends AbstractResponse<UserProfile> {

		public static final String GET_USER_PROFILE_RESPONSE_TYPE = "userprofile.GetUserProfileResponse";
		
		UserProfile body;

		public Response(JSONObject jsonObject) throws JSONException {
			super(jsonObject);
			// Throws JSONException when the reply has no body object.
			JSONObject jsonBody = jsonObject.getJSONObject(JSON_KEY_BODY);
			this.body = new UserProfile(jsonBody);
		}

		public UserProfile getBody() {
			return body;
		}
	}

}
