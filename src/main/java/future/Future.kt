package future

import app.task.TaskRunnable
import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import results.Outcome

/** Completes once every input is done; fails or is cancelled with the first input that does. */
class ChainedFuture(inputs: List<ListenableFuture<*>>) : AbstractFuture<Any?>() {
    /**
     * Cleared when the last input finishes.
     */
    @JvmField var pendingInput: List<ListenableFuture<*>>? = inputs
    /**
     * Counts down once per finished input; with no inputs nothing ever calls finish.
     */
    private val remaining = AtomicInteger(inputs.size)

    init {
        // With the direct executor the callback runs on the thread completing the input, or at
        // once if it is already done.
        for (input in inputs) input.addListener(TaskRunnable(this, input, 0), MoreExecutors.directExecutor())
    }

    /**
     * A null throws NullPointerException; once done, later completions are ignored, so the first
     * failure wins.
     */
    fun setFailure(t: Throwable?) = setException(t!!)

    /** Counts an input done; the last completes this with the outcome's value. */
    fun finish(outcome: Outcome?) {
        // Only the call that reaches zero sets the result.
        if (remaining.decrementAndGet() == 0) {
            pendingInput = null
            set(outcome?.value)
        }
    }
}

object FutureUtils {
    /**
     * Waits through interrupts and restores the interrupt flag; a failure comes as
     * ExecutionException.
     */
    @JvmStatic
    fun awaitDone(future: Future<*>): Any? = Uninterruptibles.getUninterruptibly(future)
}
