package common

import android.os.Build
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

object Platform {
    @JvmField val sdkInt = Build.VERSION.SDK_INT
}
