package player

import analytics.AnalyticsCollector
import analytics.EventAction
import android.os.HandlerThread
import source.PeriodId
import timeline.MediaTimeline
import timeline.Period

/** What the player plays: a timeline, the period playing and its positions. */
class PlaybackState(
    @JvmField val timeline: MediaTimeline,
    @JvmField val periodId: PeriodId,
    @JvmField val startPositionUs: Long,
    @JvmField val positionUs: Long
)

/** A playback info update from the playback thread, acknowledging [operationAcks] operations. */
class InfoUpdate(
    @JvmField val operationAcks: Int,
    @JvmField val hasDiscontinuity: Boolean,
    @JvmField val discontinuityReason: Int,
    @JvmField val state: PlaybackState
)

/** A playlist's timeline: the periods of all its [childTimelines]. */
class PlaylistTimeline(@JvmField val childTimelines: Array<MediaTimeline>) :
    MediaTimeline(childTimelines.fold(emptyMap()) { all, child -> all + child.periodPositionsUs })

class SourceHolder {
    @JvmField var timeline = MediaTimeline()
}

/**
 * Holds the state last applied and the analytics collector its renderers report to.
 */
class PlayerCore(@JvmField val holders: List<SourceHolder>) {
    @JvmField var pendingAcks = 0
    @JvmField var pendingReason = 0
    @JvmField var hasPendingDiscontinuity = false
    /**
     * Starts with an empty timeline, a period of null uid and positions 0.
     */
    @JvmField var playbackInfo = PlaybackState(MediaTimeline(), PeriodId(null), 0L, 0L)
    @JvmField var maskingWindowIndex = -1
    @JvmField var maskingPositionMs = 0L
    @JvmField val period = Period()
    @JvmField val analytics = AnalyticsCollector()

    /** Applies [state]; a position discontinuity goes to the analytics listeners with its reason and start. */
    fun updatePlaybackInfo(
        state: PlaybackState,
        timelineChangeReason: Int,
        positionDiscontinuity: Boolean,
        discontinuityReason: Int,
        startPositionUs: Long,
        mediaItemTransitionReason: Int,
        repeatCurrentMediaItem: Boolean
    ) {
        // State is applied before the event, so listeners reading playbackInfo see the new state.
        playbackInfo = state
        if (positionDiscontinuity) {
            // The event is attributed to the new state's period; args are the reason, then the
            // start position.
            analytics.sendEvent(
                analytics.eventTimeFor(state.periodId),
                AnalyticsCollector.POSITION_DISCONTINUITY,
                EventAction(AnalyticsCollector.POSITION_DISCONTINUITY, listOf(discontinuityReason, startPositionUs))
            )
        }
    }
}

/** The thread that plays. */
class PlaybackThread : HandlerThread("Playback")

class PlayerError(message: String) : Exception(message)

/** A message for [target], delivered on a thread of the player. */
class PlayerMessage(@JvmField val target: Target, @JvmField val type: Int, @JvmField val payload: Any?) {
    @JvmField var isProcessed = false
    @JvmField var isDelivered = false
    @JvmField var isCanceled = false

    fun interface Target {
        /**
         * Called on the thread the message is delivered on.
         */
        fun handleMessage(type: Int, payload: Any?)
    }

    /**
     * Shares its lock with cancel, so both flags change together.
     */
    @Synchronized
    fun markAsProcessed(delivered: Boolean) {
        // Delivered stays true once set; a later call with false does not clear it.
        isDelivered = isDelivered || delivered
        isProcessed = true
    }

    @Synchronized
    fun cancel() {
        // Cancelling marks the message processed without delivering it; an earlier delivery still
        // shows.
        isCanceled = true
        markAsProcessed(false)
    }
}

/** Decoder counters, written and read under their own lock. */
class RenderCounters {
    @JvmField var renderedOutputBuffers = 0
}
