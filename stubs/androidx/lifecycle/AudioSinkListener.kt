// Stand-in for the app's listener of an audio renderer's sink.
package androidx.lifecycle

import audio.AudioRenderer

class AudioSinkListener(@JvmField val renderer: AudioRenderer)
