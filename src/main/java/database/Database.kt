package database

class DatabaseException(message: String) : Exception(message)

class QueryEvent(@JvmField val documents: List<Any?>)

/** A query listener of the channel; its [dispatcher] sends events to the caller. */
class QueryListener(@JvmField val dispatcher: Dispatcher) {
    /**
     * Called once per query event; the event may be null.
     */
    fun interface Dispatcher {
        fun dispatch(event: QueryEvent?)
    }
}

class ListenerEntry(@JvmField val owner: QueryListener)
