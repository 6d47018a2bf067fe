/*
 * Runs a repeating main-thread loop that processes the stored configuration and then requests a
 * fresh property-list configuration from a URL built from the current domain, the jurisdiction,
 * the assets group and the app version. A successful response body is parsed on a background task.
 * Only when the required dictionaries are present is the raw text saved to preferences and
 * processed again. The stored configuration in preferences is the shared state: each tick reads it
 * and checkConfigIsValid overwrites it. fetchDataOnContext must be called on a thread with a
 * Looper, because `Handler()` binds to the calling thread's looper.
 */
package util

import android.os.AsyncTask
import android.os.Handler
import com.dd.plist.NSDictionary
import com.dd.plist.PropertyListParser
import com.valtero.BuildConfig
import domain.jurisdiction.GeolocationCallback
import domain.jurisdiction.JurisdictionIdentifier
import java.io.InputStream
import java.nio.charset.Charset
import okhttp3.Response
import okhttp3.ResponseBody
import ui.GameWrapperApplication
import util.network.ApiCallback
import util.network.NetworkUtils

class ConfigurationService {

    companion object {
        /**
         * Both utilities are resolved once, on first use of the companion, so the application
         * component must already be initialised by then.
         */
        private val mPreferenceUtils: PreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
        private val mNetworkUtils: NetworkUtils = GameWrapperApplication.getApplicationComponent().provideNetworkCalls()
        var refreshInterval = 3600000L

        private val appVersion: String
            get() = BuildConfig.VERSION_NAME


        /**
         * Each tick reads the stored configuration afresh, so it processes the one saved by the
         * latest remote fetch.
         */
        fun fetchDataOnContext(isLocalConfig: Boolean, callback: GeolocationCallback) {

            // Only the handler creation and the first post are guarded; an exception thrown later
            // inside `run()` on the looper is not caught here.
            try {
                // Processes the stored configuration, then refreshes it remotely every `refreshInterval` ms
                val handler = Handler()
                val runnableCode = object : Runnable {
                    override fun run() {
                        // The remote fetch below is asynchronous, so each tick processes the
                        // configuration stored by an earlier fetch, not the one it is about to
                        // request.
                        ConfigurationParser.process(mPreferenceUtils.currentConfiguration, isLocalConfig, callback)
                        fetchRemoteData(callback)
                        // The delay is read on every run, so a change to `refreshInterval` takes effect
                        // from the next tick. 3600000 ms is one hour.
                        handler.postDelayed(this, refreshInterval)
                    }
                }

                // A zero delay runs the first tick on the next looper pass rather than
                // synchronously inside this call.
                handler.postDelayed(runnableCode, 0)
            } catch (e: Exception) {
            }

        }

        fun fetchRemoteData(callback: GeolocationCallback) {

            val domain = mPreferenceUtils.currentDomain
            val jurisdiction = JurisdictionIdentifier.getInstance().jurisdiction
            val jurisdictionDomain = JurisdictionIdentifier.domainFor(domain, jurisdiction)

            val pathFile = StringBuilder()
            pathFile.append("https://assets.")
                    .append(jurisdictionDomain)
                    .append("/").append(BuildConfig.ASSETS_GROUP).append("/wrappers/")
                    .append("configurations/")
                    .append("android/")
                    .append("configForVersion")
                    .append(this.appVersion)
                    .append(".plist")

            mNetworkUtils.getData(pathFile.toString(), object : ApiCallback<Response> {
                override fun onSuccess(response: Response) {

                    val body = response.body()
                    // A null body is dropped silently and the callback is not invoked.
                    if (body != null) {
                        checkConfigIsValid(body, callback)
                    }
                }

                override fun onFail(error: Exception) {
                    // A failed request is only logged, and the loop keeps using the stored
                    // configuration.
                    Log.d(error)
                }
            })


        }

        fun checkConfigIsValid(response: ResponseBody, callback: GeolocationCallback) {
            // AsyncTask.execute runs the block on AsyncTask's serial background executor, so
            // parsing and the preference write stay off the caller's thread.
            AsyncTask.execute {
                try {
                    // The body is buffered once so it can be read twice, first for parsing and
                    // then for the stored text; each `copy` access returns a new stream from the
                    // start.
                    val copyInputStream = CopyInputStream(response.byteStream())
                    // A missing key or a non-dictionary value makes a cast throw, which skips
                    // storing and processing.
                    val rootDict = PropertyListParser.parse(copyInputStream.copy) as NSDictionary

                    // The casts validate that the required sections are present
                    val configurationDict = rootDict.get(configurationSettingsKey) as NSDictionary
                    val supportedJurisdictionDict = configurationDict.get(supportedJurisdictionsKey) as NSDictionary
                    val clearAppDataDict = configurationDict.get(clearAppDataKey) as NSDictionary
                    val contentUrlDict = configurationDict.get(contentUrlsKey) as NSDictionary
                    val forceUpdateDict = configurationDict.get(forceUpdateKey) as NSDictionary

                    val urlActions = rootDict.get(urlActionsKey) as NSDictionary

                    val objectString = copyInputStream.copy.readTextAndClose()
                    mPreferenceUtils.storeCurrentConfiguration(objectString)

                    val currentConfiguration = mPreferenceUtils.currentConfiguration
                    // Unlike the tick, this pass always reports the configuration as not local.
                    ConfigurationParser.process(currentConfiguration, false, callback)

                } catch (e: java.lang.Exception) {
                    // On any failure the previously stored configuration stays in place.
                    e.printStackTrace()
                }
            }
        }

        private fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
            // `use` closes the reader and, with it, the underlying stream.
            return this.bufferedReader(charset).use { it.readText() }
        }
    }
}
