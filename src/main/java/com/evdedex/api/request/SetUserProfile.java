/*
 * Sends a profile update of type userprofile.SetUserProfile, writing the given profile into the
 * inherited body.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserProfile extends AbstractRequest {

	private static final String TAG = "SetUserProfile";
	
	public UserProfile currentProfile;
	
	public SetUserProfile(UserProfile userProfile){
		this.currentProfile = userProfile;
	}

	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {
		// currentProfile must be non-null; its fields go into the shared body before it is
		// attached.
		currentProfile.addToJson(body);
		requestJson.put(JSON_KEY_BODY, body);
	}
	
	public String getMessageType() {
		return "userprofile.SetUserProfile";
	}

}
