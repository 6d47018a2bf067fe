/*
 * Sends a user profile to the server as a SetUserProfile request. When the server replies with
 * code 200, the brand id is stamped onto the profile and the profile is saved through AmsUsers.
 * Any other code is logged as a warning and the stored profile is left unchanged.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.SetUserProfile;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.model.AmsUsers;
import com.evdedex.messaging.model.MessagingUserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUsersProfileRequest extends BaseAMSSocketRequest<ReqBody.StringResp, SetUsersProfileRequest> {
    public static final String TAG = SetUsersProfileRequest.class.getSimpleName();
    /**
     * The same profile object is serialised by getData and later updated on success, so the
     * caller's instance gains the brand id.
     */
    private final MessagingUserProfile mProfile;
    private final String mBrandId;
    private final AmsUsers mAmsUsers;

    public SetUsersProfileRequest(AmsUsers amsUsers, String connectionUrl, String brandID, MessagingUserProfile profile) {
        super(connectionUrl);
        this.mBrandId = brandID;
        this.mProfile = profile;
        this.mAmsUsers = amsUsers;
    }

    @Override
    protected BaseResponseHandler<ReqBody.StringResp, SetUsersProfileRequest> getResponseHandler() {
        return new BaseResponseHandler<ReqBody.StringResp, SetUsersProfileRequest>() {
            @Override
            protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                return new ReqBody.StringResp(response);
            }

            @Override
            protected boolean handle(ReqBody.StringResp data) {

                LPMobileLog.d(TAG, data.getBody());

                // If response code is 200, then update the user profile in DB
                if (data.code == 200) {
                    // The brand id is set just before saving, so the profile sent to the server
                    // does not carry it from this class.
                    mProfile.setBrandID(mBrandId);
                    mAmsUsers.updateUserProfile(mProfile);
                } else {
                    LPMobileLog.w(TAG, "Received response code other than 200 (" + data.code + "). Did not update DB");
                }
                // Every code is reported as handled; a non-200 reply only produces a warning.
                return true;
            }

            @Override
            public String getAPIResponseType() {
                return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
            }
        };
    }


    @Override
    protected String getData() {
        // The profile is serialised when the data is requested, so changes made to it before
        // sending are included.
        return new SetUserProfile(mProfile).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }
}
