/*
 * Downloads a new version from the endpoint in updateInfo into a given file, reporting progress
 * and the final result to a callback on the activity's UI thread. downloadNewVersion stores the
 * callback and enqueues an asynchronous request. The OkHttp callback then streams the body to the
 * file in chunks. The client is built once, on first use, from updateInfo's pinning and timeout
 * settings.
 */
package com.dalribex.updatechecker

import android.app.Activity
import com.dalribex.updatechecker.network.UnexpectedResponseException
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.BufferedSink
import okio.Okio

internal class UpdateManager(private val activity: Activity, private val updateInfo: UpdateInfo) {

    /**
     * Set by downloadNewVersion before the request is enqueued, so it is always assigned before
     * either UI-thread helper can read it.
     */
    private lateinit var downloadCallback: DownloadCallback

    /**
     * Built on the first download and reused by later ones on this manager.
     */
    private val okHttpClient: OkHttpClient by lazy {
        initOkHttpClient()
    }

    interface DownloadCallback {
        fun onProgressUpdate(bytesRead: Long, contentLength: Long)
        fun onFinished(isDownloadSuccessful: Boolean)
    }

    fun downloadNewVersion(callback: UpdateManager.DownloadCallback, file: File) {

        this.downloadCallback = callback

        val request = Request.Builder()
                .url(updateInfo.downloadEndpoint)
                .build()

        // enqueue returns at once, and both callbacks run on an OkHttp background thread.
        okHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // Reached on connection, timeout or certificate pinning errors, with no response
                // to read.
                runDownloadFinishedCallbackOnUiThread(isDownloadSuccessful = false)
            }

            override fun onResponse(call: Call, response: Response) {
                var success = false
                var sink: BufferedSink? = null
                try {
                    if (!response.isSuccessful) {
                        throw UnexpectedResponseException(response)
                    }

                    val body = response.body() ?: throw UnexpectedResponseException(response)

                    // This is -1 when the server sends no length, which the success check below
                    // accepts.
                    val contentLength = body.contentLength()
                    val source = response.body()?.source()
                    sink = Okio.buffer(Okio.sink(file))

                    var totalRead: Long = 0

                    // Each read appends at most DOWNLOAD_CHUNK_SIZE bytes to the sink's buffer and
                    // returns -1 at end of stream.
                    while (source?.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE.toLong()) != -1L) {
                        // The buffer is emitted to the file every pass, so its size here equals
                        // the bytes just read. For example, reads of 2048, 2048 and 904 bytes
                        // report progress of 2048, 4096 and 5000.
                        totalRead += sink.buffer().size()
                        sink.emit()
                        runDownloadProgressUpdateCallbackOnUiThread(totalRead, contentLength)
                    }

                    sink.writeAll(source!!)
                    sink.close()

                    // The download only counts as successful if every expected byte was read and written
                    // (a length of -1 means the server declared none)
                    if (totalRead == contentLength || contentLength == -1L) {
                        success = true
                    }
                    source.close()

                } catch (e: IOException) {
                    e.printStackTrace()
                    // A failure here also covers a non-2xx status or a missing body, since
                    // UnexpectedResponseException is an IOException. Errors on close are swallowed
                    // so the finally block still reports.
                    try { sink?.close() } catch (ignored: IOException) { }

                } finally {
                    // Runs on every path through onResponse, so the body is released and
                    // onFinished is called with success left false unless the length check passed.
                    response.body()?.close()
                    runDownloadFinishedCallbackOnUiThread(isDownloadSuccessful = success)
                }
            }
        })

    }

    /**
     * Posts to the UI thread because the caller's callback may touch views.
     */
    private fun runDownloadProgressUpdateCallbackOnUiThread(bytesRead: Long, contentLength: Long) {
        activity.runOnUiThread { downloadCallback.onProgressUpdate(bytesRead, contentLength) }
    }

    private fun runDownloadFinishedCallbackOnUiThread(isDownloadSuccessful: Boolean) {
        activity.runOnUiThread { downloadCallback.onFinished(isDownloadSuccessful) }
    }

    private fun initOkHttpClient(): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()

        // Pinning is applied only when an authority is configured, with both a leaf and an
        // intermediate pin for that host.
        val certificatePinningAuthority = updateInfo.certPinningAuthority
        if (certificatePinningAuthority.isNotEmpty()) {
            val certificatePinner = CertificatePinner.Builder().add(
                    certificatePinningAuthority,
                    updateInfo.certPinningPin,
                    updateInfo.certPinningPinIntermediate).build()

            okHttpClientBuilder.certificatePinner(certificatePinner)
        }

        // All three timeouts from updateInfo are read as seconds.
        okHttpClientBuilder.connectTimeout(updateInfo.httpConnectTimeout, TimeUnit.SECONDS)
        okHttpClientBuilder.readTimeout(updateInfo.httpReadTimeout, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(updateInfo.httpWriteTimeout, TimeUnit.SECONDS)

        return okHttpClientBuilder.build()
    }

    companion object {
        const val DOWNLOAD_CHUNK_SIZE = 2048
    }

}
