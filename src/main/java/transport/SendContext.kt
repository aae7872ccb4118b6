package transport

import priority.SendPriority

/** Where and how urgently a report is sent. */
data class SendContext(val backend: String, val priority: SendPriority) {
    /**
     * Returns a new context and leaves this one unchanged.
     */
    fun withPriority(priority: SendPriority) = copy(priority = priority)
}
