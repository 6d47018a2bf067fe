/*
 * Holds the application context, account id and app install id together.
 */
package com.evdedex.sdk

import android.content.Context

data class MonitoringInternalInitParams(val applicationContext: Context, val accountId: String, val appInstallId: String)
