package timeline

/** A timeline of periods, each keyed by its uid and given its offset in its window. */
open class MediaTimeline(@JvmField val periodPositionsUs: Map<Any?, Long> = emptyMap()) {
    fun isEmpty() = periodPositionsUs.isEmpty()

    fun fillPeriod(uid: Any?, period: Period): Period {
        period.uid = uid
        // getValue throws NoSuchElementException for an unknown uid.
        period.positionInWindowUs = periodPositionsUs.getValue(uid)
        return period
    }
}

class Period {
    @JvmField var uid: Any? = null
    @JvmField var positionInWindowUs = 0L
}
