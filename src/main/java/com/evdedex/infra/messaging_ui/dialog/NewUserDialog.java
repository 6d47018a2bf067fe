/*
 * Shows a one-button informational alert for a new user. It extends the support-library
 * DialogFragment rather than the platform one used by the other dialogs, so it must be shown
 * through a support FragmentManager.
 */
package com.evdedex.infra.messaging_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evdedex.infra.messaging_ui.R;

public class NewUserDialog extends DialogFragment {

    private DialogInterface.OnDismissListener mOnDismissListener;

    public static NewUserDialog getInstance(){
        // No arguments are set, since the dialog text comes only from fixed string resources.
        return new NewUserDialog();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lp_new_unauth_user_dialog_title)
                .setMessage(R.string.lp_new_unauth_user_dialog_message)
                .setPositiveButton(R.string.lp_new_unauth_user_dialog_positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //do nothing
                    }
                })
                .create();
    }
}
