package util

import com.dd.plist.NSArray
import com.dd.plist.NSDate
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.valtero.BuildConfig
import ui.GameWrapperApplication

class Configuration {
    companion object {
        private val mPreferenceUtils: PreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
        var contentUrlFormat: String?
            get() = mPreferenceUtils.contentUrlFormat
            set(value) {mPreferenceUtils.setContentUrlFormat(value)}
        var supportedJurisdictions: String?
            get() = mPreferenceUtils.supportedJurisdictions
            set(value) {
                // A null value removes the stored list.
                mPreferenceUtils.setSupportedJurisdictions(value)
            }
        var supportedJurisdictionArray: ArrayList<String>? = null
        var urlActionsMap: NSDictionary? = null
        var contentUrl: String? = null
        var webActionsContainReferer: Boolean = false
        var webActions: ArrayList<WebActionCategory>? = null
    }

    data class WebActionCategory(val searchOptimisationKeyword: Regex?, var searchPriorityIndex : Int, var containsReferer : Boolean, var webActions: ArrayList<WebAction>)
    data class WebAction(val name: String, val webPatterns: ArrayList<WebPattern>)
    data class WebPattern(val regexPattern: Regex, val referer: Regex?)

    data class ClearAppDataSettings(val clearTimeStamp: NSDate, val shouldClearOnlyWebData: Boolean, val applicability: SettingApplicability?)

    data class SettingApplicability(val applyForApps: NSArray, val applyForJurisdictions: NSArray) {
        /**
         * Checks if Clear App Data Settings should be applied for the current jurisdiction variant.
         * @return true if it should be applied; or false otherwise
         */
        fun shouldApply(jurisdiction: String?): Boolean {
            return applyForApps.containsObject(BuildConfig.FLAVOR_main) && applyForJurisdictions.containsObject(jurisdiction)
        }
    }

    data class ForceUpdateSettings(val applicability: UpdateApplicability?)
    data class UpdateApplicability(val applyForApps: NSArray) {
        var latestVersion : String = ""
        var isForceUpdate = false
        var jurisdictions : NSArray? = null
        var localizedMessage : String? = null
        /**
         * Checks if Force update Settings should be applied for the current jurisdiction variant.
         * @return true if it should be applied; or false otherwise
         */
        fun shouldApply(jurisdiction: String?): Boolean {

            for (i in 0 until applyForApps.count()) {
                val applyForApp = applyForApps.objectAtIndex(i) as? NSDictionary
                // Wrapping the value in a string template turns a missing "appName" into "null"
                // rather than throwing; the match ignores case.
                if (applyForApp != null && "${applyForApp["appName"]}".equals(BuildConfig.FLAVOR_main, true)) {
                    latestVersion = applyForApp[latestVersionKey]?.toString() ?: ""
                    // Versions are compared part by part, so "1.4" and "1.3.10" are both newer
                    // than "1.3.2". Each part counts by its leading digits, so "1.4-beta" reads as
                    // 1.4; a part without any counts as 0, and a missing version applies no update.
                    val versionParts = if (Utils.isStringEmpty(latestVersion)) emptyList() else latestVersion.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
                    val appVersionParts = BuildConfig.VERSION_NAME.split(".").map { it.toInt() }
                    val firstDifference = versionParts.zip(appVersionParts).firstOrNull { it.first != it.second }
                    if (firstDifference?.let { it.first > it.second } ?: (versionParts.size > appVersionParts.size)) {
                        jurisdictions =
                            applyForApp[applyForJurisdictionsKey] as NSArray
                        // Only the first matching entry that is newer and lists this jurisdiction
                        // sets the fields and returns true. An earlier match can still overwrite
                        // latestVersion and jurisdictions before returning false.
                        if (jurisdictions!!.containsObject(jurisdiction)) {
                            isForceUpdate = (applyForApp[isForceUpdateKey] as NSNumber).boolValue()
                            val localizedMessages = applyForApp[localizedMessagesKey] as NSDictionary
                            val gameWrapperApplication = GameWrapperApplication.getInstance()
                            // A language missing from the dictionary leaves the message null, not
                            // the text "null".
                            localizedMessage = localizedMessages[LocalizationHelper.getLanguage(gameWrapperApplication.applicationContext)]?.toString()
                            return true
                        }
                    }

                }
            }
            return false
        }
    }
}
