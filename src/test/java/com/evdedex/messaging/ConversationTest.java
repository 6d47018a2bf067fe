package com.evdedex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdedex.api.EvdeDexCallbackImpl;
import com.evdedex.infra.CampaignInfo;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.Infra;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.UiUnreadIndicatorViewHolder;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.EvdeDexChatServer;
import standin.EvdeDexMonitoringServer;

/**
 * Drives ConversationActivity under Robolectric against local chat and monitoring servers. setUp
 * initializes the SDK afresh for every test and tearDown undoes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private static final String BRAND = "4711";

    private final EvdeDexMonitoringServer csds = new EvdeDexMonitoringServer();
    private final EvdeDexChatServer chat = new EvdeDexChatServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final Messaging messaging = MessagingFactory.getInstance().getController();
    /**
     * Callbacks are recorded in order: the first test expects "init" at index 0, and token expiry
     * and logout are checked by name.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private ActivityController<ConversationActivity> screen;

    @Before
    public void setUp() throws Exception {
        csds.start();
        csds.addBrand(BRAND);
        chat.start();
        InitEvdeDexProperties properties = new InitEvdeDexProperties(BRAND, "app", new InitEvdeDexCallBack() {
            @Override
            public void onInitSucceed() {
                events.add("init");
            }

            @Override
            public void onInitFailed(Exception e) {
                events.add("init failed");
            }
        });
        // The interceptors send the SDK's traffic to the two local servers. They are part of the
        // properties, so they are in place before initialize runs.
        properties.setInterceptors(new Interceptors(Arrays.asList(csds.interceptor(), chat.interceptor())));
        EvdeDex.initialize(context, properties);
        EvdeDex.setCallback(new EvdeDexCallbackImpl() {
            @Override
            public void onTokenExpired() {
                events.add("token expired");
            }
        });
        // A plain host activity. showConversation only records the launch on its shadow, which
        // open() then builds by hand.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // screen is null when a test never opened the conversation, and already destroyed when the
        // test closed it itself.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy(); // a screen left showing would ack the next test's messages
        }
        EvdeDex.logOut(context, BRAND, "app", new LogoutEvdeDexCallback() {
            @Override
            public void onLogoutSucceed() {
            }

            @Override
            public void onLogoutFailed() {
            }
        });
        // Infra is reset only after logout, and the servers stop last, so the logout still runs
        // against a live setup.
        Infra.instance.init(null, new InfraInitData(null, null));
        chat.stop();
        csds.stop();
    }

    private void open(String token) {
        // The campaign values are checked on the server by the first test: 31 as campaignId, 42 as
        // engagementId.
        ConversationViewParams params = new ConversationViewParams().setCampaignInfo(new CampaignInfo(31L, 42L, "ctx", "S1", "V1"));
        EvdeDex.showConversation(host, new LPAuthenticationParams().setAuthKey(token), params);
        // Removes the launch intent from the shadow's queue, so a later call sees only newer
        // launches, or null.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not start the activity from the intent, so the screen is built from it
        // here.
        screen = Robolectric.buildActivity(ConversationActivity.class, started).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.isSocketOpen(BRAND);
            }
        });
    }

    private void type(String text) {
        ((EditText) screen.get().findViewById(R.id.lpui_enter_message_text)).setText(text);
        screen.get().findViewById(R.id.lpui_enter_message_send).performClick();
    }

    /**
     * The RecyclerView has no children until it is laid out. The fixed 1080 x 4000 size is tall
     * enough for every row these tests show, and rows outside it would not be counted.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.lpui_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Texts of the laid-out rows from top to bottom. Every row except the unread indicator must
     * have lpui_message_text.
     */
    private List<String> shown() {
        RecyclerView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof UiUnreadIndicatorViewHolder) {
                continue; // the unread indicator: ConversationPiecesTest
            }
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.lpui_message_text)).getText().toString());
        }
        return texts;
    }

    private boolean unreadIndicatorShown() {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof UiUnreadIndicatorViewHolder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for the exact list in this order. With no arguments it waits for an empty
     * conversation.
     */
    private void awaitShown(final String... texts) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shown().equals(Arrays.asList(texts));
            }
        });
    }

    /**
     * The server keeps messages as "sequence:ORIGIN:text", for example "1:CONSUMER:Are you
     * there?", and the whole list must match.
     */
    private void awaitServer(final String conversationId, final String... messages) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getMessages(conversationId).equals(Arrays.asList(messages));
            }
        });
    }

    /**
     * Polls for up to 120000 ms, which is two minutes. Each round idles the main looper so posted
     * UI work runs. The timeout AssertionError is an Error, not an Exception, so the catch passes
     * it through unwrapped, while exceptions from the condition are wrapped.
     */
    private static void await(Callable<Boolean> condition) {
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

    /**
     * The first consumer message creates the conversation, so it takes sequence 0 and is the only
     * one on the server.
     */
    private String startConversation() {
        open(chat.issueToken("c-1"));
        type("Hi, I need help");
        awaitShown("Hi, I need help");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getConversationIds().size() == 1;
            }
        });
        String conversationId = chat.getConversationIds().get(0);
        awaitServer(conversationId, "0:CONSUMER:Hi, I need help");
        return conversationId;
    }

    @Test
    public void sentMessageIsShownReachesTheServiceAndIsAckedWithItsSequence() throws Exception {
        // Checked without waiting, so init success must already be reported by the time setUp
        // returns.
        assertEquals("init", events.get(0));
        String conversationId = startConversation();

        assertEquals(42L, chat.getCampaignInfo(conversationId).getLong("engagementId"));
        assertEquals(31L, chat.getCampaignInfo(conversationId).getLong("campaignId"));
        type("Are you there?");
        awaitServer(conversationId, "0:CONSUMER:Hi, I need help", "1:CONSUMER:Are you there?");
        // Sequence 1 is the second message, so the wait ends once its ack is stored locally.
        awaitSequence(1);
        awaitShown("Hi, I need help", "Are you there?");
    }

    @Test
    public void secondMessageWrittenWhileTheConversationOpensIsPublishedInIt() throws Exception {
        open(chat.issueToken("c-1"));
        // Both messages are typed before the conversation exists on the server. They must still
        // end in one conversation as 0 and 1.
        type("Hi");
        type("I need help");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getConversationIds().size() == 1;
            }
        });
        awaitServer(chat.getConversationIds().get(0), "0:CONSUMER:Hi", "1:CONSUMER:I need help");
        assertEquals(1, chat.getConversationIds().size());
        awaitSequence(1);
    }

    @Test
    public void agentMessagesShownOnTheOpenScreenAreAckedReadAndNotCountedOnReopening() throws Exception {
        final String conversationId = startConversation();
        chat.agentSend(conversationId, "One moment");
        chat.agentSend(conversationId, "Here is your answer");
        awaitShown("Hi, I need help", "One moment", "Here is your answer");
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Sequence 0 is the consumer's, and 1 and 2 are the two agent messages shown.
                return chat.getReadSequences(conversationId).containsAll(Arrays.asList(1, 2));
            }
        });
        assertFalse(unreadIndicatorShown());

        Intent intent = screen.get().getIntent();
        screen.pause().stop().destroy();
        // Rebuilt from the same intent while the socket stays open. Messages already read must not
        // bring back the unread indicator.
        screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        awaitShown("Hi, I need help", "One moment", "Here is your answer");
        assertFalse(unreadIndicatorShown());
        assertTrue(messaging.isSocketOpen(BRAND));
    }

    @Test
    public void ownImageIsDrawnInTheConsumerBubble() throws Exception {
        String conversationId = startConversation();
        java.io.File image = new java.io.File(context.getFilesDir(), "pic.png");
        java.nio.file.Files.write(image.toPath(), new byte[]{4, 5, 6});
        messaging.sendFileMessage(com.evdedex.messaging.background.filesharing.FileSharingType.IMAGE, BRAND, conversationId, null, image.getPath(), false);
        awaitShown("Hi, I need help", "pic.png");
        RecyclerView list = list();
        // Row 0 is the consumer's text and row 1 the image. An equal text color shows both are
        // drawn the same way.
        assertEquals(((TextView) list.getChildAt(0).findViewById(R.id.lpui_message_text)).getCurrentTextColor(),
                ((TextView) list.getChildAt(1).findViewById(R.id.lpui_message_text)).getCurrentTextColor());
        awaitSequence(1); // published before the next test
    }

    private void awaitSequence(final int sequence) {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Exact equality: a higher sequence also keeps the wait going.
                return messaging.amsConversations.getConversation(BRAND).getLastServerSequence() == sequence;
            }
        });
    }

    @Test
    public void agentReplyAppearsInTheList() throws Exception {
        String conversationId = startConversation();

        chat.agentSend(conversationId, "Hello, how can I help?");
        awaitShown("Hi, I need help", "Hello, how can I help?");
    }

    @Test
    public void reopeningShowsEarlierMessagesAndQueriesWhatCameMeanwhile() throws Exception {
        final String conversationId = startConversation();
        chat.agentSend(conversationId, "One moment");
        awaitShown("Hi, I need help", "One moment");
        screen.pause().stop().destroy();
        // With the screen gone and the socket closed, the next agent message can reach the device
        // only through the query made on reopening.
        messaging.disconnect(BRAND);

        chat.agentSend(conversationId, "Here is your answer");
        open(chat.issueToken("c-1"));
        awaitShown("Hi, I need help", "One moment", "Here is your answer");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getReadSequences(conversationId).containsAll(Arrays.asList(1, 2));
            }
        });
    }

    @Test
    public void resolveClosesTheConversationOnTheServiceAndLocally() throws Exception {
        final String conversationId = startConversation();

        // null means the action was accepted.
        assertNull(messaging.resolveConversation(BRAND, conversationId));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.isClosed(conversationId) && !messaging.amsConversations.isConversationActive(BRAND);
            }
        });
        awaitShown("Hi, I need help", "You closed the conversation");
        // The conversation is no longer active, so a second resolve is refused.
        assertEquals(ConversationActionFailedReason.CONVERSATION_NOT_ACTIVE, messaging.resolveConversation(BRAND, conversationId));
    }

    @Test
    public void resolveOfflineClosesOnlyLocally() throws Exception {
        String conversationId = startConversation();
        messaging.disconnect(BRAND);

        // Still accepted offline: the conversation closes here, while the server keeps it open.
        assertNull(messaging.resolveConversation(BRAND, conversationId));
        awaitShown("Hi, I need help", "You closed the conversation");
        assertFalse(messaging.amsConversations.isConversationActive(BRAND));
        assertFalse(chat.isClosed(conversationId));
    }

    @Test
    public void expiredTokenIsReportedAndReconnectUsesTheNewOne() throws Exception {
        String conversationId = startConversation();

        chat.expireTokens();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("token expired");
            }
        });
        assertFalse(messaging.isSocketOpen(BRAND));

        EvdeDex.reconnect(new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messaging.isSocketOpen(BRAND);
            }
        });
        // Reconnecting with a new token must not launch another conversation screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        chat.agentSend(conversationId, "Still here");
        awaitShown("Hi, I need help", "Still here");
    }

    @Test
    public void unknownTokenIsRefusedAsExpired() {
        // "forged" was never issued by the chat server, and it is reported the same way as an
        // expired token.
        EvdeDex.showConversation(host, new LPAuthenticationParams().setAuthKey("forged"), new ConversationViewParams());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("token expired");
            }
        });
        assertFalse(messaging.isSocketOpen(BRAND));
    }

    @Test
    public void messageSentWithoutSocketStaysPendingAndLogoutClearsTheConversation() throws Exception {
        startConversation();
        messaging.disconnect(BRAND);
        type("offline words");
        awaitShown("Hi, I need help", "offline words");
        // Only the first message reached the server. The offline one is shown but stays pending.
        assertEquals(1, chat.getMessages(chat.getConversationIds().get(0)).size());

        EvdeDex.logOut(context, BRAND, "app", new LogoutEvdeDexCallback() {
            @Override
            public void onLogoutSucceed() {
                events.add("logout");
            }

            @Override
            public void onLogoutFailed() {
            }
        });
        // Checked without waiting, so logout must report success before logOut returns.
        assertTrue(events.contains("logout"));
        assertFalse(messaging.amsConversations.isConversationActive(BRAND));
        // Resuming reloads the screen, which must now show nothing.
        screen.pause().resume();
        awaitShown();
    }
}
