/*
 * Avoids showing a dialog on a finishing activity: show then returns a built but unshown dialog,
 * so callers still get a MaterialDialog.
 */
package com.dalribex.updatechecker.util

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog

class SafeMaterialDialogBuilder constructor(private val activity: Activity) : MaterialDialog.Builder(activity) {

    override fun show(): MaterialDialog {
        return if (activity.isFinishing) {
            build()
        } else {
            super.show()
        }
    }
}
