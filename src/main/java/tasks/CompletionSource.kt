package tasks

import java.util.concurrent.CompletableFuture

/** A task that its owner completes with a result or an exception. */
class CompletionSource : CompletableFuture<Any?>() {
    /**
     * Only the first completion counts; later calls are ignored.
     */
    fun setResult(result: Any?) {
        complete(result)
    }

    fun setException(e: Exception) {
        completeExceptionally(e)
    }
}
