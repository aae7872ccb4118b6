/*
 * Replies with the message of the exception's deepest cause, which may be null.
 */
package errors

import com.google.common.base.Throwables
import messages.Reply

object ErrorReplies {
    @JvmStatic
    fun sendError(reply: Reply, e: Exception) = reply.error(Throwables.getRootCause(e).message)
}
