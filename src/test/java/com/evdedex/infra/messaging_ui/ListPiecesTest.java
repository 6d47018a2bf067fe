/*
 * Renders pieces of the messaging list under Robolectric's native graphics and saves screenshots
 * through Screens. It covers the agent-is-typing decoration under a single agent message, the
 * unread-messages bubble and two dialogs. The layout check covers the space the decoration
 * reserves under the row. The text checks cover the unread bubble after a second, empty update,
 * and the dialogs' message and title.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.Infra;
import com.evdedex.infra.messaging_ui.dialog.ConversationIsActiveWarningDialog;
import com.evdedex.infra.messaging_ui.dialog.NewUserDialog;
import com.evdedex.infra.messaging_ui.view.adapter.ConversationAdapter;
import com.evdedex.infra.messaging_ui.view.adapter.MessageRow;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.UiUnreadIndicatorViewHolder;
import com.evdedex.infra.messaging_ui.view.decorators.AgentIsTypingDecorator;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.sdkstatemachine.init.InfraInitData;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListPiecesTest {

    @Test
    public void typingBubbleGetsRoomUnderTheOnlyRowAndUnreadBubbleShowsItsCount() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Infra needs a context before the adapter and the dialogs use it; both init values are
        // null here.
        Infra.instance.init(activity.getApplicationContext(), new InfraInitData(null, null));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ConversationAdapter adapter = new ConversationAdapter("4711");
        list.setAdapter(adapter);
        AgentIsTypingDecorator typing = new AgentIsTypingDecorator();
        list.addItemDecoration(typing);
        activity.setContentView(list);
        // One agent message, so the typing bubble has to fit under the last and only row.
        adapter.setRows(Collections.singletonList(new MessageRow("Hello", 0, MessagingChatMessage.MessageType.AGENT.ordinal())));
        typing.setAgentIsTyping(true, null);
        Screens.save(list, 720, "typing_first_pass"); // the bubble view is made on the first draw
        // Makes the list ask the decoration for offsets again now that the bubble exists.
        list.invalidateItemDecorations();
        Screens.save(list, 720, "typing");
        Rect offsets = new Rect();
        // Offsets of the only child: a bottom above 2 pixels shows room was made for the bubble.
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(0), offsets);
        assertTrue(offsets.bottom > 2);

        View bubble = LayoutInflater.from(activity).inflate(R.layout.lpmessaging_ui_agent_bubble, list, false);
        UiUnreadIndicatorViewHolder unread = new UiUnreadIndicatorViewHolder(bubble);
        Bundle bundle = new Bundle();
        bundle.putString(Message.EXTRA_MESSAGE_TEXT, "3 unread messages");
        // The first update sets the text; the second carries no text and must leave it as it is.
        unread.applyChanges(bundle, null);
        unread.applyChanges(new Bundle(), null);
        assertEquals("3 unread messages", ((TextView) bubble.findViewById(R.id.lpui_message_text)).getText().toString());
        // The content description follows the text, so accessibility services read the same count.
        assertEquals("3 unread messages", bubble.getContentDescription());
        Screens.save(bubble, 720, "unread");

        ConversationIsActiveWarningDialog.getInstance().show(activity.getFragmentManager(), "active");
        // Shows the dialog now instead of on a later looper pass, so getLatestDialog finds it.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please end the conversation before clearing its history.", org.robolectric.Shadows.shadowOf(warning).getMessage().toString());
        // This dialog goes through the support fragment manager, the warning through the platform
        // one.
        NewUserDialog.getInstance().show(activity.getSupportFragmentManager(), "new");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Welcome", org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }
}
