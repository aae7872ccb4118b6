/*
 * A process-wide registry of named apps; initialize replaces any app of that name, and getByName
 * throws IllegalStateException for a name that is absent or deleted.
 */
package apps

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** A named app; the registry [apps] holds those not yet deleted. */
class AppInstance private constructor(@JvmField val name: String, @JvmField val context: Context) {
    fun delete() {
        // Removes the entry only while the name still maps to this app, so deleting a replaced app
        // leaves its successor registered.
        apps.remove(name, this)
    }

    companion object {
        @JvmField val apps = ConcurrentHashMap<String, AppInstance>()

        @JvmStatic
        fun initialize(name: String, context: Context) = AppInstance(name, context).also { apps[name] = it }

        @JvmStatic
        fun getByName(name: String?): AppInstance = checkNotNull(apps[name]) { "No app named $name" }
    }
}
