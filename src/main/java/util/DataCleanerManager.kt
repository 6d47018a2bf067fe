/*
 * Decides from clear-app-data settings whether to broadcast a local intent asking for all data, or
 * only web data, to be cleared. It records the clear timestamp in preferences so that a given
 * timestamp triggers at most one broadcast. The install date and the current time come from
 * preferences and the clock unless the simulated dates override them.
 */
package util

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import domain.jurisdiction.JurisdictionIdentifier
import java.util.Date
import ui.GameWrapperApplication

object DataCleanerManager {

    const val ACTION_CLEAR_ALLDATA = "clearALLData"
    const val ACTION_CLEAR_WEBDATA = "clearWebData"

    private val mPreferenceUtils = GameWrapperApplication.getApplicationComponent().providePreferenceUtils()
    var simulatedCurrentDate: Date? = null
    var simulatedFirstLaunchDate: Date? = null

    var lastTimeStamp: Date?
        get() = mPreferenceUtils.lastTimeStamp()
        set(lastTimeStamp) {
            mPreferenceUtils.setLastTimeStamp(lastTimeStamp)
        }

    fun storeLaunchDate(date: Date) {
        // Only the first call stores a date; later calls keep the original launch date.
        if (mPreferenceUtils.firstLaunchDate() == null) {
            mPreferenceUtils.setFirstLaunchDate(date)
        }
    }

    fun checkSettings(settings: Configuration.ClearAppDataSettings?, context: Context) {

        val applicability = settings?.applicability

        if (settings != null && applicability != null && applicability.shouldApply(JurisdictionIdentifier.jurisdiction())) {
            val installDate = appInstallDate()
            // An app installed at or after the clear time has no data to clear, so the timestamp
            // is only marked as handled.
            if (installDate != null && installDate.compareTo(settings.clearTimeStamp.date) >= 0) {
                lastTimeStamp = settings.clearTimeStamp.date
            } else if (settings.clearTimeStamp.date.compareTo(currentDate()) <= 0) {
                // Because the clear time T is already at or before now, the `> currentDate()` test
                // can't hold, so this returns only when a last timestamp L exists and T is not
                // after it. For example, with L=5 and T=5 it returns; with L=3 and T=5, or with no
                // L, it broadcasts.
                if (lastTimeStamp == null || settings.clearTimeStamp.date.compareTo(lastTimeStamp!!) <= 0) {
                    if (lastTimeStamp != null || settings.clearTimeStamp.date.compareTo(currentDate()) > 0) {
                        return
                    }
                }
                val intent = if (!settings.shouldClearOnlyWebData) {
                    Intent(ACTION_CLEAR_ALLDATA)
                } else {
                    Intent(ACTION_CLEAR_WEBDATA)
                }
                // The timestamp is recorded before broadcasting, so a repeat check with the same
                // settings returns early.
                lastTimeStamp = settings.clearTimeStamp.date

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /// Retrieves the install date of the current application, or the simulated one if set.
    ///
    ///  - returns: A `Date` object if the date is available or `null`.
    fun appInstallDate(): Date? {
        return if (simulatedFirstLaunchDate != null) simulatedFirstLaunchDate else mPreferenceUtils.firstLaunchDate()
    }

    /// Returns the current time, or the simulated one if set.
    /// 
    /// - returns: A `Date` object with the current time
    fun currentDate(): Date {
        return if (simulatedCurrentDate != null) simulatedCurrentDate!! else Date()
    }
}
