package analytics

import java.util.concurrent.CopyOnWriteArrayList
import source.PeriodId

/** When an event happened: the period it concerns. */
data class EventTime(val periodId: PeriodId?)

/** Which listener callback an event stands for, with its arguments. */
class EventAction(@JvmField val kind: Int, @JvmField val args: List<Any?> = emptyList())

fun interface AnalyticsListener {
    fun onEvent(time: EventTime, code: Int, action: EventAction)
}

class QueueTracker {
    @JvmField var readingPeriod: PeriodId? = null
}

/** Sends the player's events to its [listeners]. */
class AnalyticsCollector {
    @JvmField val queueTracker = QueueTracker()
    @JvmField val listeners = CopyOnWriteArrayList<AnalyticsListener>()

    fun eventTimeFor(periodId: PeriodId?) = EventTime(periodId)

    /**
     * Listeners run in list order on the calling thread; the list iterates a snapshot, so adding
     * or removing a listener mid-send does not change this pass.
     */
    fun sendEvent(time: EventTime, code: Int, action: EventAction) = listeners.forEach { it.onEvent(time, code, action) }

    companion object {
        /**
         * Each code doubles as the EventAction kind sent with it.
         */
        const val POSITION_DISCONTINUITY = 11
        const val AUDIO_CONFIG = 1031
    }
}
