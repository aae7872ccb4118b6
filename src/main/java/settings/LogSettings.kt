package settings

object LogSettings {
    /** 1 with logging on, 2 with it off. */
    @JvmField var level = 0
}
