/*
 * Groups compile-time string constants in pairs, a name and a matching key, for preview and
 * debug-cookie values.
 */
package util

class Constants {

    companion object {
        const val PREVIEW_PREFERENCE = "PREVIEW"
        const val PREVIEW_PREFERENCE_KEY = "previewNumber"
        const val ADD_DEBUG_COOKIE = "ADD_DEBUG_COOKIE"
        const val ADD_DEBUG_COOKIE_KEY = "newCookie"
    }
}
