/*
 * Checks report-side tasks run through TaskRunnable: writing the user id through a background
 * worker, replacing the keys file, and flushing an uploader. The writes land in a temp folder
 * under the session s1, and flushing schedules at the highest priority on the shared delivery
 * scheduler.
 */
package app.task

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import keys.MetadataFileWriter
import metadata.UserMetadata
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import priority.SendPriority
import transport.DeliveryRuntime
import transport.SendContext
import upload.ReportTransport
import upload.ReportUploader
import workers.BackgroundWorker

@RunWith(RobolectricTestRunner::class)
class ReportJobsTest {
    private val folder = Files.createTempDirectory("reports").toFile()
    private val metadata = UserMetadata("s1", MetadataFileWriter(folder), BackgroundWorker())
    private val userFile = File(folder, "s1/user")

    private fun setUserId(id: String) {
        TaskRunnable(0, ReportingFacade(ReportController(metadata)), id).run()
        // Waits for an empty task on the worker's executor and relies on it running after the
        // queued write, so the file is read only once that write is done.
        metadata.worker.executor.submit {}.get()
    }

    @Test
    fun userIdIsWrittenOnceAndCut() {
        // Surrounding spaces are trimmed before writing.
        setUserId(" user-1 ")
        assertEquals("user-1", userFile.readText())
        userFile.delete()
        setUserId("user-1")
        // The same id is not written again, so the deleted file stays gone.
        assertFalse(userFile.exists())
        setUserId("x".repeat(2000))
        // A 2000-character id is cut to 1024.
        assertEquals(1024, userFile.readText().length)
    }

    @Test
    fun keysReplaceTheKeysFile() {
        TaskRunnable(2, metadata, listOf("a")).run()
        // The second call replaces the keys rather than merging them.
        TaskRunnable(2, metadata, listOf("b", "c")).run()
        assertEquals(JSONArray(listOf("b", "c")).toString(), File(folder, "s1/keys").readText())
    }

    @Test
    fun flushSchedulesAtHighestAndCountsDown() {
        val context = SendContext("reports", SendPriority.DEFAULT)
        val latch = CountDownLatch(1)
        TaskRunnable(6, ReportUploader(ReportTransport(context)), latch).run()
        // The scheduler is shared by the whole process, so only its last entry is checked: a copy
        // of the context at HIGHEST priority with attempt 1. The context itself keeps DEFAULT.
        assertEquals(context.withPriority(SendPriority.HIGHEST) to 1, DeliveryRuntime.instance().scheduler.scheduled.last())
        assertEquals(SendPriority.DEFAULT, context.priority)
        assertEquals(0L, latch.count)
        val second = CountDownLatch(1)
        TaskRunnable(6, ReportUploader(ReportTransport("none")), second).run()
        // The latch is counted down even for a transport that was built from a name rather than a
        // context.
        assertEquals(0L, second.count)
    }
}
