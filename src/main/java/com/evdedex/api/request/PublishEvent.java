/*
 * Builds an ms.PublishEvent request for one of three event kinds. Each constructor sets only the
 * fields its kind needs: a content message and event id, a chat state, or an accept status with
 * sequence numbers and optional delivery metadata. toJson switches on the type to write those
 * fields into an event object inside body. Response reads the reply's sequence number, if any.
 */
package com.evdedex.api.request;

import android.support.annotation.Nullable;

import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishEvent extends AbstractRequest {

	public static final String PUBLISH_EVENT_TYPE = "ms.PublishEvent";
	public static final String SUBSCRIPTION_ID = "subscriptionId";
	public static final String DIALOG_ID = "dialogId";
	public static final String EVENT = "event";
	public static final String TYPE = "type";
	public static final String CHAT_STATE = "chatState";
	public static final String SEQUENCE = "sequence";
	public static final String MESSAGE = "message";
	public static final String STATUS = "status";
	private static final String INFO = "info";
	public static final String METADATA = "metadata";
	public static final String SEQUENCE_LIST = "sequenceList";

	public static enum Type {
		ContentEvent, ChatStateEvent, AcceptStatusEvent
	};

	private static final String CONTENT_TYPE = "contentType";
	private static final String CONTENT_ID = "contentId";
	private ContentType contentType;
	private Type type;
	private String eventId;
	private static final String	ACTION_ID = "actionId";
	private static final String EVENT_ID = "eventId";
	String dialogId;
	PublishMessage message;
	ChatState chatState;
	int[] sequenceList;
	String status;
	private DeliveryStatusUpdateInfo info;

	/**
	 * For ContentEvent; message and contentType must be non-null when toJson runs.
	 */
	public PublishEvent(String dialogId, PublishMessage content, Type type, ContentType contentType, String eventId) {
		this.message = content;
		this.dialogId = dialogId;
		this.contentType = contentType;
		this.type = type;
		this.eventId = eventId;
	}

	/**
	 * For ChatStateEvent; chatState must be non-null when toJson runs.
	 */
	public PublishEvent(String dialogId, Type type, ChatState chatState) {
		this.dialogId = dialogId;
		this.type = type;
		this.chatState = chatState;
	}

	/**
	 * For AcceptStatusEvent; seqList must be non-null, while info may be null.
	 */
	public PublishEvent(String dialogId, Type type, String status, int[] seqList, @Nullable DeliveryStatusUpdateInfo info) {
		this.dialogId = dialogId;
		this.type = type;
		this.status = status;
		this.sequenceList = seqList;
		this.info = info;
	}

	@Override
	protected void toJson(JSONObject requestJson) throws JSONException {

		JSONObject bodyJson = new JSONObject();
		bodyJson.put(DIALOG_ID, dialogId);
		JSONObject eventJson = new JSONObject();
		// type must be non-null, and it must match the constructor that was used, since the switch
		// reads only that kind's fields.
		eventJson.put(TYPE, type.name());

		switch (type) {
		case AcceptStatusEvent:
			eventJson.put(STATUS, status);
			JSONArray list = new JSONArray();
			// Copies each sequence number in order, so {3, 4} becomes [3,4]; an empty array gives
			// an empty list.
			for (int i = 0; i < sequenceList.length; i++) {
				list.put(sequenceList[i]);
			}
			eventJson.put(SEQUENCE_LIST, list);
			if (info != null){
				// Metadata sits at the top level of the request, beside id and type, not inside
				// body.
				requestJson.put(METADATA, info.getMetadata());
			}
			break;

		case ChatStateEvent:
			eventJson.put(CHAT_STATE, chatState.name());
			break;

		case ContentEvent:
			eventJson.put(CONTENT_TYPE, contentType.getText());
			eventJson.put(MESSAGE, this.message.getMessage());
			// The event id belongs to the body, not to the event object.
			bodyJson.put(EVENT_ID, eventId);
			break;
		}

		bodyJson.put(EVENT, eventJson);

		requestJson.put(JSON_KEY_BODY, bodyJson);
	}

	@Override
	public String getMessageType() {
		return PUBLISH_EVENT_TYPE;
	}

	public static class Response extends AbstractResponse<Response.Body> {

		public static final String PUBLISH_EVENT_RESPONSE_TYPE = "ms.PublishEventResponse";

		Body body;

		public Response(JSONObject jsonObject) throws JSONException {
			super(jsonObject);
			body = new Body();
			JSONObject bodyJson = jsonObject.getJSONObject(JSON_KEY_BODY);
			if (bodyJson != null) {
				// A missing or non-numeric sequence reads as -1.
				body.sequence = bodyJson.optInt(PublishEvent.SEQUENCE, -1);
			}
		}

		@Override
		public Body getBody() {
			return body;
		}

		public static class Body {
			public int sequence;
		}
	}
}
