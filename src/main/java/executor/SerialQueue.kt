package executor

import app.task.TaskRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Future
import tasks.CompletionSource

/** Runs what it is given on [executor] one at a time, in order. */
class SerialQueue(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(task: Runnable) {
        // Kind 8 wraps the task with this queue; the ordering test shows the next task starts only
        // after this one ends, even when it throws.
        tasks.add(TaskRunnable(8, this, task))
        // Start only when idle; otherwise the running task leads on to this one.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // Leaves active null once the queue is empty, so the next execute starts at once.
        active = tasks.poll()
        active?.let(executor::execute)
    }

    /** Queues [task]; the returned task completes when it has run. */
    fun enqueue(task: Runnable): Future<*> = CompletionSource().also {
        execute {
            try {
                task.run()
                it.setResult(null)
            } catch (e: Exception) {
                it.setException(e)
            }
        }
    }
}
