/*
 * Small helpers: an int supplier, a state check that throws IllegalStateException, and error
 * logging.
 */
package common

import android.util.Log

fun interface ValueSource {
    fun currentValue(): Int
}

object Assertions {
    @JvmStatic
    fun checkState(expression: Boolean) = check(expression)

    @JvmStatic
    fun logError(tag: String, message: String, e: Throwable) {
        Log.e(tag, message, e)
    }
}
