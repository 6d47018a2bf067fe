/*
 * Tells whether any installed activity can handle this intent.
 */
package com.dalribex.updatechecker.util

import android.content.Context
import android.content.Intent

internal fun Intent.isIntentAvailable(context: Context) = this.resolveActivity(context.packageManager) != null
