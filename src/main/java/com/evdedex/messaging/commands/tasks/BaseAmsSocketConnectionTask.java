/*
 * Base for tasks run on a brand's socket when a session starts; the caller sets the brand and the
 * callback, then calls execute. Subclasses send TaskRequest objects, inner classes that read the
 * outer task's mBrandId and mCallback, so both must be set before any reply arrives. A TaskRequest
 * serializes its wrapped request with its own request id and parses replies of its expected type
 * into onResponse. It maps a generic string reply or a closed socket to onTaskSuccess or
 * onTaskError, tagged with its SocketTaskType. GetUserRequest fetches a user profile and stores
 * it.
 */
package com.evdedex.messaging.commands.tasks;

import android.text.TextUtils;

import com.evdedex.api.request.AbstractRequest;
import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.GetUserProfile;
import com.evdedex.api.request.ReqBody;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.model.MessagingUserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a session start on the brand's socket; it reports its end to the callback.
 */
public abstract class BaseAmsSocketConnectionTask {

    protected String mBrandId;
    protected BaseAmsSocketConnectionCallback mCallback;

    public void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    public void setCallback(BaseAmsSocketConnectionCallback callback) {
        mCallback = callback;
    }

    public abstract void execute();

    /**
     * A task's request: its reply of the expected type goes to onResponse; an error StringResponse
     * (code above 201) or the socket closing first fails the task. A request answered by a plain
     * StringResponse names no type: a code up to 201 ends the task.
     */
    abstract class TaskRequest<R> extends BaseAMSSocketRequest<R, TaskRequest<R>> {
        private final AbstractRequest mRequest;
        private final String mResponseType;
        private final SocketTaskType mTaskType;

        TaskRequest(String socketUrl, AbstractRequest request, String responseType, SocketTaskType taskType) {
            super(socketUrl);
            mRequest = request;
            mResponseType = responseType;
            mTaskType = taskType;
        }

        protected abstract R parseResponse(JSONObject response) throws JSONException;

        protected abstract void onResponse(R response);

        @Override
        protected String getData() {
            // The wrapped request is serialized with this request's own id, so the reply can be
            // matched back to it.
            return mRequest.toJsonString(getRequestId());
        }

        @Override
        protected String getRequestName() {
            return mTaskType.name();
        }

        private void fail(String message) {
            // Each failure wraps its text in an Exception prefixed with the task type, for example
            // GET_AGENT_USER: socket closed.
            mCallback.onTaskError(mTaskType, new Exception(mTaskType.name() + ": " + message));
        }

        @Override
        protected BaseResponseHandler<R, TaskRequest<R>> getResponseHandler() {
            return new BaseResponseHandler<R, TaskRequest<R>>() {
                @Override
                protected R parse(JSONObject response) throws JSONException {
                    return parseResponse(response);
                }

                @Override
                protected boolean handle(R data) {
                    onResponse(data);
                    // The typed path calls no callback itself; each onResponse must report success
                    // or failure.
                    return true;
                }

                @Override
                public String getAPIResponseType() {
                    return mResponseType;
                }

                @Override
                protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                    // Only a generic string reply gets a fallback handler; any other unexpected
                    // reply type gets null here.
                    if (!TextUtils.equals(apiResponseType, ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE)) {
                        return null;
                    }
                    return new BaseResponseHandler<ReqBody.StringResp, Object>() {
                        @Override
                        protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                            return new ReqBody.StringResp(response);
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp data) {
                            // A code up to 201 counts as success and any higher code fails with
                            // its body, so 200 and 201 succeed while 400 fails; codes below 200
                            // also succeed.
                            if (data.code > 201) {
                                fail("response " + data.code + " " + data.getBody());
                            } else {
                                mCallback.onTaskSuccess();
                            }
                            return true;
                        }

                        @Override
                        public String getAPIResponseType() {
                            return ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE;
                        }
                    };
                }

                @Override
                protected void giveUp() {
                    // If the socket gives up before any reply, the task fails, so the callback
                    // still hears of it.
                    fail("socket closed");
                }
            };
        }
    }

    /**
     * Fetches one user's profile and stores it; the consumer's also names the brand's consumer.
     */
    class GetUserRequest extends TaskRequest<GetUserProfile.Response> {
        private final Messaging mMessaging;
        private final MessagingUserProfile.UserType mUserType;

        GetUserRequest(Messaging controller, String brandId, String userId, MessagingUserProfile.UserType userType, SocketTaskType taskType) {
            // The constructor's brandId picks the socket URL, while onResponse tags the profile
            // with the task's mBrandId set through setBrandId.
            super(controller.mAccountsController.getConnectionUrl(brandId), new GetUserProfile(userId),
                    GetUserProfile.Response.GET_USER_PROFILE_RESPONSE_TYPE, taskType);
            mMessaging = controller;
            mUserType = userType;
        }

        @Override
        protected GetUserProfile.Response parseResponse(JSONObject response) throws JSONException {
            return new GetUserProfile.Response(response);
        }

        @Override
        protected void onResponse(GetUserProfile.Response response) {
            MessagingUserProfile profile = new MessagingUserProfile(response.getBody().getFirstName(), response.getBody().getLastName(),
                    response.getBody().getPhoneNumber(), response.getBody().getUserId(), mUserType);
            profile.setBrandID(mBrandId);
            // Only a CONSUMER profile also records its user id as the brand's consumer id, and
            // this happens before the profile itself is stored.
            if (mUserType == MessagingUserProfile.UserType.CONSUMER) {
                mMessaging.amsUsers.setConsumerId(mBrandId, profile.getUserId());
            }
            mMessaging.amsUsers.updateUserProfile(profile);
            // Success is reported only after both store calls have been made.
            mCallback.onTaskSuccess();
        }
    }
}
