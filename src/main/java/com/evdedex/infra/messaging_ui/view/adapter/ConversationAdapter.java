package com.evdedex.infra.messaging_ui.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.view.adapter.viewholder.MessageViewHolder;
import com.evdedex.messaging.model.MessagingChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation's rows, one layout per message kind.
 */
public class ConversationAdapter extends RecyclerView.Adapter<MessageViewHolder> {

    private final List<MessageRow> mRows = new ArrayList<>();

    public void setRows(List<MessageRow> rows) {
        mRows.clear();
        mRows.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mRows.get(position).getMessageType().ordinal();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (MessagingChatMessage.MessageType.values()[viewType]) {
            case CONSUMER:
                layout = R.layout.lpmessaging_ui_consumer_bubble;
                break;
            case SYSTEM_RESOLVED:
                layout = R.layout.lpmessaging_ui_system_resolved;
                break;
            default:
                layout = R.layout.lpmessaging_ui_agent_bubble;
                break;
        }
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        holder.bind(mRows.get(position));
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }
}
