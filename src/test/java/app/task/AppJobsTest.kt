/*
 * Robolectric tests that run TaskRunnable directly on the test thread and check what each job kind
 * leaves behind: registry entries, queue order, delivered values, background messages and reset
 * plugin state.
 */
package app.task

import android.content.Intent
import android.os.Bundle
import apps.AppInstance
import core.CorePlugin
import executor.SerialQueue
import handlers.ChannelRegistry
import handlers.MessagingPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import listeners.TokenForwarder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tasks.CompletionSource

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun deleteApp() {
        AppInstance.initialize("gone", context)
        val completion = CompletionSource()
        // Deleting a registered app completes with null and removes the app from the registry.
        TaskRunnable("gone", completion).run()
        assertNull(completion.get())
        assertThrows(IllegalStateException::class.java) { AppInstance.getByName("gone") }
        val unknown = CompletionSource()
        // A second delete of the same name fails through getByName, and get wraps that
        // IllegalStateException in ExecutionException.
        TaskRunnable("gone", unknown).run()
        assertTrue(assertThrows(ExecutionException::class.java) { unknown.get() }.cause is IllegalStateException)
    }

    @Test
    fun serialQueueRunsInOrderOneAtATime() {
        // Three pool threads leave room for tasks to overlap if the queue did not run them one at
        // a time.
        val queue = SerialQueue(Executors.newFixedThreadPool(3))
        val order = Collections.synchronizedList(ArrayList<Int>())
        val running = AtomicInteger()
        val done = CountDownLatch(1)
        for (i in 0..4) queue.execute {
            // A failed assert here is thrown on a pool thread, not on the test thread.
            assertEquals(1, running.incrementAndGet())
            Thread.sleep(5)
            order.add(i)
            running.decrementAndGet()
            // Tasks 3 and 4 still have to run after task 2 throws, or the latch never opens.
            if (i == 2) throw IllegalStateException("task 2")
            if (i == 4) done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf(0, 1, 2, 3, 4), order)
    }

    @Test
    fun valuesReachTheirReceivers() {
        val got = ArrayList<Any?>()
        TaskRunnable(9, TokenForwarder { got.add(it) }, "token").run()
        TaskRunnable(11, sinks.ListReceiver { got.add(it) }, arrayListOf(1)).run()
        // Kind 12 reads the source's current value and passes it on, so 7 becomes the third item.
        TaskRunnable(12, common.ValueSource { 7 }, callbacks.IntCallback { got.add(it) }).run()
        assertEquals(listOf("token", listOf(1), 7), got)
    }

    @Test
    fun teardownDeletesEveryApp() {
        AppInstance.initialize("a", context)
        AppInstance.initialize("b", context)
        val completion = CompletionSource()
        // Both apps, and any other entry in the registry, must be gone afterwards.
        TaskRunnable(10, CorePlugin(), completion).run()
        assertNull(completion.get())
        assertTrue(AppInstance.apps.isEmpty())
    }

    @Test
    fun backgroundMessageReachesTheHandler() {
        var extras: Bundle? = null
        FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handler = { extras = it }
        val latch = CountDownLatch(1)
        TaskRunnable(20, Intent().putExtra("id", "m1"), latch).run()
        assertEquals("m1", extras?.getString("id"))
        // A count of 0 right after run means kind 20 counts the latch down before it returns; the
        // test never waits on the latch.
        assertEquals(0L, latch.count)
    }

    @Test
    fun messagingResetEmptiesAndDetaches() {
        MessagingPlugin.registrars.add("registrar")
        ChannelRegistry.channels["messaging"] = "channel"
        val plugin = MessagingPlugin(context)
        val completion = CompletionSource()
        // Kind 25 must empty both static collections, complete the task and clear the plugin's
        // context.
        TaskRunnable(25, completion, plugin).run()
        assertTrue(MessagingPlugin.registrars.isEmpty() && ChannelRegistry.channels.isEmpty())
        assertTrue(completion.isDone)
        assertNull(plugin.context)
    }
}
