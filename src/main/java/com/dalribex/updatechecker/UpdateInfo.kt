/*
 * Holds the settings for checking, downloading and installing an update APK: application id,
 * download endpoint, file provider authority, dialog text resource, download directory, force
 * flag, certificate pinning values and HTTP timeouts. Callers either call the constructor directly
 * or chain Builder setters and then call build(), which turns the builder's current values into an
 * immutable UpdateInfo. The builder's fields start at the same values as the constructor defaults.
 */
package com.dalribex.updatechecker

import android.os.Environment
import java.io.File

/**
 * Three parameters have no default and must always be given, while the other nine have defaults,
 * so Kotlin callers can skip the Builder and use named arguments.
 */
data class UpdateInfo(
    val applicationId: String,        //Application Id from APK file
    val downloadEndpoint: String,      //Endpoint to download latest APK & APK details JSON from
    val fileProviderAuthority: String,      //Authority String matching value used in Android Manifest Provider
    val downloadDialogtitleRes: Int = R.string.download_dialog_details, //String Res of dialog size for user confirmation on downloading APK
    val downloadDirectory: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
    val isForceUpdate: Boolean = false,
    val certPinningAuthority: String = "", // ONLY this authority must be pinned
    val certPinningPin: String = "", // actual 'pin' value.
    val certPinningPinIntermediate: String = "", // Optional pinned value of Intermediate signing authority.
    val httpConnectTimeout: Long = 30,
    val httpReadTimeout: Long = 30,
    val httpWriteTimeout: Long = 30
) {

    /**
     * Mutable and reusable: each setter overwrites its field, so the last call wins, and every
     * build() call creates a new UpdateInfo from the values current at that moment.
     */
    class Builder {
        /**
         * The three required values are nullable so that build() can tell "never set" apart from
         * set; an empty string still counts as set and passes.
         */
        private var applicationId: String? = null
        private var downloadEndpoint: String? = null
        private var fileProviderAuthority: String? = null
        private var isForceUpdate = false
        private var downloadDialogtitleRes = R.string.download_dialog_details
        /**
         * Unlike the constructor default, this lookup runs once, when the Builder is created.
         */
        private var downloadDirectory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        private var certPinningAuthority = ""
        private var certPinningPin = ""
        private var certPinningPinIntermediate = ""
        private var httpConnectTimeout: Long = 30
        private var httpReadTimeout: Long = 30
        private var httpWriteTimeout: Long = 30

        /**
         * Each setter stores its argument and returns the same Builder, which allows chaining such
         * as Builder().applicationId(a).downloadEndpoint(e).
         */
        fun applicationId(applicationId: String): Builder {
            this.applicationId = applicationId
            return this
        }

        fun downloadEndpoint(downloadEndpoint: String): Builder {
            this.downloadEndpoint = downloadEndpoint
            return this
        }

        fun fileProviderAuthority(fileProviderAuthority: String): Builder {
            this.fileProviderAuthority = fileProviderAuthority
            return this
        }

        fun downloadDialogtitleRes(downloadDialogtitleRes: Int): Builder {
            this.downloadDialogtitleRes = downloadDialogtitleRes
            return this
        }

        fun downloadDirectory(downloadDirectory: File): Builder {
            this.downloadDirectory = downloadDirectory
            return this
        }

        fun isForceUpdate(isForceUpdate: Boolean): Builder {
            this.isForceUpdate = isForceUpdate
            return this
        }

        fun certPinningAuthority(certPinningAuthority: String): Builder {
            this.certPinningAuthority = certPinningAuthority
            return this
        }

        fun certPinningPin(certPinningPin: String): Builder {
            this.certPinningPin = certPinningPin
            return this
        }

        fun certPinningPinIntermediate(certPinningPinIntermediate: String): Builder {
            this.certPinningPinIntermediate = certPinningPinIntermediate
            return this
        }

        fun httpConnectTimeout(httpConnectTimeout: Long): Builder {
            this.httpConnectTimeout = httpConnectTimeout
            return this
        }

        fun httpReadTimeout(httpReadTimeout: Long): Builder {
            this.httpReadTimeout = httpReadTimeout
            return this
        }

        fun httpWriteTimeout(httpWriteTimeout: Long): Builder {
            this.httpWriteTimeout = httpWriteTimeout
            return this
        }

        /**
         * Required fields are checked in parameter order, and the first missing one throws
         * IllegalStateException. For example, with only applicationId set, the message names
         * downloadEndpoint. Arguments are passed by position, so this list must stay in the
         * constructor's parameter order.
         */
        fun build(): UpdateInfo {
            return UpdateInfo(
                this.applicationId ?: throw IllegalStateException("applicationId is" +
                        " required."),
                this.downloadEndpoint ?: throw IllegalStateException(
                    "downloadEndpoint is" +
                            " required."
                ),
                this.fileProviderAuthority ?: throw IllegalStateException(
                    "fileProviderAuthority " +
                            "is required."
                ),
                this.downloadDialogtitleRes,
                this.downloadDirectory,
                this.isForceUpdate,
                this.certPinningAuthority,
                this.certPinningPin,
                this.certPinningPinIntermediate,
                this.httpConnectTimeout,
                this.httpReadTimeout,
                this.httpWriteTimeout
            )
        }
    }
}
