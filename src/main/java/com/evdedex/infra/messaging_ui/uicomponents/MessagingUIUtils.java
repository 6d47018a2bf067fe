/*
 * Shows confirmation dialogs for conversation actions (mark urgent, mark normal, resolve) and
 * shows toasts when they fail. Each dialog method first calls checkActionAvailableMessage. If the
 * socket is not ready or the conversation is not active, it shows a toast and returns without
 * showing a dialog. When the user confirms, the action runs on the shared Messaging controller.
 * The returned ConversationActionFailedReason is passed to showRelevantError, which turns known
 * reasons into toasts. Cancel only dismisses the dialog.
 */
package com.evdedex.infra.messaging_ui.uicomponents;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.ui.view.utils.UIUtils;
import com.evdedex.messaging.ConversationActionFailedReason;
import com.evdedex.messaging.Messaging;

public class MessagingUIUtils {

    /**
     * Every action and availability check goes through this controller, including its connection
     * controller and conversation store fields.
     */
    private Messaging messagingController;

    public MessagingUIUtils(Messaging messaging) {
        this.messagingController = messaging;
    }

    public void showMarkAsUrgentDialog(final Context context, final String targetId, final String brandId) {

        // Stops here when the action can't run, after a toast has already explained why.
        if (checkActionAvailableMessage(brandId, context)) return;

        UIUtils.createDialog(context,
                context.getString(R.string.lp_mark_as_urgent_dialog_header),
                context.getString(R.string.lp_mark_as_urgent_dialog_message),
                context.getString(R.string.lp_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null status means success; showRelevantError then shows nothing.
                        ConversationActionFailedReason status = messagingController.markConversationAsUrgent(targetId, brandId);
                        showRelevantError(context, status);
                        dialog.dismiss();
                    }
                },
                context.getString(R.string.lp_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void showMarkAsNormalDialog(final Context context, final String targetId, final String brandId) {

        if (checkActionAvailableMessage(brandId, context)) return;

        UIUtils.createDialog(context,
                context.getString(R.string.lp_dismiss_urgent_dialog_header),
                context.getString(R.string.lp_dismiss_urgent_dialog_message),
                context.getString(R.string.lp_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flow as mark-as-urgent, but the conversation is moved back to
                        // normal.
                        ConversationActionFailedReason status = messagingController.markConversationAsNormal(targetId, brandId);
                        showRelevantError(context, status);
                        dialog.dismiss();
                    }
                },
                context.getString(R.string.lp_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void showResolveDialog(final Context context, final String targetId, final String brandId) {

        // Checked only when the dialog opens; a reason returned later still covers a conversation
        // that ends before the user confirms.
        if (checkActionAvailableMessage(brandId, context)) return;

        UIUtils.createDialog(context,
                context.getString(R.string.lp_end_conversation),
                context.getString(R.string.lp_mark_as_resolved_dialog_message),
                context.getString(R.string.lp_end),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resolving runs only when the user presses the end button; on failure the
                        // reason becomes a toast before the dialog closes.
                        ConversationActionFailedReason conversationActionFailedReason =
                                messagingController.resolveConversation(targetId, brandId);
                        showRelevantError(context, conversationActionFailedReason);
                        dialog.dismiss();
                    }
                },
                context.getString(R.string.lp_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Maps a failure reason to a toast. Only NO_NETWORK and CONVERSATION_NOT_ACTIVE produce one;
     * any other reason is silent.
     */
    private void showRelevantError(Context context, ConversationActionFailedReason failReason) {

        // Null is the success case, and switching on a null enum would throw, so it returns early.
        if (failReason == null) return;

        switch (failReason) {
            case NO_NETWORK: {
                showNoNetworkMessage(context);
                break;
            }
            case CONVERSATION_NOT_ACTIVE: {
                showActionNotAvailableMessage(context);
                break;
            }
        }
    }

    /**
     * Public so callers outside the dialogs can reuse the same long toast.
     */
    public void showNoNetworkMessage(Context context) {
        Toast.makeText(context, R.string.lp_no_network_toast_message, Toast.LENGTH_LONG).show();
    }

    public void showActionNotAvailableMessage(Context context) {
        Toast.makeText(context, R.string.lp_no_action_not_available_toast_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when the action is blocked, after showing the matching toast. The socket is
     * checked first, so a disconnected brand gets the no-network toast even when its conversation
     * is also inactive.
     */
    private boolean checkActionAvailableMessage(String brandId, Context context) {

        // Readiness is checked by brand only; targetId is not consulted here.
        if (!messagingController.mConnectionController.isSocketReady(brandId)) {
            showNoNetworkMessage(context);
            return true;
        } else if (!messagingController.amsConversations.isConversationActive(brandId)) {
            showActionNotAvailableMessage(context);
            return true;
        }

        return false;
    }

}
