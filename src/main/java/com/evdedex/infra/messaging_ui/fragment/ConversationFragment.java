package com.evdedex.infra.messaging_ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evdedex.infra.LocalBroadcastReceiver;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.view.adapter.ConversationAdapter;
import com.evdedex.infra.messaging_ui.view.adapter.MessageRow;
import com.evdedex.infra.messaging_ui.view.decorators.AgentIsTypingDecorator;
import com.evdedex.infra.messaging_ui.view.separator.ConversationSeparationDecorator;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.network.socket.MessagingEventNotificationHandler;

import java.util.List;

/**
 * The conversation: the brand's messages, oldest first, kept current from the messages table, and
 * an input that sends (hidden in read-only mode); the typing bubble while the agent types. What
 * the showing screen loads of the agent's messages is acknowledged read, so the unread indicator
 * counts only what came while it was not showing.
 */
public class ConversationFragment extends Fragment {

    private static final String KEY_BRAND_ID = "KEY_BRAND_ID";
    private static final String KEY_READ_ONLY = "KEY_READ_ONLY";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mBrandId;
    private ConversationAdapter mAdapter;
    private final AgentIsTypingDecorator mAgentIsTypingDecorator = new AgentIsTypingDecorator();
    private RecyclerView mRecyclerView;
    private EditText mEnterMessage;
    private LocalBroadcastReceiver mMessagesReceiver;

    public static ConversationFragment newInstance(String brandId, boolean readOnly) {
        Bundle args = new Bundle();
        args.putString(KEY_BRAND_ID, brandId);
        args.putBoolean(KEY_READ_ONLY, readOnly);
        ConversationFragment fragment = new ConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBrandId = getArguments().getString(KEY_BRAND_ID);
        View view = inflater.inflate(R.layout.lpmessaging_ui_conversation_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.lpui_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new ConversationAdapter(mBrandId);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new ConversationSeparationDecorator(getContext()));
        mRecyclerView.addItemDecoration(mAgentIsTypingDecorator);

        mEnterMessage = view.findViewById(R.id.lpui_enter_message_text);
        // Read-only hides the whole input row, so the send button can't be reached.
        view.findViewById(R.id.lpui_enter_message_layout).setVisibility(getArguments().getBoolean(KEY_READ_ONLY) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.lpui_enter_message_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Registered only between onResume and onPause; updates that arrive while hidden are
        // picked up by the load in onResume.
        mMessagesReceiver = new LocalBroadcastReceiver.Builder().addAction(AmsMessages.MESSAGES_UPDATED)
                .addAction(MessagingEventNotificationHandler.AGENT_TYPING)
                .build(new LocalBroadcastReceiver.IOnReceive() {
                    @Override
                    public void onBroadcastReceived(Context context, Intent intent) {
                        if (MessagingEventNotificationHandler.AGENT_TYPING.equals(intent.getAction())) {
                            // Only the decorations are redrawn; the rows are not reloaded for a
                            // typing change.
                            mAgentIsTypingDecorator.setAgentIsTyping(intent.getBooleanExtra(MessagingEventNotificationHandler.EXTRA_AGENT_IS_TYPING, false), null);
                            mRecyclerView.invalidateItemDecorations();
                        } else {
                            // Ack before load: messages that arrive while showing are read before
                            // the load runs, so they never raise the unread indicator.
                            sendReadAck();
                            loadMessages();
                        }
                    }
                });
        return view;
    }

    private void sendMessage() {
        // Whitespace-only input sends nothing and is left in the field.
        String text = mEnterMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Messaging controller = MessagingFactory.getInstance().getController();
        Conversation conversation = controller.amsConversations.getConversation(mBrandId);
        // Without a known conversation the message goes with a null conversation id.
        controller.sendMessage(mBrandId, conversation == null ? null : conversation.getConversationServerId(), text);
        mEnterMessage.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        mMessagesReceiver.register();
        // Load before ack: the load queued first still sees unread messages, so the indicator
        // marks what came while hidden.
        loadMessages();
        sendReadAck();
    }

    @Override
    public void onPause() {
        mMessagesReceiver.unregister();
        super.onPause();
    }

    /**
     * Runs on the database thread after what is queued before it, so a load queued first still
     * sees the messages unread.
     */
    private void sendReadAck() {
        Messaging controller = MessagingFactory.getInstance().getController();
        controller.amsMessages.sendReadAckOnMessages(mBrandId, mBrandId, controller.getOriginatorId(mBrandId));
    }

    private void loadMessages() {
        MessagingFactory.getInstance().getController().amsMessages.loadMessageRows(mBrandId)
                .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<List<MessageRow>>() {
                    @Override
                    public void onResult(final List<MessageRow> rows) {
                        // The query result arrives on a background thread; the adapter and list
                        // are touched only on the main thread.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // mAdapter is null only until onCreateView has run.
                                if (mAdapter != null) {
                                    mAdapter.setRows(rows);
                                    // An empty result scrolls to 0 rather than -1.
                                    mRecyclerView.scrollToPosition(Math.max(0, rows.size() - 1));
                                }
                            }
                        });
                    }
                }).execute();
    }
}
