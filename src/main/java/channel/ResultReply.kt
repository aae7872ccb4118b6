/*
 * Receives the successful result of a channel call, which may be null.
 */
package channel

fun interface ResultReply {
    fun success(value: Any?)
}
