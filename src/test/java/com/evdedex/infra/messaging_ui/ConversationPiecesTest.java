package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.Infra;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.Interceptors;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.messaging_ui.uicomponents.MessagingUIUtils;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies.QuickRepliesControl;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.sdk.api.EvdeDex;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EvdeDexChatServer;
import standin.EvdeDexMonitoringServer;

/**
 * The conversation screen against local chat and monitoring servers. NATIVE graphics makes views
 * really draw, which the saved screens and the typing bubble need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationPiecesTest {
    /**
     * The account every SDK call and both servers use.
     */
    private static final String BRAND = "4711";

    private final EvdeDexMonitoringServer csds = new EvdeDexMonitoringServer();
    private final EvdeDexChatServer chat = new EvdeDexChatServer();

    @After
    public void tearDown() throws Exception {
        shown.pause().stop().destroy(); // a screen left showing would read the next test's messages
        EvdeDex.logOut(RuntimeEnvironment.getApplication(), BRAND, "app", new LogoutEvdeDexCallback() {
            public void onLogoutSucceed() {
            }

            public void onLogoutFailed() {
            }
        });
        Infra.instance.init(null, new InfraInitData(null, null));
        chat.stop();
        csds.stop();
    }

    private ActivityController<ConversationActivity> shown;
    private Activity screen;
    private RecyclerView list;
    private String conversationId;

    @Before
    public void setUp() throws Exception {
        csds.start();
        csds.addBrand(BRAND);
        chat.start();
        InitEvdeDexProperties properties = new InitEvdeDexProperties(BRAND, "app", new InitEvdeDexCallBack() {
            public void onInitSucceed() {
            }

            public void onInitFailed(Exception e) {
            }
        });
        // The SDK's requests go through both servers' interceptors.
        properties.setInterceptors(new Interceptors(Arrays.asList(csds.interceptor(), chat.interceptor())));
        EvdeDex.initialize(RuntimeEnvironment.getApplication(), properties);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EvdeDex.showConversation(host, new LPAuthenticationParams().setAuthKey(chat.issueToken("c-1")), new ConversationViewParams());
        // Under Robolectric showConversation only records the intent; the test builds the activity
        // from it.
        Intent started = shadowOf(host).getNextStartedActivity();
        shown = Robolectric.buildActivity(ConversationActivity.class, started).setup();
        screen = shown.get();
        // The first message is sent only once the socket is open.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MessagingFactory.getInstance().getController().isSocketOpen(BRAND);
            }
        });
        ((EditText) screen.findViewById(R.id.lpui_enter_message_text)).setText("Hi");
        screen.findViewById(R.id.lpui_enter_message_send).performClick();
        // One conversation holding one message: the consumer's "Hi" opened it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getConversationIds().size() == 1 && chat.getMessages(chat.getConversationIds().get(0)).size() == 1;
            }
        });
        conversationId = chat.getConversationIds().get(0);
        list = (RecyclerView) screen.findViewById(R.id.lpui_recycler_view);
    }

    @Test
    public void agentQuickRepliesShowUnderTheUnreadIndicatorOneButtonEachAndAClickSendsTheReply() throws Exception {
        // sent while the screen was not showing, so counted unread
        shown.pause();
        // org.json accepts the single quotes. itemsPerRow 3 with three replies gives a single row
        // of three buttons.
        chat.agentSend(conversationId, new JSONObject("{'type':'quickReplies','itemsPerRow':3,'replies':["
                + reply("Yes") + "," + reply("No") + "," + reply("Tell me about the warranty terms") + "]}"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Sequence 1 is this agent message. "Hi" came before it, and the consumer's reply
                // follows as 2.
                return MessagingFactory.getInstance().getController().amsConversations.getConversation(BRAND).getLastServerSequence() == 1;
            }
        });
        shown.resume();
        await(new Callable<Boolean>() {
            public Boolean call() {
                layout(list);
                // Three rows: "Hi", the unread indicator, then the quick replies.
                return list.getChildCount() == 3;
            }
        });
        Screens.save(screen.getWindow().getDecorView(), 720, "quick_replies_in_list");
        assertEquals("1 unread message", list.getChildAt(1).getContentDescription());
        QuickRepliesControl control = (QuickRepliesControl) ((ViewGroup) list.getChildAt(2).findViewById(R.id.lpui_sc_container)).getChildAt(0);
        ViewGroup row = (ViewGroup) control.getChildAt(0);
        assertEquals(3, row.getChildCount());
        // The long title shows its first 17 characters and "..."; the content description keeps
        // the full text.
        assertEquals("Tell me about the...", ((Button) row.getChildAt(2)).getText().toString());
        assertEquals("Quick reply 3 of 3: Tell me about the warranty terms", row.getChildAt(2).getContentDescription());

        // Clicks "No", the second button.
        row.getChildAt(1).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                layout(list); // the sent reply shown last, under the answered quick replies
                // Messages read as sequence:origin:text, so the reply "No" is the consumer's
                // message 2.
                return chat.getMessages(conversationId).contains("2:CONSUMER:No")
                        && list.getChildAt(list.getChildCount() - 1).findViewById(R.id.lpui_sc_container) == null;
            }
        });
        // The answered quick replies stay listed with their buttons hidden.
        assertEquals(View.GONE, list.getChildAt(list.getChildCount() - 2).findViewById(R.id.lpui_sc_container).getVisibility());
    }

    @Test
    public void typingBubbleShowsUnderTheLastRowWhileTheAgentTypes() throws Exception {
        final Rect offsets = new Rect();
        chat.agentTyping(conversationId, true);
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Screens.save(screen.getWindow().getDecorView(), 720, "agent_typing"); // the bubble is made on the first draw
                layout(list);
                if (list.getChildCount() == 0) {
                    return false;
                }
                // The bubble is an item decoration: a bottom offset on the last row, and with only
                // "Hi" listed that row is child 0.
                list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(0), offsets);
                return offsets.bottom > 2;
            }
        });
        chat.agentTyping(conversationId, false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                layout(list);
                list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(0), offsets);
                // Typing stopped: the offset goes back to 0.
                return offsets.bottom == 0;
            }
        });
    }

    /**
     * Confirms the newest dialog and runs the main looper so its action and dismissal happen.
     */
    private static void confirmReachesMessaging() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static String reply(String text) {
        // The text goes inside single quotes unescaped, so it must not contain a quote.
        return "{'type':'button','title':'" + text + "','click':{'actions':[{'type':'publishText','text':'" + text + "'}]}}";
    }

    /**
     * RecyclerView binds children only on layout; 720 x 1200 matches the width used for the saved
     * screens.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 120 s. Each round runs the main looper and sleeps 10 ms, since server answers come
        // on other threads.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void menuDialogsReachMessagingAndResolveSetsTheSeparatorApart() throws Exception {
        Menu menu = ((Toolbar) screen.findViewById(R.id.lpui_toolbar)).getMenu();
        menu.performIdentifierAction(R.id.lpui_menu_clear_history, 0);
        // The dialog is shown through a fragment transaction; running it now makes the dialog
        // exist for the check.
        screen.getFragmentManager().executePendingTransactions();
        assertEquals("Please end the conversation before clearing its history.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        menu.performIdentifierAction(R.id.lpui_menu_mark_as_urgent, 0);
        assertEquals("Mark as urgent", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        confirmReachesMessaging();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Urgency is checked on the server, in the conversation's TTRField.
                return chat.getField(conversationId, "TTRField") != null
                        && "URGENT".equals(chat.getField(conversationId, "TTRField").getString("ttrType"));
            }
        });
        menu.performIdentifierAction(R.id.lpui_menu_dismiss_urgent, 0);
        assertEquals("Dismiss urgent", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        confirmReachesMessaging();

        menu.performIdentifierAction(R.id.lpui_menu_resolve, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure this conversation is resolved?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                layout(list);
                // Resolved: the conversation is closed on the server and the list shows two rows.
                return chat.isClosed(conversationId) && list.getChildCount() == 2;
            }
        });
        Screens.save(screen.getWindow().getDecorView(), 720, "resolved_separator");
        Rect offsets = new Rect();
        // The resolve separator is a top offset on the second row; the first row gets none.
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(1), offsets);
        assertTrue(offsets.top > 0);
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(0), offsets);
        assertEquals(new Rect(), offsets);

        // closed now: no second dialog, the action-not-available toast instead; history may be cleared
        MessagingUIUtils utils = new MessagingUIUtils(MessagingFactory.getInstance().getController());
        utils.showResolveDialog(screen, BRAND, BRAND);
        // No new dialog: the latest is still the resolve one.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals("This action is not available right now.", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.lpui_menu_clear_history, 0);
        screen.getFragmentManager().executePendingTransactions();
        assertEquals("Clear history", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        confirmReachesMessaging();
        // Disconnected, the urgent dialog gives way to the no-network toast.
        MessagingFactory.getInstance().getController().disconnect(BRAND);
        utils.showMarkAsUrgentDialog(screen, BRAND, BRAND);
        assertEquals("No network connection. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
