package com.evdedex.monitoring.cache

/**
 * Where monitoring keeps the service domains received from CSDS.
 */
interface ParamsCache {
    /**
     * @return true when a domain already known changed
     */
    fun updateCsdsDomains(csdsDomains: HashMap<String, String>): Boolean

    /**
     * The domain CSDS gave for a service name such as "smt", or null.
     */
    fun getServiceDomain(serviceName: String): String?

    fun isCsdsFilled(): Boolean
}
