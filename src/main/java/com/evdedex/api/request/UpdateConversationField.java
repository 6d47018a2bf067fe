package com.evdedex.api.request;

import com.evdedex.api.response.types.CsatStatus;
import com.evdedex.api.response.types.TTRType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class UpdateConversationField.
 */
public class UpdateConversationField extends AbstractRequest {

    public static final String UPDATE_CONVERSATION_FIELD_TYPE = "cm.UpdateConversationField";

    public static final String CONVERSATION_FIELD = "conversationField";
    public static final String CONVERSATION_ID = "conversationId";
    public static final String FIELD = "field";
    public static final String PARTICIPANTS_CHANGE_FIELD = "ParticipantsChange";
    public static final String CONVERSATION_STATE = "conversationState";
    public static final String CONVERSATION_STATE_FIELD = "ConversationStateField";
    public static final String CONVERSATION_CSAT = "csatRate";
    public static final String CONVERSATION_CSAT_YESNO_VALUE = "csatResolutionConfirmation";

    public static final String TTR = "ttrType";
    private static final String TTR_VALUE = "value";
    public static final String TTR_FIELD = "TTRField";

    public static final String CONVERSATION_CSAT_RATE = "CSATRate";
    public static final String CONVERSATION_CSAT_STATUS = "status";

    public String conversationId;
    public ConversationState conversationState;
    public String field;
    public int csatNumberOfStars;
    public CsatStatus csatStatus;
    public TTRType ttrType;
    public int ttrValue;
    public int csatYesNoValue;
    public String type;
    /**
     * @param conversationId - Conversation ID For Update Field.
     * @param field          - The Field to Update The CONVERSATION_FIELD.
     * @param conversationState - The New State, ConversationState.CLOSE or ConversationState.OPEN.
     */
    public UpdateConversationField(String conversationId, String field, ConversationState conversationState) {
        super();

        this.conversationId = conversationId;
        this.field = field;
        this.conversationState = conversationState;

    }

    /**
     * @param conversationId - Conversation ID For Update Field.
     * @param field          - The Field to Update The CONVERSATION_FIELD.
     * @param csatNumberOfStars - Number Of Stars, -1 sends a null CSAT rate.
     * @param csatYesNoValue - New CsatYesNoValue - -1 for not setting the Value, 1 for true, other values for false.
     * @param csatStatus - New CsatStatus
     */
    public UpdateConversationField(String conversationId, String field, int csatNumberOfStars, int csatYesNoValue, CsatStatus csatStatus) {
        super();

        this.conversationId = conversationId;
        this.field = field;
        this.csatNumberOfStars = csatNumberOfStars;
        this.csatYesNoValue = csatYesNoValue;
        this.csatStatus = csatStatus;
    }


    /**
     * @param conversationId - Conversation ID For Update Field.
     * @param field          - The Field to Update The CONVERSATION_FIELD.
     * @param ttrType        - The New ttrType , TTRType.
     * @param ttrValue       - The New ttrValue.
     */
    public UpdateConversationField(String conversationId, String field, TTRType ttrType, int ttrValue) {
        super();

        this.conversationId = conversationId;
        this.field = field;
        this.ttrType = ttrType;
        this.ttrValue = ttrValue;

    }


    /**
     * @param conversationId - Conversation ID For Update Field.
     * @param field          - The Field to Update The CONVERSATION_FIELD.
     * @param type           - Value sent as type, userId and role of the participants change.
     */
    public UpdateConversationField(String conversationId, String field, String type) {
        super();

        this.conversationId = conversationId;
        this.field = field;
        this.type = type;
    }

    @Override
    protected void toJson(JSONObject json) throws JSONException {
        body.put(CONVERSATION_ID, conversationId);
        JSONObject convFieldObject = new JSONObject();
        convFieldObject.put(FIELD, field);

        // field must be non-null, and it must match the constructor used. Each case reads only the
        // members its constructor set, so a mismatch dereferences a null enum. For example,
        // CONVERSATION_STATE_FIELD built with the TTR constructor fails here. An unknown field
        // sends only "field".
        switch (field) {
            case CONVERSATION_STATE_FIELD:
                // The enum name is sent as is, so the value is "CLOSE" or "OPEN".
                convFieldObject.put(CONVERSATION_STATE, conversationState.name());
                break;
            case TTR_FIELD:
                // ttrType must be non-null here. ttrValue defaults to 0 when the TTR constructor
                // is not used.
                convFieldObject.put(TTR, ttrType.name());
                convFieldObject.put(TTR_VALUE, ttrValue);
                break;
            case PARTICIPANTS_CHANGE_FIELD:
                convFieldObject.put("type", type);
                convFieldObject.put("userId", type);
                convFieldObject.put("role", type); //temporary
                break;
            case CONVERSATION_CSAT_RATE:
                // Any negative value leaves the key out. Exactly 1 sends true, and every other
                // non-negative value sends false. For example, 0 and 2 both send false.
                if (csatYesNoValue > -1)
                    convFieldObject.put(CONVERSATION_CSAT_YESNO_VALUE, csatYesNoValue == 1);

                // Only exactly -1 becomes JSON null. Other negative values are sent as numbers.
                if (csatNumberOfStars == -1){
                    convFieldObject.put(CONVERSATION_CSAT, JSONObject.NULL);
                }
                else{
                    convFieldObject.put(CONVERSATION_CSAT, csatNumberOfStars);
                }

                // csatStatus must be non-null for a CSAT update.
                convFieldObject.put(CONVERSATION_CSAT_STATUS, csatStatus.name());
                break;
            default:
                break;

        }
        body.put(CONVERSATION_FIELD, convFieldObject);
        json.put(JSON_KEY_BODY, body);
    }

    @Override
    public String getMessageType() {
        return UPDATE_CONVERSATION_FIELD_TYPE;
    }

    /**
     * The constant names are sent verbatim as the conversation state, so renaming them changes the
     * wire value.
     */
    public enum ConversationState {
        CLOSE, OPEN
    }

}
