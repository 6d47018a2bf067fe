/*
 * Describes the request body for an upload token and parses the token reply. toJson nests the
 * dialog, form and invitation ids under "uploadable", with type SecureForm, inside the inherited
 * body. The message type ms.GenerateUploadToken replaces the ms.GenerateURL type of the base
 * class. Response reads the three token strings from body.token.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneratedUploadTokenField extends BaseGenerateURL {

    private static final String TAG = GeneratedUploadTokenField.class.getSimpleName();

    private static final String JSON_KEY_BODY_UPLOADABLE = "uploadable";
    private static final String JSON_KEY_BODY_TYPE = "type";
    private static final String JSON_VALUE_BODY_TYPE = "SecureForm";
    private static final String JSON_KEY_BODY_DIALOGID = "dialogId";
    private static final String JSON_KEY_BODY_FORMID = "formId";
    private static final String JSON_KEY_BODY_INVITATION_ID = "invitationId";
    public static final String GENERATE_UPLOAD_TOKEN_TYPE = "ms.GenerateUploadToken";
    public static final String READ_OTK = "readOtk";
    public static final String WRITE_OTK = "writeOtk";

    private String mDialogId;
    private String mFormId;
    private String mInvitationId;


    public GeneratedUploadTokenField(String dialogId ,String formId ,String invitationId){

        mDialogId = dialogId;
        mFormId = formId;
        mInvitationId = invitationId;

    }

    @Override
    protected void toJson(JSONObject requestJson) throws JSONException {

        JSONObject uploadableJson = new JSONObject();
        uploadableJson.put(JSON_KEY_BODY_TYPE,GENERATE_UPLOAD_TOKEN_TYPE);
        uploadableJson.put(JSON_KEY_BODY_TYPE,JSON_VALUE_BODY_TYPE);
        uploadableJson.put(JSON_KEY_BODY_DIALOGID, mDialogId);
        uploadableJson.put(JSON_KEY_BODY_FORMID,mFormId);
        uploadableJson.put(JSON_KEY_BODY_INVITATION_ID,mInvitationId);
        // Written into the inherited body object, so a second toJson call on the same instance
        // replaces the previous uploadable entry.
        body.put(JSON_KEY_BODY_UPLOADABLE,uploadableJson);
        requestJson.put(JSON_KEY_BODY, body);
    }

    @Override
    public String getMessageType() {
        return GENERATE_UPLOAD_TOKEN_TYPE;
    }

    public static class Response extends AbstractResponse<Response.Body> {

        /**
         * Matched against incoming reply types by GenerateUploadTokenRequest.
         */
        public static String GENERATE_UPLOAD_RESPONSE_TYPE = "ms.UploadToken";

        public Body body;

        /**
         * The reply must contain body.token with type, readOtk and writeOtk as strings. Any
         * missing key makes getJSONObject or getString throw JSONException, so no partial Response
         * is built.
         */
        public Response(JSONObject response) throws JSONException {
            super(response);
            body = new Body();
            JSONObject bodyJson = response.getJSONObject(JSON_KEY_BODY);
            JSONObject token = bodyJson.getJSONObject("token");
            body.type = token.getString(JSON_KEY_BODY_TYPE);
            body.readOtk = token.getString(READ_OTK);
            body.writeOtk = token.getString(WRITE_OTK);
        }

        @Override
        public Response.Body getBody() {
            return body;
        }


        /**
         * Plain holder filled by the Response constructor.
         */
        public static class Body {
            public String type;
            public String readOtk;
            public String writeOtk;
        }
    }
}
