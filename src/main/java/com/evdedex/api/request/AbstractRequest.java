/*
 * Serializes a request into a JSON envelope. toJsonString writes the transaction id, the
 * subclass's message type and the kind "req", then lets the subclass add its own fields, normally
 * under "body".
 */
package com.evdedex.api.request;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRequest {
	private static final String TAG = "AbstractRequest";

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_KIND = "kind";
	
	protected static final String JSON_KEY_BODY = "body";
	protected static final String JSON_KEY_TYPE = "type";
	
	
	/**
	 * Shared per instance, so calling toJsonString again on the same request reuses and refills
	 * this object.
	 */
	protected JSONObject body = new JSONObject();
	
	protected abstract void toJson(JSONObject requestJson) throws JSONException;
	
	protected abstract String getMessageType();
	
	public String toJsonString(long transactionId){
		JSONObject requestJson = new JSONObject();
		try{
			requestJson.put(JSON_KEY_ID, transactionId);
			requestJson.put(JSON_KEY_TYPE, getMessageType());
			requestJson.put(JSON_KEY_KIND, "req");
			
			toJson(requestJson);
			
		} catch (JSONException e) {
		}
		return requestJson.toString();
	}
}
