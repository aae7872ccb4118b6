/*
 * Holds audio settings and a runnable that, when run, hands an audio config, possibly null, to the
 * dispatcher's component listener.
 */
package audio

import events.EventDispatcher

class AudioConfig(@JvmField val sampleRate: Int, @JvmField val channelCount: Int)

class AudioRenderer(@JvmField val eventDispatcher: EventDispatcher)

/** Hands [config] to the dispatcher's listener (event [kind] 2). */
class DispatchTask(private val dispatcher: EventDispatcher, private val config: AudioConfig?, @JvmField val kind: Int) : Runnable {
    override fun run() = dispatcher.listener.onAudioConfig(config)
}
