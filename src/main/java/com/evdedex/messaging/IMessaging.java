/*
 * Declares the messaging operations a controller offers: lifecycle (init, logout, shutdown,
 * connect, disconnect), push registration, sending and updating messages, file upload and
 * download, and conversation actions. Nearly every operation is keyed by brandId. Several come in
 * overloaded pairs that take either a callback or a process object, so callers can pick the style
 * their flow uses.
 */
package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.model.types.ChatState;
import com.evdedex.infra.statemachine.InitProcess;
import com.evdedex.infra.statemachine.LogoutProcess;
import com.evdedex.infra.statemachine.ShutDownProcess;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.UserProfileBundle;

public interface IMessaging {

    boolean isInitialized();

    /**
     * The two init overloads differ only in how completion is reported: an InitEvdeDexCallBack
     * here, and an InitProcess object in the next one.
     */
    void init(Context context, MessagingInitData messagingInitData, InitEvdeDexCallBack initEvdeDexCallBack);

    void init(Context context, MessagingInitData messagingInitData, InitProcess initProcess);

    void shutDown(ShutDownProcess shutDownProcess);

    /**
     * Void methods that take an ICallback report their outcome through it, with the first type
     * parameter as the result type and Exception as the error type.
     */
    void registerPusher(String brandId, String encodedDeviceToken, String appUserId, LPAuthenticationParams authenticationParams, ICallback<Void, Exception> iCallback);

    /**
     * The initialization state is passed in as an argument here rather than read from
     * isInitialized.
     */
    void unregisterPusher(String brandId, String token, ICallback<Void, Exception> iCallback, boolean isInitialized);

    void serviceStarted(String brandId);

    void serviceStopped(String brandId);

    void checkActiveConversation(String brandId, ICallback<Boolean, Exception> iCallback);

    void logout(Context context, MessagingInitData messagingInitData, LogoutEvdeDexCallBack logoutEvdeDexCallBack);

    void logout(Context context, MessagingInitData messagingInitData, LogoutProcess logoutProcess);

    void connect(String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams);

    /**
     * This connect overload adds shouldRestartAuthTimer; the three-argument form leaves that
     * choice to the implementation.
     */
    void connect(String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams, boolean shouldRestartAuthTimer);

    void reconnect(String brandId, LPAuthenticationParams authenticationParams);

    void disconnect(String brandId);

    /**
     * A message to resend is addressed either by database row id plus a new conversation id, or by
     * event id; both forms return an int whose meaning the interface does not fix.
     */
    int resendMessage(String brandId, String newConversationId, long msgRowId, MessagingChatMessage.MessageType messageType);

    int resendMessage(String brandId, String eventId, MessagingChatMessage.MessageType messageType);

    void setCallback(EvdeDexCallback evdeDexCallback);

    void removeCallback();

    boolean isSocketOpen(String brandId);

    void sendMessage(String brandId, String conversationId, String messageText);

    void updateMessage(String brandId, String conversationId, MessagingChatMessage.MessageType messageType, MessagingChatMessage.MessageState messageState);

    void sendCSAT(String brandId, String conversationId, int rating, int surveyId);

    void sendUserProfile(String brandId, UserProfileBundle userProfileBundle);

    boolean clearHistory(String brandId);

    void moveToForeground(String brandId, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams);

    void moveToBackground(String brandId, long inactivityDuration);

    void sendFileMessage(FileSharingType fileSharingType, String brandId, String conversationId, String messageId, String filePath, boolean resend);

    void generateUploadToken(String brandId, String conversationId, String correctMessageId);

    void sendMessageWithURL(String brandId, String conversationId, String correctMessageId, String url, String fileName, String fileDescription, String mimeType, String mimeDescription);

    void downloadFile(FileSharingType fileSharingType, String brandId, String relativePath, String conversationId, long fileRowId, long msgRowId);

    MaskedMessage getMaskedMessage(String brandId, String correctRelativePath);

    /**
     * Conversation actions return a ConversationActionFailedReason, whose values NO_NETWORK and
     * CONVERSATION_NOT_ACTIVE tell the caller why an action could not go ahead.
     */
    ConversationActionFailedReason resolveConversation(String brandId, String convId);

    ConversationActionFailedReason changeChatState(String brandId, String convId, ChatState state);

    ConversationActionFailedReason markConversationAsUrgent(String brandId, String convId);

    ConversationActionFailedReason markConversationAsNormal(String brandId, String convId);

    /**
     * Unlike most methods here, checkConversationIsMarkedAsUrgent and checkAgentID take no brandId
     * and identify the conversation by its id alone.
     */
    void checkConversationIsMarkedAsUrgent(String convId, ICallback<Boolean, Exception> callback);

    void getUnreadMessagesCount(String brandId, String conversationId, ICallback<Integer, Exception> callBack);

    void checkAgentID(String conversationId, ICallback<AgentData, Exception> callback);

    void sendFormSubmissionMessageCommand(String brandId);

    void removeMultipleOlderImages(Context context, String brandId, String conversationOwnerJWT);

}
