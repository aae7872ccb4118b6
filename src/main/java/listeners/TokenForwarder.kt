package listeners

/** Forwards new messaging tokens to [events]. */
class TokenForwarder(@JvmField val events: Sink) {
    fun interface Sink {
        /**
         * Gets each new token, possibly null, from task kind 9.
         */
        fun emit(token: String?)
    }
}
