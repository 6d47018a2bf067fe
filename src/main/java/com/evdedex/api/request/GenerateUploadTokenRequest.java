/*
 * Sends a socket request for a secure form upload token and reports the outcome to one ICallback.
 * getData serializes a GeneratedUploadTokenField with this request's id. The handler from
 * getResponseHandler then takes an ms.UploadToken reply and passes its token body to onSuccess. A
 * StringResponse with a code above 201, or a give-up after the socket closes, goes to onError.
 * setResponseCallBack must be called before any reply arrives, since every handler path calls
 * mCallback without a null check.
 */
package com.evdedex.api.request;

import android.text.TextUtils;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateUploadTokenRequest extends BaseAMSSocketRequest<GeneratedUploadTokenField.Response,GenerateUploadTokenRequest> {

    private static final String TAG = GenerateUploadTokenRequest.class.getSimpleName();
    private ICallback mCallback;

    private String mDialogId;
    private String mFormId;
    private String mInvitationId;

    public GenerateUploadTokenRequest(String socketUrl,String dialogId ,String formId ,String invitationId){
        super(socketUrl);
        mDialogId = dialogId;
        mFormId = formId;
        mInvitationId = invitationId;
    }

    @Override
    protected String getData() {
        return new GeneratedUploadTokenField(mDialogId,mFormId,mInvitationId).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    public void setResponseCallBack(ICallback callback){
        this.mCallback = callback;
    }


    @Override
    protected BaseResponseHandler<GeneratedUploadTokenField.Response, GenerateUploadTokenRequest> getResponseHandler() {
        return new BaseResponseHandler<GeneratedUploadTokenField.Response,GenerateUploadTokenRequest>() {

            @Override
            public String getAPIResponseType() {
                return GeneratedUploadTokenField.Response.GENERATE_UPLOAD_RESPONSE_TYPE;
            }


            @Override
            public BaseResponseHandler getResponseByExpectedType(String responseType) {

                BaseResponseHandler handler = getSupportedResponseHandler(responseType);
                if (handler != null) return handler;

                return this;
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                BaseResponseHandler handler = null;
                // A StringResponse is parsed as ReqBody.StringResp, whose code decides whether the
                // callback hears an error.
                if (TextUtils.equals(apiResponseType, ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE)) {
                    handler = new BaseResponseHandler<ReqBody.StringResp, GenerateUploadTokenRequest>() {

                        @Override
                        protected ReqBody.StringResp parse(JSONObject json) throws JSONException {
                            return new ReqBody.StringResp(json);
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp response) {
                            LPMobileLog.d(TAG, "Received String response (" + response.code + ").");
                            // Codes such as 200 and 201 pass through and return false. Anything
                            // above 201, such as 400, fires onError and returns true.
                            if (response.code > 201) {
                                LPMobileLog.w(TAG, "Received bad response (" + response.code + ").");
                                mCallback.onError(new Exception());
                             return true;
                            }

                            return false;
                        }

                        @Override
                        public String getAPIResponseType() {
                            return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
                        }
                    };
                }
                else {
                    // Other types are resolved by the base class lookup.
                    handler = super.getSupportedResponseHandler(apiResponseType);
                }

                return handler;
            }


            @Override
            protected GeneratedUploadTokenField.Response parse(JSONObject json)
                    throws JSONException {
                LPMobileLog.d(TAG, "Got resolve response: " + json.optString("code"));
                // Only a reply whose code reads "200" is parsed. Any other code, including "201"
                // or a missing code (which optString reads as an empty string), yields null.
                if (json.optString("code").equalsIgnoreCase("200")) {
                    return new GeneratedUploadTokenField.Response(json);
                }
                else return null;
            }

            @Override
            protected boolean handle(GeneratedUploadTokenField.Response response) {
               LPMobileLog.d(TAG, "Got resolve response: " + response.getBody());
               // Hands the parsed type, readOtk and writeOtk to the caller.
               mCallback.onSuccess(response.getBody());
                return true;
            }

            @Override
            protected void giveUp() {
                // Base give-up handling runs first, then the caller gets a generic error.
                super.giveUp();
                LPMobileLog.d(TAG, "Giving up - socket closed");
                mCallback.onError(new Exception());
            }
        };
    }
}
