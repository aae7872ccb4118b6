/*
 * Owns one single-thread executor, so jobs submitted to it run one at a time in order.
 */
package workers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackgroundWorker {
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
