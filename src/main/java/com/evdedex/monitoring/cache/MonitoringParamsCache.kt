/*
 * Keeps per-brand monitoring settings in memory and mirrors them in PreferenceManager, keyed by
 * brand id. The settings are the three CSDS service domains, the session, visitor and app install
 * ids, an SDK-info flag and the time of the last domain update. Construction loads every stored
 * value and picks the main CSDS domain. updateCsdsDomains stores newly received domains and
 * reports whether any known one changed, while getServiceDomain and isCsdsFilled read them back.
 * clear resets both the stored and the in-memory values.
 */
package com.evdedex.monitoring.cache

import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.lp_monitoring_sdk.R
import com.evdedex.monitoring.MonitoringFactory
import com.evdedex.monitoring.utils.Clearable

open class MonitoringParamsCache(brandId: String) : ParamsCache, Clearable {
    private val TAG = MonitoringParamsCache::class.java.simpleName
    private val QA_CSDS = "csds-qa.example"

    val brandId = brandId

    /**
     * These key strings are also the service names getServiceDomain accepts and the keys
     * updateCsdsDomains looks up in the map it receives.
     */
    val CSDS_SHARK_DOMAIN_KEY = "smt"
    val CSDS_LOGGOS_DOMAIN_KEY = "loggos"
    val CSDS_IDP_DOMAIN_KEY = "idp"
    val LAST_CSDS_UPDATE_TIMESTAMP_KEY = "lastCsdsUpdateTimestampKey"
    val SESSION_ID_KEY: String = "sessionIdKey"
    val VISITOR_ID_KEY: String = "visitorIdKey"
    val APP_INSTALL_ID_KEY: String = "appInstallIdKey"
    val SDK_INFO_SEND_KEY = "sdkInfoSendKey"

    var sharkDomain: String? = null
    var loggosDomain: String? = null
    var idpDomain: String? = null

    var csdsMainDomain: String? = null

    /**
     * Each setter below writes through to preferences under brandId, so every assignment is
     * persisted, including those in init and clear.
     */
    var lastCsdsUpdateTimestamp: Long = 0L
        set(newValue) {
            field = newValue
            PreferenceManager.getInstance().setLongValue(LAST_CSDS_UPDATE_TIMESTAMP_KEY, brandId, newValue)
        }

    var sessionId: String? = null
        set(newValue) {
            field = newValue
            PreferenceManager.getInstance().setStringValue(SESSION_ID_KEY, brandId, newValue)
        }


    var visitorId: String? = null
        set(newValue) {
            field = newValue
            PreferenceManager.getInstance().setStringValue(VISITOR_ID_KEY, brandId, newValue)
        }

    var appInstallId: String? = null
        set(newValue) {
            field = newValue
            PreferenceManager.getInstance().setStringValue(APP_INSTALL_ID_KEY, brandId, newValue)
        }

    var sdkInfoSent: Boolean = false
        set(newValue) {
            field = newValue
            PreferenceManager.getInstance().setBooleanValue(SDK_INFO_SEND_KEY, brandId, newValue)
        }

    /**
     * Assignments in this block go through the custom setters, so each loaded value is written
     * straight back to preferences. The domain fields have no setters and are only read here.
     */
    init {
        sharkDomain = PreferenceManager.getInstance().getStringValue(CSDS_SHARK_DOMAIN_KEY, this.brandId, null)
        loggosDomain = PreferenceManager.getInstance().getStringValue(CSDS_LOGGOS_DOMAIN_KEY, this.brandId, null)
        idpDomain = PreferenceManager.getInstance().getStringValue(CSDS_IDP_DOMAIN_KEY, this.brandId, null)
        lastCsdsUpdateTimestamp = PreferenceManager.getInstance().getLongValue(LAST_CSDS_UPDATE_TIMESTAMP_KEY, this.brandId, 0)
        sessionId = PreferenceManager.getInstance().getStringValue(SESSION_ID_KEY, this.brandId, null)
        visitorId = PreferenceManager.getInstance().getStringValue(VISITOR_ID_KEY, this.brandId, null)
        appInstallId = PreferenceManager.getInstance().getStringValue(APP_INSTALL_ID_KEY, this.brandId, null)
        sdkInfoSent = PreferenceManager.getInstance().getBooleanValue(SDK_INFO_SEND_KEY, this.brandId, false)

        // Brands starting with "qa" or "le":
        // Use hard-coded QA CSDS domain;
        csdsMainDomain = if (brandId.startsWith("qa") || brandId.startsWith("le")) {
            // The choice depends on the brand prefix alone. Other brands read the csds_url
            // resource from the context set in Monitoring.init, and get null if that context is
            // not set yet.
            QA_CSDS
        } else {
            // Use predefined CSDS domain for base URL;
            MonitoringFactory.monitoring.applicationContext?.resources?.getString(R.string.csds_url)
        }
    }

    override fun updateCsdsDomains(csdsDomains: HashMap<String, String>): Boolean {
        // An empty map returns false and leaves the update timestamp untouched.
        if(csdsDomains.isEmpty()){
            LPMobileLog.e(TAG, "updateCsdsDomains: no domains received")
            return false
        }

        val isSharkUpdated = updateDomain(csdsDomains, CSDS_SHARK_DOMAIN_KEY, sharkDomain)
        val isLoggosUpdated = updateDomain(csdsDomains, CSDS_LOGGOS_DOMAIN_KEY, loggosDomain)
        val isIdpUpdated = updateDomain(csdsDomains, CSDS_IDP_DOMAIN_KEY, idpDomain)

        // A domain counts as new only if it replaced a different non-null value. For example, with
        // smt stored as "a" and loggos unset, receiving smt "b" and loggos "c" returns true
        // because of smt alone. A first fill, where all old values are null, returns false even
        // though every received domain is stored.
        val isNewCsdsDomains = isLoggosUpdated || isSharkUpdated || isIdpUpdated

        // The timestamp is set for every non-empty map, even when none of the three keys was
        // present.
        lastCsdsUpdateTimestamp = System.currentTimeMillis()
        return isNewCsdsDomains
    }

    override fun getServiceDomain(serviceName: String): String? {
        return when (serviceName) {
            CSDS_SHARK_DOMAIN_KEY -> sharkDomain
            CSDS_LOGGOS_DOMAIN_KEY -> loggosDomain
            CSDS_IDP_DOMAIN_KEY -> idpDomain
            else -> null
        }
    }

    /**
     * Only the shark domain is checked, so the loggos or idp domain may still be null.
     */
    override fun isCsdsFilled() = sharkDomain != null

    /**
     * Preferences are removed first and the fields are reset afterwards. The setters for the
     * timestamp, the ids and sdkInfoSent pass their defaults back to PreferenceManager, while the
     * domain keys stay removed.
     */
    override fun clear() {
        PreferenceManager.getInstance().remove(CSDS_SHARK_DOMAIN_KEY, brandId)
        PreferenceManager.getInstance().remove(CSDS_LOGGOS_DOMAIN_KEY, brandId)
        PreferenceManager.getInstance().remove(CSDS_IDP_DOMAIN_KEY, brandId)
        PreferenceManager.getInstance().remove(LAST_CSDS_UPDATE_TIMESTAMP_KEY, brandId)
        PreferenceManager.getInstance().remove(SESSION_ID_KEY, brandId)
        PreferenceManager.getInstance().remove(VISITOR_ID_KEY, brandId)
        PreferenceManager.getInstance().remove(APP_INSTALL_ID_KEY, brandId)
        PreferenceManager.getInstance().remove(SDK_INFO_SEND_KEY, brandId)

        csdsMainDomain = null
        clearAllDomains()
        lastCsdsUpdateTimestamp = 0L
        sessionId = null
        visitorId = null
        appInstallId = null
        sdkInfoSent = false

    }

    private fun clearAllDomains() {
        loggosDomain = null
        sharkDomain = null
        idpDomain = null
    }

    /**
     * oldDomainValue holds the field's value from before the call, so the comparison is unaffected
     * by the assignment at the end. A key missing from the map changes nothing and returns false.
     */
    private fun updateDomain(csdsDomains: HashMap<String, String>, csdsDomainKey: String, oldDomainValue: String?): Boolean {
        var isDomainChanged = false
        csdsDomains[csdsDomainKey]?.let { newDomainUrl ->
            PreferenceManager.getInstance().setStringValue(csdsDomainKey, brandId, newDomainUrl)

            if (oldDomainValue != null && newDomainUrl != oldDomainValue) {
                isDomainChanged = true
            }
            when(csdsDomainKey){
                CSDS_SHARK_DOMAIN_KEY -> sharkDomain = newDomainUrl
                CSDS_LOGGOS_DOMAIN_KEY -> loggosDomain = newDomainUrl
                CSDS_IDP_DOMAIN_KEY -> idpDomain = newDomainUrl
            }
        }

        return isDomainChanged
    }
}
