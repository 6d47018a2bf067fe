/*
 * Holds a consumer identity and an issuer, both defaulting to empty strings.
 */
package com.evdedex.monitoring.model

class LPMonitoringIdentity(val consumerId: String? = "", val issuer: String? = ""){
    override fun toString(): String {
        return "{consumerId=$consumerId, issuer=$issuer}"
    }
}
