/*
 * Drives the messenger-opening path end to end under Robolectric. A page-level interface call with
 * an attributes JSON starts the chat SDK, and the SDK's HTTP and socket traffic goes through
 * interceptors into two in-process servers that the tests inspect. setUp starts both servers,
 * seeds a brand, a campaign and a user, swaps the app component's OkHttpClient for one carrying
 * the same interceptors, and listens for the local broadcasts sent back to the page. Each test
 * calls openMessenger, then polls with await until the SDK, the servers or the recorded page
 * events reach the expected state. tearDown logs the SDK out and resets the handler's singleton
 * state.
 */
package ui.live_person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evdedex.infra.Infra;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.messaging_ui.ConversationActivity;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import domain.notifications.FirebaseRegistrationIntentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import lantevio.EvdeDexMessengerInterface;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EvdeDexChatServer;
import standin.EvdeDexMonitoringServer;
import ui.GameWrapperApplication;

/**
 * The page's BFWrapper.openMessenger through EvdeDexHandler. The app's okhttp client and the SDK's
 * interceptors are the seams that lead to the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenMessengerTest {
    /**
     * Attributes handed to openMessenger; its "poker" section is the one setUp gives a campaign,
     * and the logged-in test expects that campaign's ids on the conversation.
     */
    private static final String ATTRIBUTES = "{\"sections\":[\"poker\"],\"sdes\":[{\"type\":\"ctmrinfo\",\"info\":{\"cstatus\":\"vip\"}}]}";

    /**
     * Both servers are started in setUp and stopped in tearDown, so every test gets fresh ones
     * with no conversations, registrations or sockets left over.
     */
    private final EvdeDexMonitoringServer csds = new EvdeDexMonitoringServer();
    private final EvdeDexChatServer chat = new EvdeDexChatServer();
    /**
     * Each entry is "action:detail", appended by the receiver registered in setUp in arrival
     * order; tests poll it while the main looper is idled.
     */
    private final List<String> pageEvents = new ArrayList<>();
    private Activity page;
    /**
     * Built per test from both servers' interceptors and reused twice, for the app's OkHttpClient
     * and for the SDK init in openMessenger, so both paths reach the same servers.
     */
    private Interceptors interceptors;

    @Before
    public void setUp() throws Exception {
        csds.start();
        chat.start();
        // The brand registered is whatever account id the handler reports, so the SDK's calls for
        // that account resolve on the monitoring server.
        String brand = EvdeDexHandler.INSTANCE.getAccountID();
        csds.addBrand(brand);
        // Campaign 31 and engagement 42 for section "poker"; user "sso-1" maps to consumer "c-1",
        // which reappears in the push registration string the push test expects.
        csds.setCampaign("poker", 31, 42, "ctx-poker");
        chat.addUser("sso-1", "c-1");
        interceptors = new Interceptors(Arrays.asList(csds.interceptor(), chat.interceptor()));

        // Reflection overwrites the component's private okHttpClient field with a client carrying
        // the servers' HTTP interceptors, so app-side requests reach them as well.
        Object component = GameWrapperApplication.getApplicationComponent();
        Field client = component.getClass().getDeclaredField("okHttpClient");
        client.setAccessible(true);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.interceptors().addAll(interceptors.getHttpInterceptors());
        client.set(component, builder.build());

        page = Robolectric.buildActivity(Activity.class).setup().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Action plus webMessageName when present, else webUrl; an invoke event named
                // onCloseMessengerReload becomes "actionInvokeEvent:onCloseMessengerReload", the
                // exact string pageTold waits for.
                pageEvents.add(intent.getAction() + ":" + (intent.hasExtra("webMessageName") ? intent.getStringExtra("webMessageName") : intent.getStringExtra("webUrl")));
            }
        };
        // Only these two actions are heard; any other local broadcast never reaches pageEvents.
        IntentFilter filter = new IntentFilter("actionInvokeEvent");
        filter.addAction("actionLoadLogin");
        LocalBroadcastManager.getInstance(page).registerReceiver(receiver, filter);
        // Cleared here as well as in tearDown, so a flag left set by another test class cannot
        // change which path openMessenger takes.
        EvdeDexHandler.INSTANCE.setSDKInitialized(false);
    }

    @After
    public void tearDown() throws Exception {
        // The logout outcome is ignored; teardown carries on whether it succeeds or fails.
        EvdeDex.logOut(page, EvdeDexHandler.INSTANCE.getAccountID(), page.getPackageName(), new LogoutEvdeDexCallback() {
            @Override
            public void onLogoutSucceed() {
            }

            @Override
            public void onLogoutFailed() {
            }
        });
        // Resets the SDK infrastructure with no context and no interceptors, then clears the
        // handler's cookie and flag, so the next test's openMessenger starts from the same blank
        // state.
        Infra.instance.init(null, new InfraInitData(null, null));
        EvdeDexHandler.INSTANCE.setSsoidCookie(null);
        EvdeDexHandler.INSTANCE.setSDKInitialized(false);
        chat.stop();
        csds.stop();
    }

    /** The page opens the messenger; the SDK the app starts gets the interceptors handed in. */
    private void openMessenger(String ssoid) {
        // The ssoid cookie picks the flow: "sso-1" is a user the chat server knows, while
        // "unknown" is not and leads to the login request.
        EvdeDexHandler.INSTANCE.setSsoidCookie(ssoid);
        new EvdeDexMessengerInterface(page).openMessenger(ATTRIBUTES);
        // Runs after openMessenger and keeps the host version already set, swapping in this test's
        // interceptors for the SDK's later network calls.
        Infra.instance.init(RuntimeEnvironment.getApplication(), new InfraInitData(Infra.instance.getHostVersion(), interceptors));
    }

    /**
     * Polls for up to 120 seconds. Each round checks the condition, fails once the deadline has
     * passed, runs the tasks queued on the main looper, then sleeps 10 ms so background threads
     * can progress. A condition already true on entry returns without idling the looper.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Re-read on every poll; true once the controller reports an open socket for the handler's
     * account.
     */
    private Callable<Boolean> socketOpen() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return MessagingFactory.getInstance().getController().isSocketOpen(EvdeDexHandler.INSTANCE.getAccountID());
            }
        };
    }

    /**
     * Exact match against the "action:detail" strings collected in pageEvents.
     */
    private Callable<Boolean> pageTold(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return pageEvents.contains(event);
            }
        };
    }

    @Test
    public void loggedInSessionOpensTheConversationWithTheEngagementsCampaign() throws Exception {
        openMessenger("sso-1");
        // The started activity is read only after the reload event has reached the page, so the
        // conversation screen has been launched by then.
        await(pageTold("actionInvokeEvent:onCloseMessengerReload"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        await(socketOpen());

        // The server should end up with exactly one conversation holding exactly one message.
        MessagingFactory.getInstance().getController().sendMessage(EvdeDexHandler.INSTANCE.getAccountID(), null, "hello");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getConversationIds().size() == 1 && chat.getMessages(chat.getConversationIds().get(0)).size() == 1;
            }
        });
        // A non-null subscription id marks the end of the session start; counting only after it
        // would catch a message that was sent a second time.
        await(new Callable<Boolean>() {
            public Boolean call() { // the session's last steps, after its pending messages
                return MessagingFactory.getInstance().getController().amsConversations.getSubscriptionId(EvdeDexHandler.INSTANCE.getAccountID()) != null;
            }
        });
        assertEquals(1, chat.getMessages(chat.getConversationIds().get(0)).size()); // written during the session start, sent once
        // Ids 31 and 42 come from setCampaign in setUp, reached through the "poker" section in
        // ATTRIBUTES.
        assertEquals(31L, chat.getCampaignInfo(chat.getConversationIds().get(0)).getLong("campaignId"));
        assertEquals(42L, chat.getCampaignInfo(chat.getConversationIds().get(0)).getLong("engagementId"));
    }

    @Test
    public void pushTokenIsRegisteredWithTheChatOnceItsSessionStarts() throws Exception {
        openMessenger("sso-1");
        // Opening the messenger is expected to start the registration service; Robolectric only
        // records the intent, so the test builds the service and runs startCommand with that
        // intent by hand.
        Intent registration = shadowOf(page).getNextStartedService();
        assertEquals(FirebaseRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(FirebaseRegistrationIntentService.class, registration).create().startCommand(0, 1);
        // Exactly one registration is expected: consumer id, package name and current token joined
        // by colons, starting with "c-1".
        final List<String> registered = Collections.singletonList("c-1:" + page.getPackageName() + ":" + FirebaseInstanceId.getInstance().getToken());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getPushRegistrations().equals(registered);
            }
        });
    }

    @Test
    public void expiredTokenReconnectsWithANewOneWithoutASecondScreen() throws Exception {
        openMessenger("sso-1");
        await(socketOpen());
        assertEquals(ConversationActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The socket must close, then open again, and the server must end with exactly one open
        // socket, so a reconnect that kept the old socket fails on the count.
        chat.expireTokens();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !MessagingFactory.getInstance().getController().isSocketOpen(EvdeDexHandler.INSTANCE.getAccountID());
            }
        });
        await(socketOpen());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getOpenSocketCount() == 1;
            }
        });
        // No further activity start, meaning the reconnect brought up no second conversation
        // screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void withoutASessionTheLoginIsAskedFor() throws Exception {
        openMessenger("unknown");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !pageEvents.isEmpty();
            }
        });
        // The first page event must be a login load whose URL is an https login path with a
        // redirect_uri parameter; the assertion message shows the actual event on failure.
        assertTrue(pageEvents.get(0), pageEvents.get(0).matches("actionLoadLogin:https://.*/login\\?redirect_uri=https://www.evdedex.com"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void badOauthReplyTellsThePageOnOpenMessengerError() throws Exception {
        // With the chat server stopped before opening, the session cannot start; the page must get
        // onOpenMessengerError and no screen opens.
        chat.stop();
        openMessenger("sso-1");
        await(pageTold("actionInvokeEvent:onOpenMessengerError"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
