/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package logging

import android.util.Log

object DebugLog {
    @JvmStatic
    fun print(message: String) {
        Log.d("DebugLog", message)
    }
}
