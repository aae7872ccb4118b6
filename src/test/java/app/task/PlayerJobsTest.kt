/*
 * Drives a player core, a playback thread and event dispatchers through TaskRunnable and checks
 * what reaches the analytics listener. Info updates are held until every pending ack arrives, the
 * timeline is checked against the core's two source holders, and messages, render counters and
 * audio configs each produce the events or calls asserted.
 */
package app.task

import analytics.AnalyticsCollector
import analytics.EventTime
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AudioSinkListener
import audio.AudioConfig
import audio.AudioRenderer
import events.ComponentListener
import events.EventDispatcher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.InfoUpdate
import player.PlaybackState
import player.PlaybackThread
import player.PlayerCore
import player.PlayerError
import player.PlayerMessage
import player.PlaylistTimeline
import player.RenderCounters
import player.SourceHolder
import source.PeriodId
import timeline.MediaTimeline

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    /**
     * Two holders: a two-window timeline is accepted below, but a one-window timeline throws.
     */
    private val core = PlayerCore(listOf(SourceHolder(), SourceHolder()))
    private val events = ArrayList<List<Any?>>()
    private val first = MediaTimeline(mapOf("p0" to 0L))
    private val second = MediaTimeline(mapOf("p1" to 500_000L))
    /**
     * The period p1 lies in second, whose offset of 500_000 is added to this 2_000_000 position in
     * the reported discontinuity.
     */
    private val state = PlaybackState(PlaylistTimeline(arrayOf(first, second)), PeriodId("p1"), 2_000_000L, 2_000_000L)

    init {
        // Flattens each event into its time, its code and then the action's arguments, so that
        // whole events compare with one list.
        core.analytics.listeners.add { time, code, action -> events.add(listOf(time, code) + action.args) }
    }

    /**
     * The third InfoUpdate argument, 3, reappears as an argument of the reported discontinuity.
     */
    private fun update(acks: Int, discontinuity: Boolean, state: PlaybackState) =
        TaskRunnable(21, core, InfoUpdate(acks, discontinuity, 3, state)).run()

    @Test
    fun updateAppliesOnceAllAcksAreIn() {
        core.pendingAcks = 2
        // One ack of two: only the discontinuity flag is kept, and the playback info stays empty.
        update(1, true, state)
        assertTrue(core.hasPendingDiscontinuity)
        assertTrue(core.playbackInfo.timeline.isEmpty())
        update(1, false, state)
        // The second ack applies the state even though this update's own flag is false. The event
        // reports 2_000_000 + 500_000 = 2_500_000.
        assertSame(state, core.playbackInfo)
        assertEquals(listOf(first, second), core.holders.map { it.timeline })
        assertEquals(listOf(listOf(EventTime(PeriodId("p1")), AnalyticsCollector.POSITION_DISCONTINUITY, 3, 2_500_000L)), events)
        update(0, true, PlaybackState(state.timeline, PeriodId("p1"), 2_000_000L, 0L))
        // This later update adds no event.
        assertEquals(1, events.size)
    }

    @Test
    fun emptyTimelineResetsMaskingAndHolderCountIsChecked() {
        update(0, false, state)
        core.maskingWindowIndex = 1
        // An empty timeline resets the masking index from 1 to -1.
        update(0, false, PlaybackState(MediaTimeline(), PeriodId(null), 0L, 0L))
        assertEquals(-1, core.maskingWindowIndex)
        assertThrows(IllegalStateException::class.java) {
            update(0, false, PlaybackState(PlaylistTimeline(arrayOf(first)), PeriodId("p0"), 0L, 0L))
        }
    }

    @Test
    fun messageIsDeliveredAndProcessed() {
        val got = ArrayList<Any?>()
        val message = PlayerMessage({ type, payload -> got.addAll(listOf(type, payload)) }, 4, "payload")
        TaskRunnable(22, PlaybackThread(), message).run()
        assertEquals(listOf(4, "payload"), got)
        // A delivered message calls its target with its type and payload, then is marked delivered
        // and processed.
        assertTrue(message.isProcessed && message.isDelivered)
        val canceled = PlayerMessage({ _, _ -> got.add("canceled") }, 4, null)
        canceled.cancel()
        TaskRunnable(22, PlaybackThread(), canceled).run()
        // A cancelled message never reaches its target.
        assertEquals(listOf(4, "payload"), got)
        val error = PlayerError("broken")
        val failing = PlayerMessage({ _, _ -> throw error }, 4, null)
        val thrown = assertThrows(RuntimeException::class.java) { TaskRunnable(22, PlaybackThread(), failing).run() }
        assertSame(error, thrown.cause)
        assertTrue(failing.isProcessed)
        // The target's error comes back as the cause of a RuntimeException, the message still
        // counts as processed, and the error is logged once under this tag.
        assertSame(error, ShadowLog.getLogsForTag("ExoPlayerImplInternal").single().throwable)
    }

    @Test
    fun videoDisabledIsReportedAtTheReadingPeriod() {
        core.analytics.queueTracker.readingPeriod = PeriodId("p0")
        TaskRunnable(26, EventDispatcher(null, ComponentListener(core)), RenderCounters()).run()
        // The event time uses the reading period set above, and the event carries code 1013 with
        // no arguments.
        assertEquals(listOf(listOf(EventTime(PeriodId("p0")), 1013)), events)
    }

    @Test
    fun audioConfigIsPostedToTheListener() {
        val config = AudioConfig(44_100, 2)
        TaskRunnable(27, AudioSinkListener(AudioRenderer(EventDispatcher(null, ComponentListener(core)))), config).run()
        val renderer = AudioRenderer(EventDispatcher(Handler(Looper.getMainLooper()), ComponentListener(core)))
        TaskRunnable(27, AudioSinkListener(renderer), config).run()
        // Neither run has added an event yet; the second run's event waits on the main looper.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, exactly one event is seen, with no period in its time, so the dispatcher
        // with a null handler added nothing.
        assertEquals(listOf(listOf(EventTime(null), AnalyticsCollector.AUDIO_CONFIG, config)), events)
    }
}
