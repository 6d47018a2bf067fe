/*
 * Builds an alert dialog with a title, a message and a positive and a negative button, each with
 * its own listener. It does not show the dialog; the caller calls show on the result.
 */
package com.evdedex.infra.ui.view.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog helpers.
 */
public class UIUtils {

    public static AlertDialog createDialog(Context context, String title, String message,
                                           String positiveText, DialogInterface.OnClickListener positiveListener,
                                           String negativeText, DialogInterface.OnClickListener negativeListener) {
        // The builder's settings apply in create; the returned dialog is new on each call.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
    }
}
