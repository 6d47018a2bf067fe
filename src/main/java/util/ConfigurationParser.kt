/*
 * Reads a property-list configuration from a stream and spreads its sections into the shared
 * Configuration object. Per-app values are chosen by BuildConfig.FLAVOR_main, and content URLs
 * fall back to a Default entry. process drives one pass: it parses the ConfigurationSettings
 * sections in a fixed order, caches the raw UrlActions dictionary, then calls updateEnvironment to
 * fill URL placeholders and rebuild the sorted URL-action categories from that cache. Jurisdiction
 * changes, data clearing and forced updates are handed to other components by posting to the main
 * looper, and clearing and forced updates are skipped for the local config. Any exception inside
 * process is printed and swallowed, leaving the rest of that pass undone.
 */
package util

import android.os.Handler
import android.os.Looper
import com.dd.plist.NSArray
import com.dd.plist.NSDate
import com.dd.plist.NSDictionary
import com.dd.plist.NSNumber
import com.dd.plist.PropertyListParser
import com.valtero.BuildConfig
import domain.jurisdiction.GeolocationCallback
import domain.jurisdiction.JurisdictionIdentifier
import java.io.InputStream
import ui.GameWrapperApplication
import ui.main.presenters.UpdatesPresenter

@Suppress("PrivatePropertyName")
const val isForceUpdateKey = "isForceUpdate"
/**
 * Keys inside the ClearAppData dictionary: an optional boolean and a required date; without the
 * date the section is ignored.
 */
const val clearOnlyWebDataKey = "clearOnlyWebData"
const val clearTimeStampKey = "timeStamp"
const val latestVersionKey = "latestVersion"
const val localizedMessagesKey = "localizedMessages"
/**
 * These four sections sit under ConfigurationSettings, while UrlActions sits at the plist root.
 */
const val supportedJurisdictionsKey = "SupportedJurisdictionsForApps"
const val contentUrlsKey = "ContentUrlsForApps"
const val urlActionsKey = "UrlActions"
const val clearAppDataKey = "ClearAppData"
const val forceUpdateKey = "ForceUpdate"
const val configurationSettingsKey = "ConfigurationSettings"
/**
 * The URL-action categories are read in this order, which after sorting only decides ties in
 * priority index.
 */
const val identitySSOActionsKey = "IdentitySSOActions"
const val chromeActionsKey = "ChromeActions"
const val deeplinkActionsKey = "DeeplinkActions"
const val otherActionsKey = "OtherActions"
/**
 * Reserved keys inside a category dictionary; they set its priority and search regex instead of
 * naming an action.
 */
const val searchPriorityIndexKey = "searchPriorityIndex"
const val searchOptimisationKeywordKey = "searchOptimisationKeyword"
/**
 * Clear-data applicability needs both arrays, while force-update applicability needs only the apps
 * array.
 */
const val applyForJurisdictionsKey = "applyForJurisdictions"
const val applyForAppsKey = "applyForApps"
/**
 * Fallback entry in ContentUrlsForApps, used when the flavor has no non-empty entry.
 */
const val defaultKey = "Default"
/**
 * Placeholders replaced case-insensitively by replaceEnvironmentFormatFor.
 */
const val environmentKeyword = "{environment}"
const val subdomainKeyword = "{subdomain}"
/**
 * Marker in a pattern value; the text after its last occurrence becomes the referer regex.
 */
const val refererKeyword = "referer:"
const val exclusionKeyword = "{Exclude_"

class ConfigurationParser {

    companion object {

        /**
         * Resolved once when the companion is first used; its currentDomain is read on every
         * placeholder substitution, so a domain change shows only after updateEnvironment runs
         * again.
         */
        private val mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
        /**
         * Shared across calls and holding the value from the latest process call; read by
         * parseClearAppData and parseForceUpdateData.
         */
        private var isParsingLocalConfig = true

        fun process(inputStream: InputStream, isLocalConfig: Boolean, callback: GeolocationCallback) {
            try {
                // Set before any parsing because the section parsers read it.
                isParsingLocalConfig = isLocalConfig

                // A root that is not a dictionary, or a missing ConfigurationSettings section,
                // throws and lands in the catch block.
                val rootDict = PropertyListParser.parse(inputStream) as NSDictionary
                parseConfigurations(rootDict[configurationSettingsKey] as NSDictionary, callback)

                // Only cached here, null when absent; actions are built from this cache in
                // updateEnvironment.
                Configuration.urlActionsMap = rootDict[urlActionsKey] as? NSDictionary

                // Runs last so the content URL format and action map set above are available.
                updateEnvironment()
            }
            catch (ex: Exception) {
                // Configuration keeps whatever the steps before the failure already wrote.
                ex.printStackTrace()
            }
        }

        private fun parseConfigurations(configurations: NSDictionary, callback: GeolocationCallback) {
            with(configurations) {
                // Each section is cast without a null check, so a missing one throws and stops the
                // sections after it.
                parseSupportedJurisdictionsForApps(this[supportedJurisdictionsKey] as NSDictionary, callback)
                parseClearAppData(this[clearAppDataKey] as NSDictionary)
                parseContentUrlsData(this[contentUrlsKey] as NSDictionary)
                parseForceUpdateData(this[forceUpdateKey] as NSDictionary)
            }
        }

        private fun parseContentUrlsData(contentUrls: NSDictionary) {
            // Uses the flavor's entry when present and not empty per Utils.isStringEmpty,
            // otherwise the Default entry's string; the stored format still contains placeholders.
            Configuration.contentUrlFormat =
                contentUrls[BuildConfig.FLAVOR_main]?.run { if (!Utils.isStringEmpty(toString())) toString() else null } ?: contentUrls[defaultKey].toString()
        }

        private fun parseSupportedJurisdictionsForApps(supportedJurisdictions: NSDictionary, callback: GeolocationCallback) {
            val newSettingsArray = supportedJurisdictions[BuildConfig.FLAVOR_main] as? NSArray
            // A missing or empty list keeps the previous jurisdictions and skips both posted
            // callbacks.
            if (newSettingsArray == null || newSettingsArray.count() == 0) return

            // The list is kept in its bracketed string form; for example, elements NJ and PA give
            // "[NJ, PA]", then "[NJ,PA]" once spaces are removed.
            var newValueString = newSettingsArray.array.asList().toString()
            newValueString = newValueString.replace(" ", "", ignoreCase = true)
            // Splitting "[NJ,PA]" on commas and brackets gives ["", NJ, PA, ""], so the empty
            // first and last parts are dropped.
            var newSettingsList: List<String> = newValueString.split(",", "[", "]")
            if (newSettingsList.size > 1) newSettingsList = newSettingsList.drop(1).dropLast(1)

            val diffList = arrayListOf<String>()
            // Compares only when a previous list was stored, and must run before
            // supportedJurisdictions is overwritten below.
            Configuration.supportedJurisdictions?.run {
                var oldSettingsList: List<String> = replace(" ", "", ignoreCase = true).split(",", "[", "]")
                if (oldSettingsList.size > 1) oldSettingsList = oldSettingsList.drop(1).dropLast(1)

                val intersect = newSettingsList intersect oldSettingsList
                // diffList becomes the symmetric difference; for example, old [NJ,PA] and new
                // [NJ,MI] give [MI,PA].
                if (newValueString.isNotEmpty()) diffList += newSettingsList.subtract(intersect)
                if (oldSettingsList.isNotEmpty()) diffList += oldSettingsList.subtract(intersect)

                // Notifies only when the current jurisdiction was added or removed.
                if (diffList.isNotEmpty() && JurisdictionIdentifier.getInstance().jurisdiction in diffList) {
                    Handler(Looper.getMainLooper()).post {
                        callback.onGeolocationChanged()
                    }
                }
            }

            // Stored in the same bracketed, space-free form that the comparison above parses on
            // the next call.
            Configuration.supportedJurisdictions = newValueString

            // update
            Configuration.supportedJurisdictionArray = ArrayList(newSettingsList.size)
            Configuration.supportedJurisdictionArray?.addAll(newSettingsList)

            // Posted after any geolocation-change post above, so on the main looper that callback
            // runs first.
            Handler(Looper.getMainLooper()).post { JurisdictionIdentifier.getInstance().checkSupportedJurisdiction(UpdatesPresenter.context, callback) }
        }

        private fun parseForceUpdateData (updateData: NSDictionary) {
            // Forced-update rules are honoured only from a non-local config.
            if (isParsingLocalConfig) return //ignore if parsing local file

            // Null when applyForApps is absent, and ForceUpdateSettings receives that null as is.
            val updateApplicabilityData = parseUpdateApplicabilityData(updateData)

            val forceUpdateSettings = Configuration.ForceUpdateSettings(updateApplicabilityData)

            // UpdatesPresenter evaluates the settings on the main thread.
            Handler(Looper.getMainLooper()).post {
                UpdatesPresenter.checkSettings(forceUpdateSettings, true)
            }
        }

        private fun parseApplicabilityData(applicabilityData: NSDictionary): Configuration.SettingApplicability? {
            val appsArray = applicabilityData[applyForAppsKey] as? NSArray
            val regionsArray = applicabilityData[applyForJurisdictionsKey] as? NSArray

            // Both arrays are required; if either is missing, the clear settings carry no
            // applicability.
            if (appsArray == null || regionsArray == null) return null

            return Configuration.SettingApplicability(appsArray, regionsArray)
        }

        private fun parseUpdateApplicabilityData(applicabilityData: NSDictionary): Configuration.UpdateApplicability? {
            val appsArray = applicabilityData[applyForAppsKey] as? NSArray

            if (appsArray == null) return null

            return Configuration.UpdateApplicability(appsArray)
        }

        private fun parseClearAppData (clearAppData: NSDictionary) {
            if (isParsingLocalConfig) return //ignore if parsing local file

            val clearTimeStamp = clearAppData[clearTimeStampKey] as? NSDate
            // A ClearAppData section without a date timestamp has no effect.
            if (clearTimeStamp == null) return

            var clearOnlyWeb = false
            val clearApplicabilityData = parseApplicabilityData(clearAppData)

            // Defaults to false; a value that is not an NSNumber throws and aborts the rest of
            // process.
            if (clearAppData[clearOnlyWebDataKey] != null) {
                clearOnlyWeb = (clearAppData[clearOnlyWebDataKey] as NSNumber).boolValue()
            }

            val clearSettings = Configuration.ClearAppDataSettings(clearTimeStamp, clearOnlyWeb, clearApplicabilityData)

            // DataCleanerManager handles the settings on the main thread, with
            // UpdatesPresenter.context read at run time.
            Handler(Looper.getMainLooper()).post {
                DataCleanerManager.checkSettings(clearSettings, UpdatesPresenter.context)
            }
        }

        private fun parseUrlActionsData(urlActions: NSDictionary) {
            val actionCategories = arrayListOf(identitySSOActionsKey, chromeActionsKey, deeplinkActionsKey, otherActionsKey)
            val categories = ArrayList<Configuration.WebActionCategory>()

            for (category in actionCategories) {
                val actionCategory = urlActions[category] as? NSDictionary

                if (actionCategory != null) {
                    var searchKeyword: Regex? = null
                    // Categories without a usable searchPriorityIndex sort after all indexed ones.
                    var searchIndex = Integer.MAX_VALUE
                    // Category-wide flag, set once any pattern in the category has a non-empty
                    // referer part.
                    var referer = false
                    val actions = ArrayList<Configuration.WebAction>()

                    for (entry in actionCategory.entries) {
                        val key = entry.key
                        val action = entry.value

                        // The two reserved keys set category metadata, and every other key becomes
                        // an action named by that key.
                        when (key) {
                            searchOptimisationKeywordKey -> {
                                searchKeyword = action.toString().toRegex()
                            }
                            searchPriorityIndexKey -> {
                                searchIndex = (action as? NSNumber)?.intValue() ?: Int.MAX_VALUE
                            }
                            else -> {
                                val patterns = arrayListOf<Configuration.WebPattern>()
                                // A value that is not a dictionary yields an action with no
                                // patterns.
                                val patternsDict = action as? NSDictionary

                                if (patternsDict != null) {
                                    for (patternEntry in patternsDict.entries) {
                                        val patternKey = patternEntry.key
                                        val patternValue = patternEntry.value

                                        val (isExcludedApp, searchUrl) = checkAppExclusion(patternKey)
                                        // Patterns tagged for this flavor are dropped, and the
                                        // others lose their exclusion tag.
                                        if (isExcludedApp) continue

                                        var refererUrl = patternValue.toString().split(refererKeyword).last()
                                        if (refererUrl.isNotEmpty()) {
                                            refererUrl = replaceEnvironmentFormatFor(refererUrl)
                                            referer = true
                                        }
                                        // Both regexes are built after placeholder substitution,
                                        // so they reflect the domain and jurisdiction current at
                                        // this call.
                                        patterns.add(
                                            Configuration.WebPattern(
                                                replaceEnvironmentFormatFor(searchUrl).toRegex(),
                                                refererUrl.toRegex()
                                            )
                                        )
                                    }
                                }

                                actions.add(Configuration.WebAction(key, patterns))
                            }
                        }
                    }

                    // A category present in the plist is kept even when it has no actions.
                    categories.add(Configuration.WebActionCategory(searchKeyword, searchIndex, referer, actions))
                }
            }

            // arrange webActions into ascending order
            if (categories.size > 1) categories.sortBy { it.searchPriorityIndex }

            // Replaces the whole list on each rebuild; because sortBy is stable, equal indexes
            // keep the fixed category order.
            Configuration.webActions = categories
        }

        /**
         * Refills placeholders from cached data without reparsing the stream; a null format or
         * action map leaves the matching output untouched.
         */
        fun updateEnvironment() {
            if (Configuration.contentUrlFormat != null) {
                Configuration.contentUrl = replaceEnvironmentFormatFor(Configuration.contentUrlFormat)
            }

            if (Configuration.urlActionsMap != null) {
                parseUrlActionsData(Configuration.urlActionsMap!!)
            }
        }

        private fun replaceEnvironmentFormatFor(url: String?): String {
            return url?.replace(environmentKeyword, JurisdictionIdentifier.domainFor(mPreferenceUtils.currentDomain, JurisdictionIdentifier.getInstance().jurisdiction), ignoreCase = true)
                ?.replace(subdomainKeyword, BuildConfig.SUBDOMAIN, ignoreCase = true) ?: ""
        }

        /**
         * Parse search pattern and if it contains internal tag for excluding from WebView loading, parse it to determine
         * whether it belongs to this app. or other apps and exclude it from this environment
         * @param pattern is checked for inner exclusion tag. e.g. "{Exclude_BingoBash}".
         * @return Pair(isExcludedForThisApp,remainingSearchPattern (without exclusion tag at the beginning)), e.g. (false, pattern)
         */
        private fun checkAppExclusion(pattern: String): Pair<Boolean, String> {
            // The prefix test ignores case, but the flavor check below does not, so a tag
            // differing from this flavor only in case is treated as another app's tag.
            return if (pattern.startsWith(exclusionKeyword, ignoreCase = true)) {
                if (pattern.startsWith("${exclusionKeyword}${BuildConfig.FLAVOR_main}")) Pair(true, "")
                else {
                    val closingIndex = pattern.indexOf("}")
                    // The key starts with '{', so indexOf("{") is 0 and this keeps the text after
                    // the first '}'; for example, "{Exclude_Other}abc" gives "abc".
                    Pair(false, pattern.substring(closingIndex + pattern.indexOf("{") + 1))
                }
            }
            else Pair(false, pattern)
        }
    }

}
