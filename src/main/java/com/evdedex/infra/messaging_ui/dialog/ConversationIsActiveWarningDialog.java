/*
 * Shows an informational alert telling the user to end the conversation first. It reuses the
 * clear-history dialog title, and its single OK button only dismisses it.
 */
package com.evdedex.infra.messaging_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evdedex.infra.messaging_ui.R;

public class ConversationIsActiveWarningDialog extends DialogFragment {

    public static ConversationIsActiveWarningDialog getInstance(){
        ConversationIsActiveWarningDialog dialog = new ConversationIsActiveWarningDialog();

        // The bundle stays empty; the dialog text comes only from fixed string resources.
        Bundle bundle = new Bundle();

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_clear_history_dialog_title)
                .setMessage(R.string.lp_end_conversation_first)
                .setPositiveButton(R.string.lp_ok, new DialogInterface.OnClickListener() {
                    // The click does nothing extra; tapping the button simply closes the alert.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                })
                .create();
    }
}
