package events

import analytics.AnalyticsCollector
import analytics.EventAction
import android.os.Handler
import audio.AudioConfig
import player.PlayerCore

/** Posts a renderer's events on [handler] to [listener]. */
class EventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: ComponentListener)

/** Hears a renderer's events and reports them to its [player]'s analytics listeners. */
class ComponentListener(@JvmField val player: PlayerCore) {
    /**
     * The event is attributed to the period being read, which may be null; AUDIO_CONFIG serves as
     * both event code and action kind.
     */
    fun onAudioConfig(config: AudioConfig?) {
        val analytics = player.analytics
        analytics.sendEvent(
            analytics.eventTimeFor(analytics.queueTracker.readingPeriod),
            AnalyticsCollector.AUDIO_CONFIG,
            EventAction(AnalyticsCollector.AUDIO_CONFIG, listOf(config))
        )
    }
}
