/*
 * Checks tasks run through TaskRunnable against a future that chains its inputs, a view transition
 * and an activity's back handling. The chained future waits for every input, ends as soon as one
 * input fails or is cancelled, and an outcome can complete it directly.
 */
package app.task

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.AnimationInfo
import androidx.fragment.app.FragmentActivity
import com.google.common.util.concurrent.SettableFuture
import future.ChainedFuture
import host.BackDispatcher
import java.io.IOException
import java.util.concurrent.ExecutionException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import results.Outcome

@RunWith(RobolectricTestRunner::class)
class FutureHostJobsTest {
    private val first = SettableFuture.create<Any?>()
    private val second = SettableFuture.create<Any?>()
    private val chained = ChainedFuture(listOf(first, second))

    @Test
    fun completesAfterEveryInput() {
        first.set(1)
        assertFalse(chained.isDone)
        second.set(2)
        // Once both inputs are set, the chained result is null rather than either input's value.
        assertEquals(null, chained.get())
    }

    @Test
    fun failedOrCancelledInputEndsIt() {
        val failure = IOException("lost")
        first.setException(failure)
        // The first failure ends it while second is still pending, and get wraps that same
        // exception as the cause.
        assertSame(failure, assertThrows(ExecutionException::class.java) { chained.get() }.cause)
        val other = SettableFuture.create<Any?>()
        val cancelled = ChainedFuture(listOf(other))
        other.cancel(false)
        assertTrue(cancelled.isCancelled)
    }

    @Test
    fun outcomeCompletesItWithItsValue() {
        first.set(1)
        // Only first is set, so the outcome completes the chained future before second ever is.
        TaskRunnable(24, chained, Outcome("value")).run()
        assertEquals("value", chained.get())
    }

    @Test
    fun animationEndCompletesTheOperation() {
        var completed = false
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val view = View(container.context)
        container.addView(view)
        // With a transition started, the removed view stays attached to container, so the null
        // parent checked below shows that the task ended the transition.
        container.startViewTransition(view)
        container.removeView(view)
        TaskRunnable(1, container, AnimationInfo(view) { completed = true }).run()
        assertTrue(completed)
        assertNull(view.parent)
    }

    @Test
    fun backPressFinishesTheHost() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        val dispatcher = BackDispatcher()
        // This runs before create, yet the back press after creation still finishes the activity.
        TaskRunnable(3, controller.get(), dispatcher).run()
        controller.create()
        dispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
