/*
 * Carries out the messaging API for brands. It holds the init data, each brand's conversation view
 * params and the host's EvdeDexCallback, and routes each call to the accounts and connection
 * controllers, the conversation, message, user and file models, or a socket request. A connection
 * goes through connect, reconnect and the connection controller, then comes back into onSocketOpen
 * or onSocketClosed. These update the brand's authentication state and tell the host on the main
 * thread. Most table reads are commands whose results arrive in background callbacks, so answers
 * reach the host later, not as return values. Form upload token values are kept in fields until
 * sendFormSubmissionMessageCommand sends the submission.
 */
package com.evdedex.messaging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.api.EvdeDexIntents;
import com.evdedex.api.request.AbstractRequest;
import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.GenerateUploadTokenRequest;
import com.evdedex.api.request.GeneratedUploadTokenField;
import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.UpdateConversationField;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.network.http.requests.PushRequest;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.commands.ReSendImageCommand;
import com.evdedex.messaging.commands.ReSendVoiceCommand;
import com.evdedex.messaging.commands.RegisterPusherCommand;
import com.evdedex.messaging.commands.ResendMessageCommand;
import com.evdedex.messaging.commands.ResendURLMessageCommand;
import com.evdedex.messaging.commands.SendCsatCommand;
import com.evdedex.messaging.model.MessagingUserProfile;
import com.evdedex.messaging.network.socket.requests.SendFileRequest;
import com.evdedex.messaging.network.socket.requests.SendFormSubmissionMessageRequest;
import com.evdedex.messaging.network.socket.requests.SetUsersProfileRequest;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.InternetConnectionService;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.background.DownloadFileTask;
import com.evdedex.messaging.background.filesharing.DownloadFileTaskBundle;
import com.evdedex.messaging.model.AmsFiles;
import com.evdedex.infra.utils.UniqueID;
import com.evdedex.infra.model.types.ChatState;
import com.evdedex.infra.network.socket.GeneralResponseHandler;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.statemachine.InitProcess;
import com.evdedex.infra.statemachine.LogoutProcess;
import com.evdedex.infra.statemachine.ShutDownProcess;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.Utils.TokenUtils;
import com.evdedex.messaging.commands.InitAmsSessionCommand;
import com.evdedex.messaging.commands.ResolveConversationCommand;
import com.evdedex.messaging.commands.SendImageCommand;
import com.evdedex.messaging.commands.SendMessageCommand;
import com.evdedex.messaging.commands.SendVoiceCommand;
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.ConnectionController;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.AmsUsers;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.UserProfileBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The messaging controller: the brand's socket and token, its conversations and messages, and
 * the host's callback.
 */
public class Messaging implements IMessaging {

    private static final String TAG = Messaging.class.getSimpleName();
    /**
     * Two %s slots: the pusher service host first, then the brand id, filled by unregisterPusher.
     */
    private static final String PUSHER_UNREGISTER_URL = "https://%s/api/account/%s/device/unregister";

    /**
     * Holds per brand what the calls below read and write: authentication params and state, token,
     * connection and service URLs, and certificate pinning keys.
     */
    public final AccountsController mAccountsController = new AccountsController();
    /**
     * Constructed with this instance; opens and closes each brand's socket and reports whether it
     * is ready.
     */
    public final ConnectionController mConnectionController = new ConnectionController(this);
    public final AmsMessages amsMessages = new AmsMessages(this);
    public final AmsConversations amsConversations = new AmsConversations(this);
    public final AmsUsers amsUsers = new AmsUsers();
    public final AmsFiles amsFiles = new AmsFiles();

    /**
     * Cleared on reconnect, disconnect, socket close, token expiry and connection error, so no
     * subscription outlives the session it belongs to.
     */
    private final MessagingEventSubscriptionManager mSubscriptionManager = new MessagingEventSubscriptionManager();
    private final GeneralResponseHandler mGeneralResponseHandler = new GeneralMessagingResponseHandler(this);
    /**
     * Host callbacks and the background disconnect timer run on the main thread through this
     * handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by brand id. connect writes it, getCampaignInfo reads it and logout empties it, each
     * under this object's lock.
     */
    private final Map<String, ConversationViewParams> mViewParams = new HashMap<>();
    /**
     * Non-null exactly while the SDK is initialized. init sets it; logout and shutDown clear it.
     */
    private MessagingInitData mInitData;
    /**
     * Each posted runnable copies this into a local before the null check, so a removeCallback
     * between the check and the call cannot cause a null dereference.
     */
    private EvdeDexCallback mCallback;
    /**
     * The pending disconnect scheduled by moveToBackground. A new one replaces it, and
     * moveToForeground removes it.
     */
    private Runnable mBackgroundDisconnect;
    /** The secure form whose upload token came last: its conversation, invitation and submission. */
    String mFormConversationId;
    String mFormInvitationId;
    /**
     * Read by sendFormSubmissionMessageCommand; all three stay null until an upload token response
     * arrives.
     */
    String mFormSubmissionId;

    @Override
    public synchronized boolean isInitialized() {
        // Only the init data counts here; a connected socket is not needed.
        return mInitData != null;
    }

    @Override
    public void init(Context context, MessagingInitData messagingInitData, InitEvdeDexCallBack initEvdeDexCallBack) {
        // The callback is called outside the lock, on the caller's thread. Init has no failure
        // path, so onInitSucceed is always called.
        synchronized (this) {
            mInitData = messagingInitData;
        }
        initEvdeDexCallBack.onInitSucceed();
    }

    public synchronized String getAppId() {
        // Null before init and after logout or shutDown.
        return mInitData == null ? null : mInitData.getAppId();
    }

    public synchronized CampaignInfo getCampaignInfo(String brandId) {
        // Null when connect has not stored view params for this brand.
        ConversationViewParams params = mViewParams.get(brandId);
        return params == null ? null : params.getCampaignInfo();
    }

    public String getOriginatorId(String targetId) {
        return amsUsers.getConsumerId(targetId);
    }

    public MessagingEventSubscriptionManager getMessagingEventSubscriptionManager() {
        return mSubscriptionManager;
    }

    public GeneralResponseHandler getGeneralResponseHandler() {
        return mGeneralResponseHandler;
    }

    @Override
    public void connect(String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams) {
        // moveToForeground calls the four-argument form itself, with false.
        connect(brandId, authenticationParams, conversationViewParams, true);
    }

    /**
     * Opens (or opens again) the brand's socket with the token, after reading its open
     * conversation from the table.
     */
    @Override
    public void connect(final String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams, boolean shouldRestartAuthTimer) {
        synchronized (this) {
            // Stored before reconnect, so getCampaignInfo sees the new params even when the token
            // turns out to be expired.
            mViewParams.put(brandId, conversationViewParams);
        }
        reconnect(brandId, authenticationParams);
    }

    @Override
    public void reconnect(final String brandId, LPAuthenticationParams authenticationParams) {
        // An expired JWT never reaches the socket. The host is told through onTokenExpired, and
        // the new authentication params are not stored.
        if (TokenUtils.isJwtExpired(authenticationParams.getAuthKey())) {
            onTokenExpired(brandId);
            return;
        }
        mAccountsController.setAuthenticationParams(brandId, authenticationParams);
        // Subscriptions from the previous session are dropped before the new one starts.
        mSubscriptionManager.clearAllSubscriptions();
        // Loads the open conversation into memory first. The socket is opened only in the
        // background result callback, whether or not a conversation was found.
        amsConversations.loadOpenConversation(brandId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                mConnectionController.connect(brandId);
            }
        }).execute();
    }

    @Override
    public void disconnect(String brandId) {
        // Authentication is marked off with no exception recorded, then the socket is closed.
        mAccountsController.setAuthenticated(brandId, false, null);
        mConnectionController.disconnect(brandId);
        mSubscriptionManager.clearAllSubscriptions();
    }

    @Override
    public boolean isSocketOpen(String brandId) {
        return mConnectionController.isSocketReady(brandId);
    }

    /**
     * The socket is open: the session starts (InitAmsSessionCommand: clock, consumer, pending
     * messages, the open conversation's missed and new events, conversation changes, agent).
     */
    public void onSocketOpen(final String brandId) {
        LPMobileLog.d(TAG, "socket open for brand " + brandId);
        // Posted before the session command runs, so the host hears of the connection before the
        // brand is marked authenticated.
        notifyConnectionChanged(true);
        new InitAmsSessionCommand(this, brandId, new ICallback<Void, Throwable>() {
            @Override
            public void onSuccess(Void value) {
                LPMobileLog.d(TAG, "session started for brand " + brandId);
                // Only a finished session marks the brand authenticated.
                mAccountsController.setAuthenticated(brandId, true, null);
            }

            @Override
            public void onError(Throwable error) {
                if (mConnectionController.isSocketReady(brandId)) { // else onSocketClosed has told of the close
                    onConnectionError(brandId, error.getMessage());
                }
            }
        }).execute();
    }

    public void onSocketClosed(String brandId) {
        // The same state changes as disconnect, but the socket is already closed, so only state is
        // reset and the host told.
        mAccountsController.setAuthenticated(brandId, false, null);
        mSubscriptionManager.clearAllSubscriptions();
        notifyConnectionChanged(false);
    }

    /**
     * The service refused the token: the host is told (callback and broadcast) and is expected to
     * call reconnect with a new one.
     */
    public void onTokenExpired(String brandId) {
        LPMobileLog.i(TAG, "token expired for brand " + brandId);
        // Unlike disconnect, an exception is recorded with the unauthenticated state.
        mAccountsController.setAuthenticated(brandId, false, new Exception("token expired"));
        mSubscriptionManager.clearAllSubscriptions();
        // Both the callback and the broadcast are delivered on the main thread, the callback
        // first; the broadcast goes out even when no callback is set.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EvdeDexCallback callback = mCallback;
                if (callback != null) {
                    callback.onTokenExpired();
                }
                LocalBroadcast.sendBroadcast(EvdeDexIntents.LP_ON_TOKEN_EXPIRED_INTENT_ACTION);
            }
        });
    }

    public void onConnectionError(String brandId, final String message) {
        // The error message is recorded as the failure and passed on to the host under
        // TaskType.OPEN_SOCKET.
        mAccountsController.setAuthenticated(brandId, false, new Exception(message));
        mSubscriptionManager.clearAllSubscriptions();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EvdeDexCallback callback = mCallback;
                if (callback != null) {
                    callback.onError(TaskType.OPEN_SOCKET, message);
                }
            }
        });
    }

    /**
     * Both connect and close notices go through here so they reach the host on the main thread, in
     * the order they were posted.
     */
    private void notifyConnectionChanged(final boolean connected) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EvdeDexCallback callback = mCallback;
                if (callback != null) {
                    callback.onConnectionChanged(connected);
                }
            }
        });
    }

    @Override
    public void setCallback(EvdeDexCallback evdeDexCallback) {
        // Posted runnables read this field when they run, so a callback set just after an event
        // still receives that event's notice.
        mCallback = evdeDexCallback;
    }

    @Override
    public void removeCallback() {
        mCallback = null;
    }

    @Override
    public void sendMessage(String brandId, String conversationId, String messageText) {
        // The same text is used for the stored and the sent message, with no masking.
        new SendMessageCommand(this, brandId, brandId, new MaskedMessage(messageText, messageText)).execute();
    }

    /**
     * Closes the open conversation: on the service when the socket is open (its change push
     * closes it here), else only here.
     */
    @Override
    public ConversationActionFailedReason resolveConversation(String brandId, String convId) {
        // Only an active conversation can be resolved. A null return means the command was
        // started, not that it succeeded.
        if (!amsConversations.isConversationActive(brandId)) {
            return ConversationActionFailedReason.CONVERSATION_NOT_ACTIVE;
        }
        ResolveConversationCommand command = new ResolveConversationCommand(amsConversations, brandId, mAccountsController.getConnectionUrl(brandId));
        // Offline mode is chosen when either the socket is not ready or the device has no network.
        // For example, an open socket with no network still gives offline mode.
        command.setOfflineMode(!mConnectionController.isSocketReady(brandId) || !InternetConnectionService.isNetworkAvailable());
        command.execute();
        return null;
    }

    /**
     * Closes the socket and forgets the brand's token, domains, conversations and messages held
     * in memory (the tables are the caller's to clear).
     */
    @Override
    public void logout(Context context, MessagingInitData messagingInitData, LogoutEvdeDexCallBack logoutEvdeDexCallBack) {
        String brandId = messagingInitData.getBrandId();
        // disconnect runs first, so the socket is closed before the brand's account data and the
        // in-memory models are cleared.
        disconnect(brandId);
        mAccountsController.clear(brandId);
        amsConversations.clear();
        amsMessages.clear();
        amsUsers.clear();
        synchronized (this) {
            // Under the lock, so isInitialized, getAppId and getCampaignInfo then report nothing.
            mViewParams.clear();
            mInitData = null;
        }
        // Runnables already posted on the main thread read this field when they run, so they find
        // null and skip the host.
        mCallback = null;
        // Logout has no failure path here, so onLogoutSucceed is always called, on the caller's
        // thread.
        logoutEvdeDexCallBack.onLogoutSucceed();
    }

    /**
     * Why a conversation action cannot run now: no open conversation, or no socket/network.
     */
    private ConversationActionFailedReason checkConversationAction(String brandId) {
        // The checks run in order: a missing conversation is reported before a network problem.
        // For example, no conversation and no network gives CONVERSATION_NOT_ACTIVE.
        if (!amsConversations.isConversationActive(brandId)) {
            return ConversationActionFailedReason.CONVERSATION_NOT_ACTIVE;
        }
        if (!mConnectionController.isSocketReady(brandId) || !InternetConnectionService.isNetworkAvailable()) {
            return ConversationActionFailedReason.NO_NETWORK;
        }
        return null;
    }

    private ConversationActionFailedReason changeTTR(String brandId, String convId, TTRType ttrType) {
        ConversationActionFailedReason failure = checkConversationAction(brandId);
        if (failure == null) {
            // The target's open conversation: MessagingUIUtils hands the target id as both arguments.
            String conversationId = amsConversations.getConversation(brandId).getConversationServerId();
            SocketManager.getInstance().send(new ConversationActionRequest(mAccountsController.getConnectionUrl(brandId),
                    new UpdateConversationField(conversationId, UpdateConversationField.TTR_FIELD, ttrType, 0)));
            // The stored TTR changes right after the send. There is no reply to wait for, since
            // ConversationActionRequest has no response handler.
            amsConversations.updateTTRType(conversationId, ttrType);
        }
        return failure;
    }

    /**
     * A conversation action (chat state, urgency, read acknowledgements) whose reply nobody waits
     * for.
     */
    public static class ConversationActionRequest extends BaseAMSSocketRequest<ReqBody.StringResp, ConversationActionRequest> {
        /**
         * Any request body able to serialize itself with a request id.
         */
        private final AbstractRequest mRequest;

        public ConversationActionRequest(String socketUrl, AbstractRequest request) {
            super(socketUrl);
            mRequest = request;
        }

        @Override
        protected String getData() {
            // Serialized with this request's own id, so the socket message carries the id the
            // request is known by.
            return mRequest.toJsonString(getRequestId());
        }

        @Override
        protected String getRequestName() {
            return "ConversationActionRequest";
        }

        @Override
        protected BaseResponseHandler<ReqBody.StringResp, ConversationActionRequest> getResponseHandler() {
            // No handler, so any reply to this request is not processed.
            return null;
        }
    }

    @Override
    public void init(Context context, MessagingInitData messagingInitData, InitProcess initProcess) {
        // Unwraps the process to its callback and initializes the same way as the callback form.
        init(context, messagingInitData, initProcess.getInitCallback());
    }

    @Override
    public void shutDown(ShutDownProcess shutDownProcess) {
        String brandId;
        synchronized (this) {
            // Reads the brand and clears the init data in one locked step, so a concurrent call
            // sees either the old data or none.
            brandId = mInitData == null ? null : mInitData.getBrandId();
            mInitData = null;
        }
        // Without init data there is no brand to disconnect, yet the shutdown callback is still
        // called.
        if (brandId != null) {
            disconnect(brandId);
        }
        shutDownProcess.getShutDownCallback().onShutDownSucceed();
    }

    @Override
    public void registerPusher(String brandId, String encodedDeviceToken, String appUserId, LPAuthenticationParams authenticationParams, ICallback<Void, Exception> iCallback) {
        new RegisterPusherCommand(this, brandId, appUserId, encodedDeviceToken, authenticationParams, iCallback).execute();
    }

    @Override
    public void unregisterPusher(String brandId, String token, ICallback<Void, Exception> iCallback, boolean isInitialized) {
        // Fails at once when the SDK is not initialized or the brand has no token. onError is then
        // called on the caller's thread.
        if (!isInitialized || mAccountsController.getToken(brandId) == null) {
            iCallback.onError(new Exception("brand " + brandId + " is not connected"));
            return;
        }
        // The URL is built from the pusher service host and the brand id. The request also carries
        // the consumer id, app id, device token, brand token and pinning keys.
        new PushRequest(String.format(PUSHER_UNREGISTER_URL, mAccountsController.getServiceUrl(brandId, "pusher"), brandId),
                amsUsers.getConsumerId(brandId), getAppId(), token, mAccountsController.getToken(brandId),
                mAccountsController.getCertificatePinningKeys(brandId)).setCallback(iCallback).execute();
    }

    @Override
    public void serviceStarted(String brandId) {
        // Opens the socket directly, without the token check and conversation load that reconnect
        // does.
        mConnectionController.connect(brandId);
    }

    @Override
    public void serviceStopped(String brandId) {
        disconnect(brandId);
    }

    @Override
    public void checkActiveConversation(String brandId, final ICallback<Boolean, Exception> iCallback) {
        amsConversations.loadOpenConversation(brandId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                // True when an open conversation was found in the table. The answer comes in the
                // background callback, not from this method.
                iCallback.onSuccess(conversation != null);
            }
        }).execute();
    }

    @Override
    public void logout(Context context, MessagingInitData messagingInitData, LogoutProcess logoutProcess) {
        logout(context, messagingInitData, logoutProcess.getLogoutCallback());
    }

    /**
     * A file message is uploaded and published again (ReSendImageCommand, ReSendVoiceCommand), any
     * other one sent again by its event id; the open conversation gets it.
     */
    @Override
    public int resendMessage(final String brandId, String newConversationId, long msgRowId, final MessagingChatMessage.MessageType messageType) {
        // -1 when the socket is not ready. 0 only means the lookup was started, not that anything
        // was resent.
        if (!mConnectionController.isSocketReady(brandId)) {
            return -1;
        }
        amsMessages.loadMessageByRowId(msgRowId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<MessagingChatMessage>() {
            @Override
            public void onResult(final MessagingChatMessage message) {
                if (message == null) {
                    LPMobileLog.w(TAG, "no message to resend");
                } else if (messageType != MessagingChatMessage.MessageType.FILE) {
                    resendMessage(brandId, message.getEventId(), messageType);
                } else {
                    resendFile(brandId, message, msgRowId);
                }
            }
        }).execute();
        return 0;
    }

    private void resendFile(final String brandId, final MessagingChatMessage message, long msgRowId) {
        amsFiles.getFileByMessageRowId(msgRowId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<FileMessage>() {
            @Override
            public void onResult(FileMessage file) {
                // The stored text is used as both the stored and the sent text.
                MaskedMessage text = new MaskedMessage(message.getMessage(), message.getMessage());
                if (file == null) {
                    LPMobileLog.w(TAG, "no file to resend for message " + message.getEventId());
                } else if (file.getFileType() == FileSharingType.VOICE) {
                    new ReSendVoiceCommand(Messaging.this, brandId, brandId, null, null, file.getLocalUrl(), file.getPreview(), text,
                            file.getFileRowId(), message.getTimeStamp(), mAccountsController.getServiceUrl(brandId, AccountsController.SWIFT_SERVICE), message.getEventId()).execute();
                } else {
                    new ReSendImageCommand(Messaging.this, brandId, brandId, null, null, file.getLocalUrl(), file.getPreview(), message.getEventId(),
                            text, message.getTimeStamp(), file.getFileRowId()).execute();
                }
            }
        }).execute();
    }

    @Override
    public int resendMessage(final String brandId, String eventId, final MessagingChatMessage.MessageType messageType) {
        if (!mConnectionController.isSocketReady(brandId)) {
            return -1;
        }
        amsMessages.loadMessage(eventId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Map<String, String>>() {
            @Override
            public void onResult(Map<String, String> messages) {
                // Each entry becomes its own resend command, with the key passed as the command's
                // first id and the value as the text.
                for (Map.Entry<String, String> message : messages.entrySet()) {
                    MaskedMessage text = new MaskedMessage(message.getValue(), message.getValue());
                    (messageType == MessagingChatMessage.MessageType.JSON
                            ? new ResendURLMessageCommand(Messaging.this, message.getKey(), brandId, brandId, text)
                            : new ResendMessageCommand(Messaging.this, message.getKey(), brandId, brandId, text)).execute();
                }
            }
        }).execute();
        return 0;
    }

    @Override
    public void updateMessage(String brandId, String conversationId, MessagingChatMessage.MessageType messageType, MessagingChatMessage.MessageState messageState) {
        Conversation conversation = amsConversations.getConversation(brandId);
        // Only messages of the brand's current conversation change. A call for another
        // conversation, or when there is none in memory, does nothing.
        if (conversation != null && conversation.getConversationServerId().equals(conversationId)) {
            amsMessages.updateMessagesState(conversationId, messageType, messageState);
        }
    }

    @Override
    public void sendCSAT(String brandId, String conversationId, int rating, int surveyId) {
        new SendCsatCommand(mAccountsController.getConnectionUrl(brandId), conversationId, rating, surveyId).execute();
    }

    @Override
    public void sendUserProfile(String brandId, UserProfileBundle userProfileBundle) {
        // The consumer id from the users model completes the profile, which is typed as a
        // consumer.
        MessagingUserProfile profile = new MessagingUserProfile(userProfileBundle.getFirstName(), userProfileBundle.getLastName(),
                userProfileBundle.getPhoneNumber(), amsUsers.getConsumerId(brandId), MessagingUserProfile.UserType.CONSUMER);
        SocketManager.getInstance().send(new SetUsersProfileRequest(amsUsers, mAccountsController.getConnectionUrl(brandId), brandId, profile));
    }

    @Override
    public boolean clearHistory(String brandId) {
        // History is kept while the brand has an active conversation; false tells the caller
        // nothing was deleted.
        if (amsConversations.isConversationActive(brandId)) {
            return false;
        }
        // Only closed conversations are deleted, so the true return covers a brand with no history
        // as well.
        amsConversations.deleteClosedConversations(brandId);
        return true;
    }

    @Override
    public void moveToForeground(String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams) {
        // Cancels any disconnect that moveToBackground scheduled, then connects again with the new
        // params.
        mMainHandler.removeCallbacks(mBackgroundDisconnect);
        connect(brandId, authenticationParams, conversationViewParams, false);
    }

    /**
     * The socket closes after inactivityDuration (milliseconds) unless the app comes to the
     * foreground first.
     */
    @Override
    public void moveToBackground(final String brandId, long inactivityDuration) {
        // Only one delayed disconnect is pending at a time: the old one is removed before a new
        // one is scheduled. For example, a 30000 ms duration disconnects 30 seconds later unless
        // moveToForeground runs first.
        mMainHandler.removeCallbacks(mBackgroundDisconnect);
        mBackgroundDisconnect = new Runnable() {
            @Override
            public void run() {
                disconnect(brandId);
            }
        };
        mMainHandler.postDelayed(mBackgroundDisconnect, inactivityDuration);
    }

    /**
     * Sends the file at filePath as a new message (its name as caption), or, with resend, the
     * stored file message whose event id is messageId again.
     */
    @Override
    public void sendFileMessage(FileSharingType fileSharingType, final String brandId, String conversationId, String messageId, String filePath, boolean resend) {
        if (resend) {
            // For a resend, the message's row id is looked up by event id, then the row-id
            // overload resends it as a file.
            amsMessages.getRowIdByEventId(messageId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
                @Override
                public void onResult(Long rowId) {
                    resendMessage(brandId, null, rowId, MessagingChatMessage.MessageType.FILE);
                }
            }).execute();
            return;
        }
        // The file name, without its folder, becomes the caption. For example, /sdcard/photo.jpg
        // gives photo.jpg.
        String name = new File(filePath).getName();
        MaskedMessage caption = new MaskedMessage(name, name);
        (fileSharingType == FileSharingType.VOICE
                ? new SendVoiceCommand(this, brandId, brandId, conversationId, null, filePath, null, caption, mAccountsController.getServiceUrl(brandId, AccountsController.SWIFT_SERVICE))
                : new SendImageCommand(this, brandId, brandId, conversationId, null, filePath, null, caption)).execute();
    }

    @Override
    public void generateUploadToken(String brandId, final String conversationId, final String correctMessageId) {
        GenerateUploadTokenRequest request = new GenerateUploadTokenRequest(mAccountsController.getConnectionUrl(brandId), conversationId, correctMessageId, correctMessageId);
        request.setResponseCallBack(new ICallback<GeneratedUploadTokenField.Response.Body, Exception>() {
            @Override
            public void onSuccess(GeneratedUploadTokenField.Response.Body token) {
                // Stored only on success, so a failed request leaves the previous form's values in
                // place.
                mFormConversationId = conversationId;
                mFormInvitationId = correctMessageId;
                mFormSubmissionId = token.readOtk;
            }

            @Override
            public void onError(Exception exception) {
                LPMobileLog.w(TAG, "no upload token for form " + correctMessageId);
            }
        });
        // Sent without waiting; the fields are filled later by the callback.
        SocketManager.getInstance().send(request);
    }

    @Override
    public void sendMessageWithURL(String brandId, String conversationId, String correctMessageId, String url, String fileName, String fileDescription, String mimeType, String mimeDescription) {
        SendFileRequest request = new SendFileRequest(this, brandId, brandId, correctMessageId, conversationId);
        request.setFileContent(url, fileName, mimeType, fileDescription);
        // The request id is queued with the message id before the send, so the entry exists before
        // any reply to the request can come back.
        amsMessages.mMessageTimeoutQueue.add((int) request.getRequestId(), correctMessageId);
        SocketManager.getInstance().send(request);
    }

    @Override
    public void downloadFile(FileSharingType fileSharingType, String brandId, String relativePath, String conversationId, long fileRowId, long msgRowId) {
        // Files go into a folder named after the type in lower case, under the app's files
        // directory. For example, VOICE gives files/voice.
        final File directory = new File(Infra.instance.getApplicationContext().getFilesDir(), fileSharingType.name().toLowerCase());
        // Keeps the part after the last slash. A path with no slash is kept whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        final String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        new DownloadFileTask(new DownloadFileTaskBundle(brandId, relativePath, mAccountsController.getServiceUrl(brandId, AccountsController.SWIFT_SERVICE),
                fileRowId, msgRowId, mAccountsController.getCertificatePinningKeys(brandId))) {
            @Override
            protected String saveFileToDisk(byte[] file) {
                File saved = new File(directory, name);
                // Creates the folder, if needed, before the stream opens the file in it.
                directory.mkdirs();
                try (FileOutputStream out = new FileOutputStream(saved)) {
                    out.write(file);
                } catch (IOException e) {
                    LPMobileLog.w(TAG, "can't save " + name + ": " + e.getMessage());
                }
                return saved.getAbsolutePath();
            }
        }.startDownload();
    }

    @Override
    public MaskedMessage getMaskedMessage(String brandId, String correctRelativePath) {
        // No masking: the path is both the stored and the sent text.
        return new MaskedMessage(correctRelativePath, correctRelativePath);
    }

    @Override
    public ConversationActionFailedReason changeChatState(String brandId, String convId, ChatState state) {
        // Same checks as the urgency actions. The chat state is published only when they pass, and
        // its reply is not handled.
        ConversationActionFailedReason failure = checkConversationAction(brandId);
        if (failure == null) {
            SocketManager.getInstance().send(new ConversationActionRequest(mAccountsController.getConnectionUrl(brandId),
                    new PublishEvent(convId, PublishEvent.Type.ChatStateEvent, state)));
        }
        return failure;
    }

    @Override
    public ConversationActionFailedReason markConversationAsUrgent(String brandId, String convId) {
        // Shares changeTTR with markConversationAsNormal; only the TTR type differs.
        return changeTTR(brandId, convId, TTRType.URGENT);
    }

    @Override
    public ConversationActionFailedReason markConversationAsNormal(String brandId, String convId) {
        return changeTTR(brandId, convId, TTRType.NORMAL);
    }

    @Override
    public void checkConversationIsMarkedAsUrgent(String convId, final ICallback<Boolean, Exception> callback) {
        amsConversations.getTTRType(convId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<TTRType>() {
            @Override
            public void onResult(TTRType ttrType) {
                // Any other stored value, including null, answers false.
                callback.onSuccess(ttrType == TTRType.URGENT);
            }
        }).execute();
    }

    @Override
    public void getUnreadMessagesCount(String brandId, String conversationId, final ICallback<Integer, Exception> callBack) {
        amsMessages.getUnreadMessagesCount(conversationId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Integer>() {
            @Override
            public void onResult(Integer count) {
                // The count arrives from the background query and is passed on unchanged.
                callBack.onSuccess(count);
            }
        }).execute();
    }

    @Override
    public void checkAgentID(String conversationId, final ICallback<AgentData, Exception> callback) {
        amsMessages.getLastAgentId(conversationId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<String>() {
            @Override
            public void onResult(final String agentId) {
                // A conversation with no agent gives a null AgentData, not an error.
                if (agentId == null) {
                    callback.onSuccess(null);
                    return;
                }
                amsUsers.getUserProfile(agentId).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<MessagingUserProfile>() {
                    @Override
                    public void onResult(MessagingUserProfile profile) {
                        // An agent without a stored profile still gets its id, with null names.
                        callback.onSuccess(profile == null ? new AgentData(agentId, null, null)
                                : new AgentData(agentId, profile.getFirstName(), profile.getLastName()));
                    }
                }).execute();
            }
        }).execute();
    }

    @Override
    public void sendFormSubmissionMessageCommand(String brandId) {
        // Uses the form ids that the last successful upload token response stored. A fresh event
        // id is created for each submission.
        SocketManager.getInstance().send(new SendFormSubmissionMessageRequest(this, UniqueID.createUniqueMessageEventId(), brandId, brandId,
                mFormConversationId, null, mFormInvitationId, mFormSubmissionId));
    }

    /**
     * Keeps the newest AmsFiles.MAX_STORED_IMAGES of the owner's images in the brand's
     * conversations on the device.
     */
    @Override
    public void removeMultipleOlderImages(Context context, String brandId, String conversationOwnerJWT) {
        // The owner's consumer id is read from the JWT to pick whose images are pruned; the
        // returned command is started at once.
        amsFiles.removeOlderImages(brandId, TokenUtils.getConsumerUserId(conversationOwnerJWT)).execute();
    }
}
