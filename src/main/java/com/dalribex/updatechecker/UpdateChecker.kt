/*
 * Downloads an APK into the update's download directory and hands it to the system package
 * installer. execute stores the info and callback, creates the directory and an UpdateManager,
 * then asks for write-storage permission. On grant, a non-cancelable progress dialog follows the
 * download. On success, a view-less InstallPackageFragment is added to the activity: it starts the
 * installer when attached and reports the result through its own callback. Denials, failed
 * downloads and installer results go to Callback.onUpdateError, whose flag tells a permission
 * denial apart.
 */
package com.dalribex.updatechecker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import com.dalribex.updatechecker.util.SafeMaterialDialogBuilder
import com.dalribex.updatechecker.util.runWithPermission
import java.io.File

/**
 * [UpdateChecker] downloads and installs an update described by UpdateInfo
 *
 * It performs a couple tasks in order:
 *
 * + Downloads the latest update
 * + Shows the system's installation dialog with the latest update
 */
class UpdateChecker private constructor(private val activity: Activity) {
    companion object {
        private const val DOWNLOAD_FILE_NAME = "apkupdater.apk"
        /**
         * The constructor is private, so instances come only from this factory.
         */
        fun with(activity: Activity): UpdateChecker = UpdateChecker(activity)
    }

    /**
     * These lateinit fields are set in execute; reading them before execute runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var updateManager: UpdateManager
    private lateinit var callback: Callback
    private lateinit var updateInfo: UpdateInfo

    fun execute(updateInfo: UpdateInfo, callback: Callback) {
        this.callback = callback
        this.updateInfo = updateInfo

        // The directory must exist before the download writes into it; the mkdirs result is
        // ignored, so an existing directory is fine.
        updateInfo.downloadDirectory.mkdirs()

        updateManager = UpdateManager(activity, updateInfo)
        startUpdate(updateInfo.isForceUpdate)
    }

    private fun startUpdate(isForceUpdate: Boolean) {
        validateDownloadRequiredPermissions(isForceUpdate)
    }

    private fun validateDownloadRequiredPermissions(isForceUpdate: Boolean) {
        val writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

        activity.runWithPermission(writeExternalStoragePermission, { permissionGranted ->
            if (permissionGranted)
                downloadNewVersionWithProgressDialog(isForceUpdate)
            else
                handlePermissionDenied(false)
        })
    }

    /**
     * The only shown caller passes false, so the callback can tell a denied permission from other
     * errors.
     */
    private fun handlePermissionDenied(permissionGranted: Boolean) {
        callback.onUpdateError(permissionGranted)
    }

    private fun downloadNewVersionWithProgressDialog(isForceUpdate: Boolean) {
        // The progress maximum of 1000 matches the per-mille value computed in onProgressUpdate.
        val progressDialog = SafeMaterialDialogBuilder(activity)
                .content(updateInfo.downloadDialogtitleRes)
                .progress(false, 1000, false)
                .cancelable(false)
                .show()

        updateManager.downloadNewVersion(object : UpdateManager.DownloadCallback {
            override fun onProgressUpdate(progress: Long, total: Long) {
                // Multiplying before dividing keeps precision in Long, e.g. 3 of 8 bytes gives
                // 3000 / 8 = 375.
                progressDialog.setProgress((progress * 1000 / total).toInt())
            }

            override fun onFinished(isDownloadSuccessful: Boolean) {
                progressDialog.dismiss()

                if (!isDownloadSuccessful)
                    callback.onUpdateError()
                else {
                    val installResultCallback: InstallPackageFragment.Callback = object : InstallPackageFragment.Callback {
                        override fun onActivityResult(resultCode: Int) {
                            // Only a user cancel of a non-forced update stays silent; on a forced
                            // update every result code, cancel included, reaches onUpdateError.
                            val isCancelledByUser = !isForceUpdate && resultCode == Activity.RESULT_CANCELED
                            if (!isCancelledByUser)
                                callback.onUpdateError()
                        }
                    }
                    //The custom fragment that fires the install action is added into the current activity

                    val fragment = InstallPackageFragment.newInstance(updateInfo,installResultCallback)
                    (activity as AppCompatActivity).supportFragmentManager.beginTransaction().add(fragment, null).commitNowAllowingStateLoss()
                }
            }
        }, file = File(updateInfo.downloadDirectory, DOWNLOAD_FILE_NAME))
    }

    interface Callback {
        /**
         * The default of true means calls without an argument had permission granted.
         */
        fun onUpdateError(permissionGranted: Boolean = true)
    }

    class InstallPackageFragment : Fragment() {

        companion object {
            private const val REQUEST_INSTALL_PACKAGE = 2
            private const val ANDROID_PACKAGE_MIME_TYPE = "application/vnd.android.package-archive"
            /**
             * Values go into plain fields rather than an arguments bundle, so an instance
             * re-created by the system has them uninitialized.
             */
            fun newInstance(updateInfo: UpdateInfo, callback: UpdateChecker.InstallPackageFragment.Callback) : InstallPackageFragment{
                val fragment = InstallPackageFragment()
                fragment.applicationId = updateInfo.applicationId
                fragment.downloadPath = updateInfo.downloadDirectory.absolutePath
                fragment.fileProviderAuthority = updateInfo.fileProviderAuthority
                fragment.callback = callback
                return fragment
            }
        }

        private lateinit var applicationId: String
        private lateinit var downloadPath: String
        /**
         * Nullable so that an instance without a callback skips reporting the result.
         */
        private var callback: Callback? = null

        private lateinit var fileProviderAuthority: String

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Re-created by the system through the empty constructor: the first instance started the installer already
            if (!::downloadPath.isInitialized) return
            val file = File(downloadPath, DOWNLOAD_FILE_NAME)
            val intent = Intent()

            // From Android N, file URIs can't be shared with other apps, so a FileProvider content
            // URI with a read grant is used. The authority must match a provider that covers the
            // download directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                intent.setDataAndType(FileProvider.getUriForFile(context, fileProviderAuthority, file), ANDROID_PACKAGE_MIME_TYPE)
            } else {
                intent.action = Intent.ACTION_INSTALL_PACKAGE
                intent.setDataAndType(Uri.fromFile(file), ANDROID_PACKAGE_MIME_TYPE)
            }

            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            // This asks the installer to return a result code, which reaches onActivityResult.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)

            startActivityForResult(intent, REQUEST_INSTALL_PACKAGE)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // The request code isn't checked, so any result delivered here is reported before the
            // fragment removes itself.
            callback?.onActivityResult(resultCode)
            // Programmatically remove the fragment
            fragmentManager?.beginTransaction()?.remove(this)?.commitNow()
        }

        interface Callback {
            fun onActivityResult(resultCode: Int)
        }
    }
}
