/*
 * Optional page id, entry points and engagement attributes passed with monitoring requests.
 */
package com.evdedex.sdk

import org.json.JSONArray

data class MonitoringParams(val pageId: String? = null,
                            val entryPoints: JSONArray? = null,
                            val engagementAttributes: JSONArray? = null)
