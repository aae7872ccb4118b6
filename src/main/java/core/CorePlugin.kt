package core

import apps.AppInstance

/**
 * Each delete removes its own entry; ConcurrentHashMap iteration tolerates removal during the
 * loop.
 */
class CorePlugin {
    /** Deletes every registered app. */
    fun teardown() = AppInstance.apps.values.forEach { it.delete() }
}
