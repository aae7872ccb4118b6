package util

import java.util.concurrent.Future

/**
 * Blocks with no timeout; an interrupt throws InterruptedException.
 */
object TaskAwait {
    /** Blocks until [task] is done; its failure comes as ExecutionException with the cause. */
    @JvmStatic
    fun await(task: Future<*>): Any? = task.get()
}
