package messages

/** Answers a channel call. */
interface Reply {
    fun success(result: Any?)

    /**
     * The message may be null when the failure carries none.
     */
    fun error(message: String?)
}
