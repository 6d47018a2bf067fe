/*
 * Merges engagement data from two sources. A JSON string supplies sections and sdes. A map
 * supplies the issuer, a customer id read from the info of its first sdes entry, and more sdes
 * entries. isValidData checks that every field ended up set and non-empty.
 */
package ui.live_person

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import util.Utils

class EngagementData(val uiAttributes: String?, val apiAttributes: Map<String, Any>?) {

    var sections: List<Any>? = null
    var sdes: MutableList<Any>? = null
    var issuer: String? = null
    var customerId: String? = null

    init {
        if (uiAttributes != null) {
            val uiAttributesObjects = Gson().fromJson<Any>(uiAttributes, object : TypeToken<Map<String, Any>>() {
            }.type) as Map<String, Any>

            // A missing key leaves its field null. A value of any other type makes the cast throw.
            sections = uiAttributesObjects["sections"] as List<Any>?
            sdes = uiAttributesObjects["sdes"] as MutableList<Any>?
        }

        if (apiAttributes != null) {
            val apiSdes = apiAttributes["sdes"] as List<Any>?
            issuer = apiAttributes["issuer"] as String?
            if (apiSdes != null && !apiSdes.isEmpty()) {
                val firstMap = apiSdes.first() as Map<String, Any>?
                if (firstMap != null) {
                    val firstMapInfo = firstMap["info"] as Map<String, Any>?
                    if (firstMapInfo != null) {
                        customerId = firstMapInfo["customerId"] as String?
                    }
                }
                // API entries are appended only to a non-empty JSON sdes list. Otherwise they are
                // dropped, and isValidData fails.
                sdes?.let {
                    if (!it.isEmpty()) {
                        it.addAll(apiSdes)
                    }
                }
            }
        }
    }

    fun isValidData(): Boolean {
        return !(Utils.isStringEmpty(customerId) || Utils.isStringEmpty(issuer) ||
                sections == null || sections!!.isEmpty() || sdes == null || sdes!!.isEmpty())
    }
}
