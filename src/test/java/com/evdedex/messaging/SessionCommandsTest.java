package com.evdedex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.messaging.commands.InitAmsSessionCommand;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.MessagingUserProfile;
import com.evdedex.messaging.network.socket.requests.NewConversationRequest;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EvdeDexChatServer;
import standin.EvdeDexMonitoringServer;

/**
 * The session start and the SDK's socket commands against the chat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCommandsTest {
    /**
     * The same brand as the one registered on the monitoring server in setUp.
     */
    static final String BRAND = "4711";

    final EvdeDexMonitoringServer csds = new EvdeDexMonitoringServer();
    final EvdeDexChatServer chat = new EvdeDexChatServer();
    final Context context = RuntimeEnvironment.getApplication();
    final Messaging messaging = MessagingFactory.getInstance().getController();
    /**
     * Callbacks may add events from other threads while the test thread reads them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        csds.start();
        csds.addBrand(BRAND);
        chat.start();
        InitEvdeDexProperties properties = new InitEvdeDexProperties(BRAND, "app", new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
            }

            @Override
            public void onInitFailed(Exception e) {
            }
        });
        properties.setInterceptors(new Interceptors(Arrays.asList(csds.interceptor(), chat.interceptor())));
        EvdeDex.initialize(context, properties);
    }

    @After
    public void tearDown() throws Exception {
        EvdeDex.logOut(context, BRAND, "app", new LogoutEvdeDexCallback() {
            @Override
            public void onLogoutSucceed() {
            }

            @Override
            public void onLogoutFailed() {
            }
        });
        Infra.instance.init(null, new InfraInitData(null, null));
        chat.stop();
        csds.stop();
    }

    /**
     * An open socket alone is not enough. The commands that follow also need the subscription id
     * that the session start stores.
     */
    void connect() {
        messaging.connect(BRAND, new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")), new ConversationViewParams());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.isSocketOpen(BRAND) && messaging.amsConversations.getSubscriptionId(BRAND) != null;
            }
        });
    }

    /** Sends a first message and waits for its conversation on the service and its ack here. */
    String startConversation() {
        connect();
        // A null conversation id asks for a new conversation.
        messaging.sendMessage(BRAND, null, "Hi");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the server holds exactly one conversation with one message and nothing
                // is pending here, meaning the ack was stored.
                return chat.getConversationIds().size() == 1 && chat.getMessages(chat.getConversationIds().get(0)).size() == 1
                        && result(messaging.amsMessages.loadPendingMessages(chat.getConversationIds().get(0))).isEmpty();
            }
        });
        return chat.getConversationIds().get(0);
    }

    /**
     * Events read "name ok value" or "name failed message". A success with no value gives, for
     * example, "session ok null", and awaitEvent matches the whole string.
     */
    ICallback<Object, Throwable> record(final String name) {
        return new ICallback<Object, Throwable>() {
            @Override
            public void onSuccess(Object value) {
                events.add(name + " ok " + value);
            }

            @Override
            public void onError(Throwable exception) {
                events.add(name + " failed " + exception.getMessage());
            }
        };
    }

    /**
     * Runs a database command and blocks the test thread until its background callback fires. The
     * one-element array is a flag the anonymous callback can set. A callback that never fires ends
     * in the two-minute timeout, and a null result is returned as null.
     */
    static <T> T result(DataBaseCommand<T> command) {
        final AtomicReference<T> result = new AtomicReference<>();
        final boolean[] done = {false};
        command.setPostQueryOnBackground(new DataBaseCommand.QueryCallback<T>() {
            @Override
            public void onResult(T data) {
                result.set(data);
                done[0] = true;
            }
        }).execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return result.get();
    }

    /**
     * The same polling as in ConversationTest: two minutes at most, the main looper idled every 10
     * ms.
     */
    static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 120000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void awaitEvent(final String event) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    @Test
    public void sessionStartSendsPendingMessagesAndLearnsConsumerAndAgent() throws Exception {
        final String conversationId = startConversation();
        chat.agentSend(conversationId, "Hello");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result(messaging.amsMessages.getLastAgentId(conversationId)) != null;
            }
        });
        messaging.disconnect(BRAND);
        // Written while offline, so it stays pending. Reconnecting must publish it as sequence 2,
        // after "Hi" at 0 and the agent's "Hello" at 1.
        messaging.sendMessage(BRAND, conversationId, "written offline");
        String firstSubscription = messaging.amsConversations.getSubscriptionId(BRAND);

        connect();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 3;
            }
        });
        assertEquals("2:CONSUMER:written offline", chat.getMessages(conversationId).get(2));
        assertEquals("c-1", messaging.amsUsers.getConsumerId(BRAND));
        // Every session start subscribes again, so the stored subscription id changes.
        assertNotEquals(firstSubscription, messaging.amsConversations.getSubscriptionId(BRAND));
        // Both clocks are this machine's, so the difference measured at session start stays under
        // 5000 ms.
        assertTrue(Math.abs(messaging.mConnectionController.getClockDiff(BRAND)) < 5000);

        await(new Callable<Boolean>() {
            public Boolean call() { // the last task of the reconnected session
                return result(messaging.amsUsers.getUserProfile("agent-1")) != null;
            }
        });
        messaging.getMessagingEventSubscriptionManager().clearAllSubscriptions(); // as a new socket starts
        // The session command run by hand must succeed with a null value and still load the agent
        // profile.
        new InitAmsSessionCommand(messaging, BRAND, record("session")).execute();
        awaitEvent("session ok null");
        MessagingUserProfile agent = result(messaging.amsUsers.getUserProfile("agent-1"));
        assertEquals("Agent", agent.getFirstName());
        assertEquals(MessagingUserProfile.UserType.AGENT, agent.getUserType());
    }

    void awaitSocket(final boolean open) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.isSocketOpen(BRAND) == open;
            }
        });
    }

    @Test
    public void lifecycleCallsOpenAndCloseTheSocketAndEndTheirProcesses() throws Exception {
        messaging.moveToForeground(BRAND, new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")), new ConversationViewParams());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.isSocketOpen(BRAND) && messaging.amsConversations.getSubscriptionId(BRAND) != null;
            }
        });
        final String firstSession = messaging.amsConversations.getSubscriptionId(BRAND);
        // Going back to the foreground before the 60000 ms delay ends still starts a new session,
        // so the subscription id changes.
        messaging.moveToBackground(BRAND, 60000);
        messaging.moveToForeground(BRAND, new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")), new ConversationViewParams());
        await(new Callable<Boolean>() {
            public Boolean call() { // the new socket's session has ended
                String session = messaging.amsConversations.getSubscriptionId(BRAND);
                return session != null && !session.equals(firstSession) && messaging.isSocketOpen(BRAND);
            }
        });
        // Two minutes of main-looper time passes the 60000 ms delay. The socket must stay open, so
        // the return to the foreground cancelled the pending close.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        assertTrue(messaging.isSocketOpen(BRAND));
        // A delay of 0 closes the socket at once.
        messaging.moveToBackground(BRAND, 0);
        awaitSocket(false);
        messaging.serviceStarted(BRAND);
        awaitSocket(true);
        messaging.serviceStopped(BRAND);
        awaitSocket(false);
        messaging.serviceStarted(BRAND);
        awaitSocket(true);
        // The listener is never called, yet the socket must close and the controller must stop
        // being initialized.
        messaging.shutDown(new com.evdedex.infra.statemachine.ShutDownProcess() {
            public void shutDown(com.evdedex.infra.sdkstatemachine.shutdown.ShutDownCompletionListener listener) {
            }
        });
        awaitSocket(false);
        assertFalse(messaging.isInitialized());

        // init and logout are called on the controller directly. Their callbacks are checked
        // without waiting, so each must fire once and before its call returns.
        final MessagingInitData initData = new MessagingInitData(BRAND, "app");
        messaging.init(context, initData, new com.evdedex.infra.statemachine.InitProcess() {
            public InitEvdeDexCallBack getInitCallback() {
                return new InitEvdeDexCallBack() {
                    public void onInitSucceed() {
                        events.add("init");
                    }

                    public void onInitFailed(Exception e) {
                    }
                };
            }
        });
        assertTrue(messaging.isInitialized());
        messaging.logout(context, initData, new com.evdedex.infra.statemachine.LogoutProcess() {
            public com.evdedex.infra.callbacks.LogoutEvdeDexCallBack getLogoutCallback() {
                return new com.evdedex.infra.callbacks.LogoutEvdeDexCallBack() {
                    public void onLogoutSucceed() {
                        events.add("logout");
                    }

                    public void onLogoutFailed(Exception e) {
                    }
                };
            }
        });
        assertEquals(Arrays.asList("init", "logout"), events);
        assertFalse(messaging.isInitialized());
    }

    @Test
    public void sessionStopsAtTheFirstFailure() throws Exception {
        connect();
        // The session now starts on a closed socket.
        messaging.disconnect(BRAND);

        new InitAmsSessionCommand(messaging, BRAND, record("session")).execute();
        // GET_CLOCK is the first step, and it fails with "socket closed".
        awaitEvent("session failed GET_CLOCK: socket closed");
        // A 200 ms window during which no later step may report. A second event would mean the
        // session went on after the failure.
        Thread.sleep(200);
        assertEquals(1, events.size());
    }

    @Test
    public void jwtSubjectsAreReadFromBase64UrlAndAnExpiredJwtIsNotConnected() throws Exception {
        String payload = "{\"sub\":\"c>>?\",\"lp.ext\":{\"sub\":\"orig~~?\"},\"iat\":1,\"exp\":" + (System.currentTimeMillis() / 1000 - 10) + "}";
        String body = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes("UTF-8"));
        assertTrue(body.contains("-") || body.contains("_"));
        String jwt = "e30." + body + ".sig";
        assertEquals("c>>?", com.evdedex.messaging.Utils.TokenUtils.getConsumerUserId(jwt));
        assertEquals("orig~~?", com.evdedex.messaging.Utils.TokenUtils.getOriginalConsumerIdFromJWT(jwt));

        messaging.setCallback(new com.evdedex.api.EvdeDexCallbackImpl() {
            @Override
            public void onTokenExpired() {
                events.add("token expired");
            }
        });
        messaging.connect(BRAND, new LPAuthenticationParams().setAuthKey(jwt), new ConversationViewParams());
        awaitEvent("token expired");
        // The expired JWT is refused before any socket is opened on the server.
        assertEquals(0, chat.getOpenSocketCount());
    }

    @Test
    public void resendCommandsPublishUnderTheStoredEventId() throws Exception {
        final String conversationId = startConversation();
        String json = "{\"message_with_url\":{\"original_message\":\"see https://a.test\"}}";
        // Published as sequence 1, after the first message at 0.
        new com.evdedex.messaging.commands.ResendURLMessageCommand(messaging, "url-1", BRAND, BRAND,
                new com.evdedex.infra.utils.MaskedMessage(json, json)).execute();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).contains("1:CONSUMER:see https://a.test");
            }
        });

        messaging.disconnect(BRAND);
        messaging.sendMessage(BRAND, conversationId, "again");
        // The first message was acked, so the only pending message is "again".
        final String eventId = result(messaging.amsMessages.loadPendingMessages(conversationId)).keySet().iterator().next();
        // -1 while offline, 0 once the socket is open again.
        assertEquals(-1, messaging.resendMessage(BRAND, eventId, MessagingChatMessage.MessageType.CONSUMER));
        connect();
        assertEquals(0, messaging.resendMessage(BRAND, eventId, MessagingChatMessage.MessageType.CONSUMER));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).contains("2:CONSUMER:again");
            }
        });
    }

    @Test
    public void conversationActionsReachTheServiceOrSayWhyNot() throws Exception {
        connect();
        // No conversation exists yet, so the request is refused before reaching the server.
        assertEquals(ConversationActionFailedReason.CONVERSATION_NOT_ACTIVE, messaging.markConversationAsUrgent(BRAND, "none"));
        final String conversationId = startConversation();

        assertEquals(null, messaging.markConversationAsUrgent(BRAND, conversationId));
        assertEquals(null, messaging.changeChatState(BRAND, conversationId, com.evdedex.infra.model.types.ChatState.COMPOSING));
        // A rating of 5; the server stores it as the CSATRate field, next to the TTRField of the
        // urgent mark.
        messaging.sendCSAT(BRAND, conversationId, 5, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getField(conversationId, "TTRField") != null && chat.getField(conversationId, "CSATRate") != null;
            }
        });
        assertEquals("URGENT", chat.getField(conversationId, "TTRField").getString("ttrType"));
        assertEquals(5, chat.getField(conversationId, "CSATRate").getInt("csatRate"));
        // A raw ICallback, because record's type arguments differ from the ones this method takes.
        messaging.checkConversationIsMarkedAsUrgent(conversationId, (ICallback) record("urgent"));
        awaitEvent("urgent ok true");

        assertEquals(null, messaging.markConversationAsNormal(BRAND, conversationId));
        messaging.checkConversationIsMarkedAsUrgent(conversationId, (ICallback) record("urgent"));
        awaitEvent("urgent ok false");

        messaging.disconnect(BRAND);
        assertEquals(ConversationActionFailedReason.NO_NETWORK, messaging.markConversationAsNormal(BRAND, conversationId));
    }

    @Test
    public void agentUnreadCountProfileAndClearHistory() throws Exception {
        final String conversationId = startConversation();
        messaging.checkActiveConversation(BRAND, (ICallback) record("active"));
        awaitEvent("active ok true");
        // The server keeps the profile as sent, and locally it is stored under the consumer id
        // "c-1".
        messaging.sendUserProfile(BRAND, new com.evdedex.messaging.model.UserProfileBundle("Ann", "Lee", "555"));
        chat.agentSend(conversationId, "Hello");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result(messaging.amsMessages.getLastAgentId(conversationId)) != null
                        && "Lee".equals(result(messaging.amsUsers.getUserProfile("c-1")).getLastName());
            }
        });
        assertEquals("Ann", chat.getProfile("c-1").getString("firstName"));
        messaging.getUnreadMessagesCount(BRAND, conversationId, (ICallback) record("unread"));
        // The single agent message is unread. Marking AGENT messages READ brings the count to 0.
        awaitEvent("unread ok 1");
        messaging.updateMessage(BRAND, conversationId, MessagingChatMessage.MessageType.AGENT, MessagingChatMessage.MessageState.READ);
        messaging.getUnreadMessagesCount(BRAND, conversationId, (ICallback) record("unread"));
        awaitEvent("unread ok 0");
        messaging.checkAgentID(conversationId, new ICallback<com.evdedex.messaging.model.AgentData, Exception>() {
            @Override
            public void onSuccess(com.evdedex.messaging.model.AgentData agent) {
                events.add("agent " + agent.mAgentId);
            }

            @Override
            public void onError(Exception exception) {
            }
        });
        awaitEvent("agent agent-1");

        // Refused while the conversation is active. It is allowed once the last stored row is
        // SYSTEM_RESOLVED.
        assertEquals(false, messaging.clearHistory(BRAND));
        messaging.resolveConversation(BRAND, conversationId);
        await(new Callable<Boolean>() {
            public Boolean call() {
                List<com.evdedex.infra.messaging_ui.view.adapter.MessageRow> rows = result(messaging.amsMessages.loadMessageRows(BRAND));
                return rows.get(rows.size() - 1).getMessageType() == MessagingChatMessage.MessageType.SYSTEM_RESOLVED;
            }
        });
        assertEquals(true, messaging.clearHistory(BRAND));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result(messaging.amsMessages.loadMessageRows(BRAND)).isEmpty();
            }
        });
    }

    @Test
    public void refusedNewConversationReachesTheCallback() throws Exception {
        startConversation();
        // A second new-conversation request while one is open is refused with the server's
        // message.
        SocketManager.getInstance().send(new NewConversationRequest(messaging, BRAND, BRAND, null).setResponseCallBack((ICallback) record("new")));
        awaitEvent("new failed consumer already has an open conversation");
    }

    @Test
    public void pushRegistrationWaitsForTheSessionAndUnregisterNeedsOne() throws Exception {
        // No session exists yet, so unregistering fails before this call returns, which is why the
        // event is read without waiting.
        messaging.unregisterPusher(BRAND, "dev-1", (ICallback) record("unregister"), true);
        assertTrue(events.get(0).startsWith("unregister failed"));

        messaging.registerPusher(BRAND, "dev-1", "app", new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")), (ICallback) record("register"));
        awaitEvent("register ok null");
        // The server records each registration as "consumer:app:device".
        assertEquals(Arrays.asList("c-1:app:dev-1"), chat.getPushRegistrations());

        messaging.unregisterPusher(BRAND, "dev-1", (ICallback) record("unregister"), true);
        awaitEvent("unregister ok null");
        assertTrue(chat.getPushRegistrations().isEmpty());
    }

    @Test
    public void uploadedFileIsPublishedAsHostedFileUnderItsMessageId() throws Exception {
        final String conversationId = startConversation();
        messaging.sendMessageWithURL(BRAND, conversationId, "file-1", "/files/a.png", "a.png", "A picture", "PNG", "image");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 2;
            }
        });
        // Drops the "sequence:ORIGIN:" prefix to leave the JSON body of the published file.
        org.json.JSONObject file = new org.json.JSONObject(chat.getMessages(conversationId).get(1).substring("1:CONSUMER:".length()));
        assertEquals("/files/a.png", file.getString("relativePath"));
        assertEquals("a.png", file.getString("caption"));
        assertEquals("PNG", file.getString("fileType"));
    }

    @Test
    public void secureFormGetsAnUploadTokenAndItsSubmissionIsPublished() throws Exception {
        final String conversationId = startConversation();
        messaging.generateUploadToken(BRAND, conversationId, "invite-1");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.mFormSubmissionId != null;
            }
        });
        // Submission ids look like "read-<conversation>:invite-1:..." as issued by the chat
        // server.
        assertTrue(messaging.mFormSubmissionId.startsWith("read-" + conversationId + ":invite-1:"));

        messaging.sendFormSubmissionMessageCommand(BRAND);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 2;
            }
        });
        org.json.JSONObject form = new org.json.JSONObject(chat.getMessages(conversationId).get(1).substring("1:CONSUMER:".length()));
        assertEquals("invite-1", form.getString("invitationId"));
        assertEquals(messaging.mFormSubmissionId, form.getString("submissionId"));

        // A submission given its conversation after it was made is published in that one.
        SocketManager.getInstance().send(new com.evdedex.messaging.network.socket.requests.SendFormSubmissionMessageRequest(messaging,
                "form-2", BRAND, BRAND, "stale", null, "invite-2", "sub-2").setConversationId(conversationId));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 3;
            }
        });
        assertTrue(chat.getMessages(conversationId).get(2).contains("invite-2"));
    }

    /** A files row, its status after the download and the saved file's path. */
    static String[] downloadFileRow(final Messaging messaging, String relativePath) {
        final long row = result(new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            public Long query(android.database.sqlite.SQLiteDatabase db) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("loadStatus", 0);
                return db.insert("files", null, values);
            }
        }));
        messaging.downloadFile(com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, BRAND, relativePath, null, row, -1);
        final String[] file = new String[2];
        await(new Callable<Boolean>() {
            public Boolean call() {
                android.database.Cursor cursor = result(new DataBaseCommand<>(new DataBaseCommand.QueryCommand<android.database.Cursor>() {
                    public android.database.Cursor query(android.database.sqlite.SQLiteDatabase db) {
                        return db.rawQuery("select loadStatus, localUrl from files where _id = ?", new String[]{String.valueOf(row)});
                    }
                }));
                cursor.moveToFirst();
                file[0] = com.evdedex.infra.database.tables.FilesTable.LoadStatus.values()[cursor.getInt(0)].name();
                file[1] = cursor.getString(1);
                cursor.close();
                return file[0].equals("COMPLETED") || file[0].equals("FAILED");
            }
        });
        return file;
    }

    @Test
    public void fileIsDownloadedThroughItsSignedUrlOrMarkedFailed() throws Exception {
        connect();
        chat.putFile("/files/a.png", new byte[]{1, 2, 3});
        String[] file = downloadFileRow(messaging, "/files/a.png");
        assertEquals("COMPLETED", file[0]);
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, java.nio.file.Files.readAllBytes(new java.io.File(file[1]).toPath())));

        // A path the server does not hold ends as FAILED, not as an exception.
        assertEquals("FAILED", downloadFileRow(messaging, "/files/none.png")[0]);
    }

    /** The stored state of the message with the event id. */
    MessagingChatMessage.MessageState state(String eventId) {
        // The message is found by event id, then by row id.
        return result(messaging.amsMessages.loadMessageByRowId(result(messaging.amsMessages.getRowIdByEventId(eventId)))).getMessageState();
    }

    @Test
    public void filesAreUploadedPublishedAndResentAfterAFailedUpload() throws Exception {
        final String conversationId = startConversation();
        java.io.File image = new java.io.File(context.getFilesDir(), "pic.png");
        java.nio.file.Files.write(image.toPath(), new byte[]{4, 5, 6});
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, BRAND, conversationId, null, image.getPath(), false);
        java.io.File voice = new java.io.File(context.getFilesDir(), "v.m4a");
        java.nio.file.Files.write(voice.toPath(), new byte[]{7});
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.VOICE, BRAND, conversationId, null, voice.getPath(), false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 3;
            }
        });
        // Row 1 is the image and row 2 the voice message, after "Hi" at 0.
        org.json.JSONObject sent = new org.json.JSONObject(chat.getMessages(conversationId).get(1).substring("1:CONSUMER:".length()));
        assertEquals("pic.png", sent.getString("caption"));
        assertEquals("PNG", sent.getString("fileType"));
        String[] file = downloadFileRow(messaging, sent.getString("relativePath"));
        assertTrue(Arrays.equals(new byte[]{4, 5, 6}, java.nio.file.Files.readAllBytes(new java.io.File(file[1]).toPath())));
        assertTrue(chat.getMessages(conversationId).get(2).contains("\"fileType\":\"M4A\""));

        messaging.disconnect(BRAND);
        // Refused while offline, as for text messages.
        assertEquals(-1, messaging.resendMessage(BRAND, conversationId, 1, MessagingChatMessage.MessageType.FILE));
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, BRAND, conversationId, null, image.getPath(), false);
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.VOICE, BRAND, conversationId, null, voice.getPath(), false);
        final List<String> failed = new CopyOnWriteArrayList<>();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Cleared each round, since the condition runs again on every poll.
                failed.clear();
                for (com.evdedex.infra.messaging_ui.view.adapter.MessageRow row : result(messaging.amsMessages.loadMessageRows(BRAND))) {
                    if (row.getMessageState() == MessagingChatMessage.MessageState.ERROR) {
                        failed.add(row.getEventId());
                    }
                }
                // Both uploads made offline must end in ERROR before the resend.
                return failed.size() == 2;
            }
        });
        connect();
        // The image is resent through sendFileMessage with its event id and no path, and the voice
        // message through resendMessage with its row id.
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, BRAND, conversationId, failed.get(0), null, true);
        assertEquals(0, messaging.resendMessage(BRAND, conversationId, result(messaging.amsMessages.getRowIdByEventId(failed.get(1))),
                MessagingChatMessage.MessageType.FILE));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).size() == 5 && state(failed.get(0)) == MessagingChatMessage.MessageState.SENT
                        && state(failed.get(1)) == MessagingChatMessage.MessageState.SENT;
            }
        });
        // Both resends run at once, so only the contents of sequences 3 and 4 are checked, not
        // their order.
        String resent = chat.getMessages(conversationId).subList(3, 5).toString();
        assertTrue(resent, resent.contains("pic.png") && resent.contains("v.m4a"));
    }

    @Test
    public void subscriptionQueryEndsWhenTheServiceSentTheEventsOrFails() throws Exception {
        final String conversationId = startConversation();
        // The real conversation's query must succeed, while the one for the unknown id "none" must
        // fail as QUERY_MESSAGES.
        messaging.getMessagingEventSubscriptionManager().clearAllSubscriptions();
        for (String id : new String[]{conversationId, "none"}) {
            final String name = id;
            com.evdedex.messaging.commands.QueryMessagesUMSCommand command = new com.evdedex.messaging.commands.QueryMessagesUMSCommand(
                    messaging, BRAND, id, BRAND, -1, true);
            command.setResponseCallBack(new com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback() {
                public void onTaskSuccess() {
                    events.add(name + " done");
                }

                public void onTaskError(SocketTaskType type, Throwable error) {
                    events.add(name + " " + type);
                }
            });
            command.execute();
        }
        awaitEvent(conversationId + " done");
        awaitEvent("none QUERY_MESSAGES");
    }

    @Test
    public void onlyTheOwnersNewestImagesStayOnTheDevice() throws Exception {
        final List<java.io.File> files = new java.util.ArrayList<>();
        // Makes MAX_STORED_IMAGES + 2 images: image 0 belongs to the agent, and images 1 to MAX +
        // 1 belong to the consumer, one over the limit.
        for (int i = 0; i <= com.evdedex.messaging.model.AmsFiles.MAX_STORED_IMAGES + 1; i++) {
            java.io.File file = new java.io.File(context.getFilesDir(), i + ".png");
            file.createNewFile();
            files.add(file);
            String owner = i == 0 ? "agent-1" : "c-1";
            long row = result(messaging.amsMessages.addMessage(new MessagingChatMessage(owner, "img", i, "pending:" + BRAND, "img-" + i,
                    MessagingChatMessage.MessageType.FILE, MessagingChatMessage.MessageState.SENT, com.evdedex.infra.utils.EncryptionVersion.NONE), false));
            result(messaging.amsFiles.addFile(row, com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, file.getPath(), null));
        }
        // Only the JWT subject is read here, and it names "c-1" as the owner.
        String jwt = "e30." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"c-1\"}".getBytes("UTF-8")) + ".sig";
        messaging.removeMultipleOlderImages(context, BRAND, jwt);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Only the consumer's oldest image is removed. The agent's image and the newer
                // ones stay.
                return !files.get(1).exists();
            }
        });
        assertTrue(files.get(0).exists());
        for (int i = 2; i < files.size(); i++) {
            assertTrue(files.get(i).exists());
        }
        // Message row 2 is the one added for i = 1, since the rows number from 1 in this test. Its
        // local path is cleared along with the file.
        assertEquals(null, result(messaging.amsFiles.getFileByMessageRowId(2)).getLocalUrl());
    }
}
