package source

/** A period of a timeline, or an ad group within it when [adGroupIndex] is not -1. */
data class PeriodId(@JvmField val periodUid: Any?, @JvmField val adGroupIndex: Int = -1) {
    /**
     * Data class equality compares uid and ad group, so an ad differs from its content period.
     */
    fun isAd() = adGroupIndex != -1
}
