package config

/**
 * Process-wide and off until set.
 */
object PluginConfig {
    /** Print stack traces of failed compressions. */
    @JvmField var verbose = false
}
