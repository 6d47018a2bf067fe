package com.evdedex.infra.messaging_ui.view.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.QRActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.ViewBuilderVisitor;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.AmsSystemResolvedViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.MessageViewHolder;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.UiUnreadIndicatorViewHolder;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.ui.view.adapter.viewholder.BaseViewHolder;
import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.model.ConversationUtils;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation's rows, one layout per message kind, with the unread indicator (a null row)
 * over the first of the agent's messages not yet read.
 */
public class ConversationAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final String TAG = "ConversationAdapter";
    /**
     * -1 can't clash with a message type's ordinal, which is never negative.
     */
    private static final int UNREAD_INDICATOR_TYPE = -1;

    private final List<MessageRow> mRows = new ArrayList<>();
    /** The structured content rows whose quick reply was clicked: they stay hidden. */
    private final Set<String> mAnsweredRows = new HashSet<>();
    private final String mBrandId;
    private int mUnreadCount;

    public ConversationAdapter(String brandId) {
        mBrandId = brandId;
    }

    public void setRows(List<MessageRow> rows) {
        mRows.clear();
        mRows.addAll(rows);
        mUnreadCount = 0;
        // Loops over the argument, not mRows, so inserting the indicator into mRows doesn't
        // disturb the iteration.
        for (MessageRow row : rows) {
            // Every received agent or structured content row counts; only the first (count going
            // from 0 to 1) gets the null row in front of it. E.g. consumer, agent, agent becomes
            // consumer, null, agent, agent with a count of 2.
            if (row.getMessageState() == MessagingChatMessage.MessageState.RECEIVED
                    && (row.getMessageType() == MessagingChatMessage.MessageType.AGENT || row.getMessageType() == MessagingChatMessage.MessageType.JSON)
                    && mUnreadCount++ == 0) {
                mRows.add(mRows.indexOf(row), null);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        MessageRow row = mRows.get(position);
        // onCreateViewHolder turns this ordinal back into the type through values()[viewType].
        return row == null ? UNREAD_INDICATOR_TYPE : row.getMessageType().ordinal();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == UNREAD_INDICATOR_TYPE) {
            return new UiUnreadIndicatorViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lpmessaging_ui_unread_indicator, parent, false));
        }
        int layout;
        switch (MessagingChatMessage.MessageType.values()[viewType]) {
            case CONSUMER:
            case FILE:
                layout = R.layout.lpmessaging_ui_consumer_bubble;
                break;
            case SYSTEM_RESOLVED:
                return new AmsSystemResolvedViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lpmessaging_ui_system_resolved, parent, false), ConversationUtils.RESOLVED_MESSAGE_SEQUENCE);
            case JSON:
                return new StructuredContentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.lpmessaging_ui_sc_bubble, parent, false));
            default:
                layout = R.layout.lpmessaging_ui_agent_bubble;
                break;
        }
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Every message holder, structured and resolved ones included, extends MessageViewHolder;
        // only the unread indicator falls through.
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).bind(mRows.get(position));
            return;
        }
        Bundle bundle = new Bundle();
        // The count both picks the plural form and fills in the number.
        bundle.putString(Message.EXTRA_MESSAGE_TEXT, holder.itemView.getResources()
                .getQuantityString(R.plurals.lpmessaging_ui_unread_messages, mUnreadCount, mUnreadCount));
        holder.applyChanges(bundle, null);
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    /**
     * A structured content message: its JSON drawn by ViewBuilderVisitor; a quick reply, once
     * clicked (its action sends it), hides the quick replies.
     */
    class StructuredContentViewHolder extends MessageViewHolder implements ViewBuilderVisitor.StructuredContentContainerOperations {

        private final FrameLayout mContainer;

        StructuredContentViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.lpui_sc_container);
        }

        @Override
        public void bind(final MessageRow row) {
            super.bind(row);
            // Holders are recycled, so old content is dropped before the new element is built.
            mContainer.removeAllViews();
            // Reset on each bind, because the visitor may hide it through showTimestamp.
            mTimestampTextView.setVisibility(View.VISIBLE);
            ViewBuilderVisitor visitor = new ViewBuilderVisitor(itemView.getContext(), mBrandId, new OnSCActionClickListener() {
                @Override
                public void onClick(JSONArray metadata) {
                    LPMobileLog.d(TAG, "structured content clicked: " + metadata);
                }
            }, this);
            visitor.setQuickRepliesActionListener(new QRActionClickListener() {
                @Override
                public void onClick() {
                    // Kept by event id in the adapter, so the replies stay hidden after recycling
                    // and after setRows.
                    mAnsweredRows.add(row.getEventId());
                    mContainer.setVisibility(View.GONE);
                }
            });
            try {
                BaseElement.parse(new JSONObject(row.getMessage())).accept(visitor);
                mContainer.addView(visitor.getViewGroup());
                mContainer.setVisibility(mAnsweredRows.contains(row.getEventId()) ? View.GONE : View.VISIBLE);
            } catch (JSONException | IllegalArgumentException e) {
                LPMobileLog.e(TAG, e);
            }
        }

        @Override
        public void onChangeContainerSize(int height) {
        }

        @Override
        public int getLeftPadding() {
            return mContainer.getPaddingLeft();
        }

        @Override
        public void showTimestamp(boolean isVisible) {
            mTimestampTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void showAvatar(boolean isVisible) {
        }
    }
}
