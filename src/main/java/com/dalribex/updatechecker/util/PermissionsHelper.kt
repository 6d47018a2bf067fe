/*
 * Requests one runtime permission through Dexter and passes execute true when it is granted and
 * false otherwise. Two listeners are combined. One calls execute directly. The other shows a
 * snackbar with a settings button on denial and calls execute(false) when that snackbar is
 * dismissed.
 */
package com.dalribex.updatechecker.util

import android.app.Activity
import android.support.design.widget.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.CompositePermissionListener
import com.karumi.dexter.listener.single.PermissionListener
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener
import com.dalribex.updatechecker.R

internal fun Activity.runWithPermission(permission: String, execute: (Boolean) -> Unit) {
    // The snackbar is anchored to the activity's root content view.
    val snackbarPermissionListener = SnackbarOnDeniedPermissionListener.Builder
            .with(findViewById(android.R.id.content), R.string.msg_error_storage_write_access)
            .withOpenSettingsButton(R.string.action_settings)
            .withCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    execute(false)
                }
            })
            .build()

    val basicPermissionListener = object : PermissionListener {
        override fun onPermissionGranted(response: PermissionGrantedResponse) {
            execute(true)
        }

        override fun onPermissionDenied(response: PermissionDeniedResponse) {
            execute(false)
        }

        // Continues without showing a rationale, so the request proceeds and ends in the granted
        // or denied callback.
        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
            token.continuePermissionRequest()
        }
    }

    // Each permission event is forwarded to both listeners.
    val compositePermissionListener = CompositePermissionListener(basicPermissionListener, snackbarPermissionListener)

    Dexter.withActivity(this)
            .withPermission(permission)
            .withListener(compositePermissionListener)
            .check()
}
