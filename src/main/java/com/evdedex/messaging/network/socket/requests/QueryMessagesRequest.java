/*
 * Requests a page of a conversation's content events from the socket server and stores them
 * locally. getData marks the conversation as having an update in progress, and every outcome
 * clears that mark through onRequestCompleted: a parsed response, a bad string response or a
 * give-up. For a non-empty page, the handler saves the messages and advances the conversation's
 * last server sequence. It then sends read acks and reports to the optional callback. The
 * chainable setters only take effect if called before getData runs, since getData reads the fields
 * at that moment.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.QueryMessages;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query Messages requests which request data about a conversation
 */
public class QueryMessagesRequest extends BaseAMSSocketRequest<QueryMessages.Response, QueryMessagesRequest> {

    private static final String TAG = QueryMessagesRequest.class.getSimpleName();

    /**
     * Optional listener for the result; every use is null-checked, so without it the request still
     * runs and only the notifications are skipped.
     */
    private BaseAmsSocketConnectionCallback mConnectionCallback;

    /**
     * Only the older bound is initialised here, to -1, which the handler reads as "no page
     * received yet"; the newer bound is always set by the constructor.
     */
    private int mNewerThanSequenceId, mOlderThanSequenceId = -1;
    // Shows if update UI after data change
    private boolean mShouldUpdateUI = true;
    private final String mTargetId;
    private final String mBrandId;
    private String mConversationId;

    private final Messaging mController;

    /**
     * Stays -1 unless setMaxSize is called, and is passed to QueryMessages as given.
     */
    private int mMaxSize = -1;

    /**
     * The connection URL is looked up for the brand when the request is built, so it reflects the
     * account state at that time.
     */
    public QueryMessagesRequest(Messaging controller, String brandId, String targetId, String conversationId, int newerThanSequenceId) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        this.mController = controller;
        this.mBrandId = brandId;
        this.mTargetId = targetId;
        this.mConversationId = conversationId;
        this.mNewerThanSequenceId = newerThanSequenceId;
    }

    public void setResponseCallBack(BaseAmsSocketConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Upper bound for the query; the handler also overwrites it with the sequence of the last
     * event received.
     */
    public QueryMessagesRequest setOlderThanSequenceId(int olderThanSequenceId) {
        this.mOlderThanSequenceId = olderThanSequenceId;
        return this;
    }

    public String getConversationId() {
        return mConversationId;
    }

    /**
     * Sets the maximum count of entries in the response
     */
    public QueryMessagesRequest setMaxSize(int maxSize){
        this.mMaxSize = maxSize;
        return this;
    }

    /**
     * Sets the flag which indicates if we need to update UI after data change
     */
    public void setShouldUpdateUI(boolean shouldUpdateUI) {
        this.mShouldUpdateUI = shouldUpdateUI;
    }

    @Override
    protected String getData() {
        // Adding the in-progress mark here gives getData a side effect: each call adds the
        // conversation id, and the response, error and give-up paths remove it.
        onRequestSent();
        // The lower bound sent is one past the last known sequence, e.g. newerThanSequenceId 10
        // asks for events from 11.
        return new QueryMessages(mConversationId, mMaxSize, mOlderThanSequenceId,
                                 mNewerThanSequenceId + 1).toJsonString(getRequestId());
    }

    private void onRequestSent() {
        mController.amsConversations.addUpdateRequestInProgress(mConversationId);
    }

    private void onRequestCompleted() {
        mController.amsConversations.removeUpdateRequestInProgress(mConversationId);
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<QueryMessages.Response, QueryMessagesRequest> getResponseHandler() {
        return new BaseResponseHandler<QueryMessages.Response, QueryMessagesRequest>() {
            @Override
            protected QueryMessages.Response parse(JSONObject response) throws JSONException {
                return new QueryMessages.Response(response);
            }

            @Override
            protected boolean handle(QueryMessages.Response data) {
                LPMobileLog.d(TAG,"Received query messages response");

                // The originator id is resolved here and captured as final so the background
                // database callback below can use it.
                final String originatorId = mController.getOriginatorId(mTargetId);
                mController.mConnectionController.getClockDiff(mBrandId);

                // Response size is 0 when there is no more messages in the query results
                if (!(data.getBody().size() == 0)) {
                    // Find the last CE in the query result
                    final ContentEventNotification lastCE = data.getBody().get(data.getBody().size() - 1);

                    // A null last entry leaves mOlderThanSequenceId at its previous value, which
                    // is then used as the stored last sequence.
                    if (lastCE != null) {
                        // Keep the sequence id of the last received event
                        mOlderThanSequenceId = lastCE.sequence;
                    }

                    LPMobileLog.d(TAG, getRequestId() + " Last sequence event received in query messages response - " + mOlderThanSequenceId);
                    // Messages are written through their database command before the
                    // conversation's last sequence is changed.
                    mController.amsMessages.addMessagesFromServer(mBrandId, data.getBody(), mShouldUpdateUI).execute();

                    // The third argument is the number of sequences covered, e.g. last event 25
                    // with newerThanSequenceId 10 gives 15.
                    final DataBaseCommand<Boolean> updateLastSequence =
                        mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, mOlderThanSequenceId,
                                                                                      (mOlderThanSequenceId - mNewerThanSequenceId),
                                                                                      mShouldUpdateUI);

                    // A null command means the sequence update was refused, so the page is
                    // reported as a failure and no read acks are sent.
                    if (updateLastSequence == null) {
                        LPMobileLog.d(TAG, "Got unexpected QueryMessages!! query results last sequence = " + mOlderThanSequenceId + ". ignoring query results!");
                        onHandleResponseCompletedFailed();
                    } else {
                        // This runs after the update command finishes, on a background thread;
                        // only a true result leads to read acks and a success report.
                        updateLastSequence.setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                if (success) {
                                    // Send read ack on not-read messages in DB
                                    mController.amsMessages.sendReadAckOnMessages(mBrandId, mTargetId, originatorId);
                                    onHandleResponseCompletedSuccessfully();
                                } else {
                                    LPMobileLog.d(TAG, "Got unexpected QueryMessages!! query results last sequence = " + mOlderThanSequenceId + ". ignoring query results!");
                                    onHandleResponseCompletedFailed();
                                }
                            }
                        });
                        // The callback is attached before execute so it is in place when the
                        // command completes.
                        updateLastSequence.execute();
                    }

                } else {
                    LPMobileLog.d(TAG, "No messages in query response.");
                    // If the first query request didn't return any messages we set the local last sequence to 0
                    if (mOlderThanSequenceId == -1) {
                        // When the first query returns nothing, the conversation's last server
                        // sequence is stored as 0 with a count of 1.
                        final DataBaseCommand<Boolean> updateLastSequence =
                            mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, 0, 1, mShouldUpdateUI);
                        if (updateLastSequence != null) {
                            updateLastSequence.execute();
                        }
                    }
                    // Success is reported right away here, without waiting for the optional
                    // sequence update and whether or not it ran.
                    onHandleResponseCompletedSuccessfully();
                }

                // Every parsed query response is reported as handled, including the failure
                // branches above.
                return true;
            }

            @Override
            protected void giveUp() {
                // A lost request clears the in-progress mark and reports a "CloseSocket" error to
                // the callback.
                super.giveUp();
                LPMobileLog.i(TAG,getRequestId() + ": Request lost (socket closed) for query request.");
                onRequestCompleted();

                if(mConnectionCallback != null) {
                    mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("CloseSocket"));
                }
            }

            @Override
            protected BaseResponseHandler getSupportedResponseHandler(String apiResponseType) {
                // A plain string response to this request is handled by the inner handler instead
                // of the query parser.
                if (TextUtils.equals(apiResponseType, ReqBody.StringResp.REQ_BODY_RESPONSE_TYPE)) {
                    return new BaseResponseHandler<ReqBody.StringResp, QueryMessagesRequest>() {
                        @Override
                        protected ReqBody.StringResp parse(JSONObject response) throws JSONException {
                            return new ReqBody.StringResp(response);
                        }

                        @Override
                        protected boolean handle(ReqBody.StringResp data) {

                            LPMobileLog.d(TAG,"Received String response (" + data.code + ").");
                            // Codes above 201 count as failures, e.g. 400 clears the mark and
                            // reports an error; 200 or 201 return false and leave the mark and the
                            // callback untouched.
                            if(data.code > 201) {
                                LPMobileLog.w(TAG,"Received bad query response (" + data.code + ").");
                                onRequestCompleted();
                                // Send fail update callback
                                if (mConnectionCallback != null) {
                                    mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("response = " + data));
                                }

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
                return super.getSupportedResponseHandler(apiResponseType);
            }

            @Override
            public BaseResponseHandler getResponseByExpectedType(String expectedResponseType) {
                BaseResponseHandler supportedResponseHandler = getSupportedResponseHandler(expectedResponseType);
                // When no specialised handler matches the expected type, this query handler is
                // used.
                return supportedResponseHandler != null ? supportedResponseHandler : this;
            }

            @Override
            public String getAPIResponseType() {
                return QueryMessages.Response.QUERY_MESSAGES_RESPONSE_TYPE;
            }
        };
    }

    /**
     * Both completion helpers clear the in-progress mark before notifying, so a listener sees the
     * conversation as no longer updating.
     */
    private void onHandleResponseCompletedFailed() {
        onRequestCompleted();
        if (mConnectionCallback != null) {
            mConnectionCallback.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("unexpected QueryMessages"));
        }
    }

    private void onHandleResponseCompletedSuccessfully() {
        onRequestCompleted();
        if (mConnectionCallback != null) {
            mConnectionCallback.onTaskSuccess();
        }
    }
}
