/*
 * Sends a GenerateURL request for a relative path over the brand's socket, whose URL comes from
 * the accounts controller, and passes the answer to an IOnUrlReady. A generate-URL response goes
 * to onUrlReady. A plain string-body reply is routed through a nested handler to onUrlError, and
 * so is the socket giving up. Subclasses change only getMethod, as the upload request does with
 * PUT.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.BaseGenerateURL;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.response.IOnUrlReady;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the media service for a signed download URL of a file (ms.GenerateURL, method GET).
 */
public class GetUrlForDownloadRequest extends BaseAMSSocketRequest<BaseGenerateURL.Response, GetUrlForDownloadRequest> {

    private static final String TAG = GetUrlForDownloadRequest.class.getSimpleName();

    private final String mRelativePath;
    private final IOnUrlReady mOnUrlReady;

    public GetUrlForDownloadRequest(Messaging controller, String brandId, String relativePath, IOnUrlReady onUrlReady) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mRelativePath = relativePath;
        mOnUrlReady = onUrlReady;
    }

    @Override
    protected String getData() {
        return new BaseGenerateURL() {
            @Override
            protected void toJson(JSONObject requestJson) throws JSONException {
                // body is inherited from BaseGenerateURL; this anonymous subclass fills it with
                // the path and the method, then nests it under JSON_KEY_BODY.
                body.put("relativePath", mRelativePath);
                body.put("method", getMethod());
                requestJson.put(JSON_KEY_BODY, body);
            }
        }.toJsonString(getRequestId());
    }

    /** How the URL is to be used on the file host. */
    protected String getMethod() {
        // Read each time getData builds the message, so an override changes the method that is
        // sent.
        return "GET";
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<BaseGenerateURL.Response, GetUrlForDownloadRequest> getResponseHandler() {
        return new BaseResponseHandler<BaseGenerateURL.Response, GetUrlForDownloadRequest>() {
            @Override
            public String getAPIResponseType() {
                return BaseGenerateURL.Response.BASE_GENERATE_URL_RESPONSE_TYPE;
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                // A reply of the string-body type is taken as a failure, and its body text goes to
                // onUrlError.
                if (ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE.equals(apiResponseType)) {
                    return new BaseResponseHandler<ReqBody.StringResp, GetUrlForDownloadRequest>() {
                        @Override
                        protected ReqBody.StringResp parse(JSONObject json) throws JSONException {
                            return new ReqBody.StringResp(json);
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp response) {
                            mOnUrlReady.onUrlError(response.getBody());
                            return true;
                        }

                        @Override
                        public String getAPIResponseType() {
                            return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
                        }
                    };
                }
                // Any other reply type falls back to the base class's lookup.
                return super.getSupportedResponseHandler(apiResponseType);
            }

            @Override
            protected BaseGenerateURL.Response parse(JSONObject json) throws JSONException {
                return new BaseGenerateURL.Response(json);
            }

            @Override
            protected boolean handle(BaseGenerateURL.Response response) {
                // The response body, which is the generated URL, goes straight to the listener.
                mOnUrlReady.onUrlReady(response.getBody());
                return true;
            }

            @Override
            protected void giveUp() {
                super.giveUp();
                // Called after the base giveUp, so a closed socket still ends the wait with an
                // error rather than leaving the caller without an answer.
                mOnUrlReady.onUrlError("socket closed");
            }
        };
    }
}
