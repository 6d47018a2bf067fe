/*
 * Builds a confirmation dialog that, when the user accepts, asks the controller from
 * MessagingFactory to clear the history for one target id. getInstance stores that id in the
 * fragment arguments, and onCreateDialog reads it back when building the alert. Create the
 * fragment through getInstance, because onCreateDialog reads getArguments() without a null check.
 */
package com.evdedex.infra.messaging_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.messaging.MessagingFactory;

public class ClearHistoryConfirmationDialog extends DialogFragment {

    /**
     * Key under which getInstance stores the target id in the arguments bundle and onCreateDialog
     * reads it back.
     */
    public static final String TARGET_ID = "target_id";

    public static ClearHistoryConfirmationDialog getInstance(String targetId){
        ClearHistoryConfirmationDialog dialog = new ClearHistoryConfirmationDialog();

        Bundle bundle = new Bundle();
        bundle.putString(TARGET_ID, targetId);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id is read from the arguments rather than kept in a field, so it is still there when
        // the framework recreates the fragment from its saved arguments.
        final String targetId = getArguments().getString(TARGET_ID);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_clear_history_dialog_title)
                .setMessage(R.string.lp_clear_history_dialog_message)
                .setPositiveButton(R.string.lp_clear_history_dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only the positive button clears anything; the final targetId captured
                        // above is passed unchanged.
                        MessagingFactory.getInstance().getController().clearHistory(targetId);
                    }
                })
                .setNegativeButton(R.string.lp_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                 })
                .create();
    }
}
