/*
 * Requests a page of messages for one dialog and parses the returned content events. toJson fills
 * the inherited body with the dialog id, the sequence bounds and an optional limit. Response
 * accepts either a bare array or an object whose body is that array, and keeps each entry that
 * parses.
 */
package com.evdedex.api.request;

import com.evdedex.api.exception.BadMessageException;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.infra.log.LPMobileLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryMessages extends AbstractRequest {
	private static final String QUERY_MESSAGES_TYPE = ".ams.ms.QueryMessages";
	
	public static final String BODY = "body";
	public static final String DIALOG_ID = "dialogId";
	public static final String MAX_QUANTITY = "maxQuantity";
	public static final String OLDER_THAN_SEQUENCE = "olderThanSequence";
	public static final String NEWER_THAN_SEQUENCE = "newerThanSequence";

	public static final String EVENT = "event"; 
	public static final String ORIGINATOR_ID = "originatorId";
	public static final String SERVER_TIMESTAMP = "serverTimestamp";

	public static final String SEQUENCE = "sequence";
	

	public String dialogId;
	public int maxQuantity;
	public long olderThanSequence;
	public long newerThanSequence;


	/**
	 * Pass -1 for maxQuantity or olderThanSequence to leave that limit out of the request.
	 */
	public QueryMessages(String dialogId, int maxQuantity, long olderThanSequence, long newerThanSequence) {
		this.dialogId = dialogId;
		this.maxQuantity = maxQuantity;
		this.olderThanSequence = olderThanSequence;
		this.newerThanSequence = newerThanSequence;
	}

	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {
		body.put(DIALOG_ID, dialogId);
		// -1 means no limit, so the key is omitted. newerThanSequence below is always sent, even
		// when it is -1.
		if (maxQuantity != -1){
			body.put(MAX_QUANTITY, maxQuantity);
		}
		if (olderThanSequence != -1){
			body.put(OLDER_THAN_SEQUENCE, olderThanSequence);
		}
		body.put(NEWER_THAN_SEQUENCE, newerThanSequence);
		requestJson.put(BODY, body);
	}
	
	@Override
    public String getMessageType() {
		return QUERY_MESSAGES_TYPE;
	}

	public static class Response extends AbstractResponse {

		private static final String TAG = "QueryMessagesResponse";

		public static final String QUERY_MESSAGES_RESPONSE_TYPE = ".ams.ms.QueryMessages$Response";

		ArrayList<ContentEventNotification> body;

		/**
		 * For a reply that is just the array of events; no envelope is passed to the base class.
		 */
		public Response(JSONArray content) throws JSONException {
			super(null);

			parseContent(content);
		}

		public Response(JSONObject json) throws JSONException {
			super(json);
			parseContent(json.getJSONArray(JSON_KEY_BODY));
		}


		/**
		 * An entry that throws BadMessageException is logged and skipped, so the list can be
		 * shorter than the array: 5 entries with 1 bad one give 4 items. Other JSONExceptions
		 * still abort parsing.
		 */
		private void parseContent(JSONArray content) throws JSONException {
			this.body = new ArrayList<ContentEventNotification>(content.length());
			for (int i=0; i<content.length();i++){
				try{
					body.add(new ContentEventNotification(content.getJSONObject(i)));
				} catch (BadMessageException e) {
					LPMobileLog.w(TAG, "Bad message: " + e.getMessage());
				}
			}
		}

		@Override
		public ArrayList<ContentEventNotification> getBody() {
			return body;
		}
	}
}
