/*
 * Relays local broadcasts to a WebView. One receiver is registered for three actions when the
 * object is built, and it sends each intent to a method that either loads a login page or runs a
 * JavaScript call on window.BFWrapper. The invoke methods can also be called directly. Call
 * unregister to detach the receiver.
 */
package lantevio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.webkit.WebView
import okhttp3.HttpUrl
import ui.live_person.EvdeDexHandler
import ui.main.MainActivity
import ui.webview.CustomWebViewClient
import util.PreferenceUtils
import util.Utils

class WebApi(private val mContext: Context,
             private val mWebView: WebView,
             private val mPreferenceUtils: PreferenceUtils) {

    /**
     * Action names and extra keys shared with senders. For each action, the sender must put String
     * extras under the matching keys.
     */
    companion object {
        val WEB_MESSAGE_NAME = "webMessageName"
        val WEB_MESSAGE_ARGUMENT = "webMessageArgument"
        val WEB_MESSAGE_INVOKE_EVENT = "actionInvokeEvent"
        val WEB_MESSAGE_INVOKE_EVENT_WITH_ARGUMENT = "actionInvokeEventWithArgument"

        val WEB_ACTION_LOAD_LOGIN = "actionLoadLogin"
        val WEB_URL = "webUrl"
        val WEB_LOGIN = "webLogin"

    }

    /**
     * Unknown or null actions do nothing. Each branch force-unwraps the extras and casts them to
     * String, so a missing bundle or a non-String value throws inside onReceive.
     */
    val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {

                WEB_ACTION_LOAD_LOGIN -> {
                    val url = intent!!.extras!!.get(WEB_URL) as String
                    val login = intent!!.extras!!.get(WEB_LOGIN) as String
                    invokeLoadLogin(url, login)
                }

                WEB_MESSAGE_INVOKE_EVENT -> {
                    val name = intent!!.extras!!.get(WEB_MESSAGE_NAME) as String
                    invokeEvent(name)
                }

                WEB_MESSAGE_INVOKE_EVENT_WITH_ARGUMENT -> {
                    val name = intent!!.extras!!.get(WEB_MESSAGE_NAME) as String
                    val argument = intent!!.extras!!.get(WEB_MESSAGE_ARGUMENT) as String
                    invokeEventWithArgument(name, argument)
                }
            }
        }
    }

    init {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadCastReceiver,
                IntentFilter(WEB_MESSAGE_INVOKE_EVENT))
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadCastReceiver,
                IntentFilter(WEB_MESSAGE_INVOKE_EVENT_WITH_ARGUMENT))
        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadCastReceiver,
                IntentFilter(WEB_ACTION_LOAD_LOGIN))
    }

    /**
     * One call removes the receiver from all three filters registered in init.
     */
    fun unregister() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadCastReceiver)
    }

    fun invokeLoadLogin(url: String, isWebLogin: String) {
        // Mark the currently loaded page as the redirect target
        val webViewClient: CustomWebViewClient = (mContext as MainActivity).mCustomWebViewClient
        val loadedUrl = webViewClient.loadedUrl
        val uri = HttpUrl.parse(loadedUrl)!!
        val uriBuilder = uri.newBuilder()
        // setQueryParameter replaces any existing values of this parameter, so marking a page
        // twice adds no duplicate.
        uriBuilder.setQueryParameter(EvdeDexHandler.customRedirectUrl, "true")
        val link = uriBuilder.build().toString()
        // Pass that page to the login url
        val loginUri = HttpUrl.parse(url)!!
        val loginUriBuilder = loginUri.newBuilder()
        loginUriBuilder.setQueryParameter("url", link)
        val loginLink = loginUriBuilder.build().toString()

        // Only the flag "true" loads the page directly. Any other value passes it to the client
        // with the action "login".
        if (Utils.areStringsEqual(isWebLogin, "true")) {
            mWebView.loadUrl(loginLink)
        } else {
            webViewClient.performWebAction(loginLink, "login")
        }
    }

    fun invokeLoadUrl(url: String) {
        mWebView.loadUrl(url)
    }

    fun invokeEvent(name: String) {
        val messageEvent = String.format("javascript:window.BFWrapper.%s()", name)
        mWebView.loadUrl(messageEvent)
    }

    fun invokeEventWithArgument(name: String, arguments: String) {
        // Arguments are inserted verbatim as JavaScript source. For example, name foo with
        // arguments 'a',1 gives javascript:window.BFWrapper.foo('a',1).
        val messageEvent = String.format("javascript:window.BFWrapper.%s(%s)", name, arguments)
        mWebView.loadUrl(messageEvent)
    }
}
