/*
 * Runs a debug side drawer whose menu picks a country check, a server environment or a
 * preview/cookie value, and whose header shows build details. initializeSideMenuDrawer must run
 * first: it stores the activity, drawer, web view and preference utils, which drawerItemSelected
 * and showCustomEditDialog later dereference with !!. The preview switch keeps its state in
 * mIsPreviewSwitchChecked, and showCustomEditDialog uses that flag to decide whether a preview
 * number is saved. After each menu selection the presenter refreshes the server URL and the web
 * view reloads Configuration.contentUrl.
 */
package ui.main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import com.valtero.BuildConfig
import com.valtero.R

import java.text.DateFormat

import ui.main.presenters.GeofencingPresenter
import ui.webview.GameWrapperWebView

import util.ActivityUtils
import util.Configuration
import util.PreferenceUtils
import util.network.GPSTracker

class DrawerLayoutDebug {
    private var mDrawerLayout: DrawerLayout? = null
    /**
     * Holds an editor for the most recent write; it is reassigned before each use.
     */
    private var mPreferencesEditor: SharedPreferences.Editor? = null
    private var mPreferenceUtils: PreferenceUtils? = null
    private var mActivity: Activity? = null
    private var mWebView: GameWrapperWebView? = null
    /**
     * Mirrors the preview switch, so the dialog's save rule follows the switch's latest state.
     */
    private var mIsPreviewSwitchChecked: Boolean = false

    fun initializeSideMenuDrawer(activity: Activity, drawerLayout: DrawerLayout, navigationItemSelectedListener: NavigationView.OnNavigationItemSelectedListener, webView: GameWrapperWebView, preferenceUtils: PreferenceUtils) {
        mActivity = activity
        mPreferenceUtils = preferenceUtils
        mDrawerLayout = drawerLayout
        mWebView = webView
        // Locked closed, the drawer cannot be opened by a swipe and opens only from code.
        mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val nvDrawer = mActivity!!.findViewById<View>(R.id.nav_view) as NavigationView
        // Setup drawer view
        nvDrawer.setNavigationItemSelectedListener(navigationItemSelectedListener)
        val previewSwitch = nvDrawer.menu.findItem(R.id.nav_item_preview)

        // A new Switch becomes the preview item's action view, so the menu row shows a toggle.
        previewSwitch.actionView = Switch(mActivity!!)
        // Restores the last saved toggle state, or false when the key has never been written.
        val setCheckedPreview = (PreferenceManager.getDefaultSharedPreferences(mActivity!!)).getBoolean("setCheckedPreview", false)

        (previewSwitch.actionView as Switch).isChecked = setCheckedPreview
        mIsPreviewSwitchChecked = setCheckedPreview
        (previewSwitch.actionView as Switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                mIsPreviewSwitchChecked = isChecked
                // Switching preview off also removes previewNumber from the "PREVIEW" file, so an
                // old number is not left behind.
                if (!mIsPreviewSwitchChecked) {
                    mPreferencesEditor = mActivity!!.getSharedPreferences("PREVIEW", Context.MODE_PRIVATE).edit()
                    mPreferencesEditor!!.remove("previewNumber").apply()
                }
                // The state is saved on every change, on and off, so the next initialization
                // restores it.
                PreferenceManager.getDefaultSharedPreferences(mActivity!!).edit().putBoolean("setCheckedPreview", mIsPreviewSwitchChecked).apply()
            }
        })

        val drawerHeader = nvDrawer.getHeaderView(0)
        val appFlavorText = drawerHeader.findViewById<View>(R.id.app_flavor_text) as TextView
        appFlavorText.text = BuildConfig.FLAVOR

        val buildTypeText = drawerHeader.findViewById<View>(R.id.build_type_text) as TextView
        buildTypeText.text = BuildConfig.BUILD_TYPE

        val versionCodeText = drawerHeader.findViewById<View>(R.id.version_code_text) as TextView
        versionCodeText.text = "Version Code: " + BuildConfig.VERSION_CODE

        val versionNameText = drawerHeader.findViewById<View>(R.id.version_name_text) as TextView
        versionNameText.text = "Version Name: " + BuildConfig.VERSION_NAME

        val usernameText = drawerHeader.findViewById<View>(R.id.username_text) as TextView
        // Shows an empty string when either userState or its username is null.
        usernameText.text = if (mPreferenceUtils!!.userState != null && mPreferenceUtils!!.userState!!.username != null) mPreferenceUtils!!.userState!!.username else ""

        val buildDateText = drawerHeader.findViewById<View>(R.id.build_date_text) as TextView
        buildDateText.text = "Build date: " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(BuildConfig.BUILD_TIME)

        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // While the drawer is open the web view is detached; on close it is attached to
            // drawerLayout again.
            override fun onDrawerOpened(drawerView: View) {
                ActivityUtils.detachView(mWebView!!)
            }

            override fun onDrawerClosed(drawerView: View) {
                ActivityUtils.attachView(drawerLayout, mWebView!!)
            }
        })
    }

    fun drawerItemSelected(item: MenuItem, geofencingPresenter: GeofencingPresenter, gpsTracker: GPSTracker, presenter: MainContract.Presenter): Boolean {
        // Matching uses the item's title text, and it is case-sensitive: country and environment
        // titles are lowercase, while PREVIEW and COOKIE are uppercase.
        val key = item.title.toString()

        // Any title not listed falls to the else branch and sets PRODUCTION, and that includes
        // PREVIEW and COOKIE. The country entries leave the environment unchanged.
        when (key) {
            "italy" -> geofencingPresenter.validateCountryCode("IT", gpsTracker)
            "sweden" -> geofencingPresenter.validateCountryCode("SE", gpsTracker)
            "romania" -> geofencingPresenter.validateCountryCode("RO", gpsTracker)
            "spain" -> geofencingPresenter.validateCountryCode("ES", gpsTracker)
            "denmark" -> geofencingPresenter.validateCountryCode("DK", gpsTracker)
            "international" -> geofencingPresenter.validateCountryCode("UK", gpsTracker)
            "production" -> mPreferenceUtils!!.setEnvironment(PreferenceUtils.Environment.PRODUCTION, "production")
            "nxt" -> mPreferenceUtils!!.setEnvironment(PreferenceUtils.Environment.NXT, "nxt")
            "gmmaster" -> mPreferenceUtils!!.setEnvironment(PreferenceUtils.Environment.GMMASTER, "gmmaster")
            "local" -> mPreferenceUtils!!.setEnvironment(PreferenceUtils.Environment.LOCAL, "local")
            else -> mPreferenceUtils!!.setEnvironment(PreferenceUtils.Environment.PRODUCTION, "production")
        }

        // The dialog opens only after the environment has been set above.
        if (key == "PREVIEW") {
            showCustomEditDialog("PREVIEW", "previewNumber", presenter)
        } else if (key == "COOKIE") {
            showCustomEditDialog("ADD_DEBUG_COOKIE", "newCookie", presenter)
        }

        // The drawer closes here, and the dialog's buttons close it again when tapped.
        mDrawerLayout!!.closeDrawer(GravityCompat.START)

        // show() does not wait for the user, so this refresh and reload run before any dialog
        // input is confirmed. The !! throws if contentUrl is null.
        presenter.updateServerUrl()
        mWebView!!.loadUrl(Configuration.contentUrl!!)

        return true
    }

    /**
     * The edit box is prefilled from SharedPreferences file `preference` under `key`, or left
     * empty if no value is stored.
     */
    private fun showCustomEditDialog(preference: String, key: String, presenter: MainContract.Presenter) {
        val dialogBuilder = AlertDialog.Builder(mActivity!!)
        val inflater = mActivity!!.layoutInflater
        // The layout is inflated with a null parent because the dialog builder attaches it through
        // setView.
        val dialogView = inflater.inflate(R.layout.custom_dialog_edittext, null)
        dialogBuilder.setView(dialogView)

        val editText = dialogView.findViewById<View>(R.id.custom_dialog_edit) as EditText
        editText.setText(mActivity!!.getSharedPreferences(preference, Context.MODE_PRIVATE).getString(key, ""))

        dialogBuilder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                val newString = editText.text.toString()

                // Empty input saves nothing and skips updateServerUrl, but the dialog is still
                // dismissed.
                if (newString.length != 0) {
                    mPreferencesEditor = mActivity!!.getSharedPreferences(preference, Context.MODE_PRIVATE).edit()

                    // A preview number is saved only while the switch is on. For example, with the
                    // switch off, typing "42" stores nothing, yet updateServerUrl still runs.
                    if (key == "previewNumber") {
                        if (mIsPreviewSwitchChecked) {
                            mPreferencesEditor!!.putString(key, newString).apply()
                        }
                    } else {
                        mPreferencesEditor!!.putString(key, newString).apply()
                    }

                    presenter.updateServerUrl()
                }
                dialog.dismiss()
                mDrawerLayout!!.closeDrawer(GravityCompat.START)
            }
        })
        // Cancel leaves the stored values unchanged and only dismisses the dialog and closes the
        // drawer.
        dialogBuilder.setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, whichButton: Int) {
                dialog.dismiss()
                mDrawerLayout!!.closeDrawer(GravityCompat.START)
            }
        })

        val dialog = dialogBuilder.create()
        dialog.show()
    }
}
