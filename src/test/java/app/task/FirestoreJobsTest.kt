/*
 * Robolectric tests that drive Firestore job kinds through TaskRunnable with a Reply that records
 * "ok" or the error message, covering network state, the database file, the instance map, the
 * logging level and query dispatch.
 */
package app.task

import apps.AppInstance
import database.ListenerEntry
import database.QueryEvent
import database.QueryListener
import messages.Reply
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.PersistenceCleaner
import plugin.AppRequest
import plugin.FirestorePlugin
import plugin.InstanceEntry
import settings.LogSettings
import tasks.CompletionSource

@RunWith(RobolectricTestRunner::class)
class FirestoreJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val request = AppRequest("app", "(default)")
    private val databaseFile = context.getDatabasePath(PersistenceCleaner.databaseName("app", "(default)"))

    init {
        // Registers "app" so that firestoreFor can find its context through getByName.
        AppInstance.initialize("app", context)
    }

    @After
    fun forget() = FirestorePlugin.instances.clear()

    /** Runs a kind and returns "ok" or "error: message" as it replied. */
    private fun run(kind: Int, first: Any?): String? {
        var answer: String? = "no reply"
        TaskRunnable(kind, first, object : Reply {
            override fun success(result: Any?) { answer = "ok" }
            override fun error(message: String?) { answer = "error: $message" }
        }).run()
        return answer
    }

    /**
     * The !! needs an earlier call in the same test to have started the client.
     */
    private fun client() = FirestorePlugin.firestoreFor(request).clientProvider.client!!

    @Test
    fun networkOffAndOn() {
        // Kind 14 turns the network off and kind 17 turns it back on, both on the same cached
        // instance.
        assertEquals("ok", run(14, request))
        assertFalse(client().networkEnabled)
        assertEquals("ok", run(17, request))
        assertTrue(client().networkEnabled)
    }

    @Test
    fun clearPersistenceDeletesTheDatabase() {
        assertEquals("ok", run(18, request))
        assertEquals("ok", run(14, request))
        // This is the file SyncClient opens on its queue under PersistenceCleaner.databaseName.
        assertTrue(databaseFile.exists())
        assertEquals("ok", run(13, request))
        assertFalse(databaseFile.exists())
        databaseFile.createNewFile()
        val completion = CompletionSource()
        // Kind 28 takes the instance itself rather than a request, and it must clear the recreated
        // file too.
        TaskRunnable(28, FirestorePlugin.firestoreFor(request), completion).run()
        assertEquals(null, completion.get())
        assertFalse(databaseFile.exists())
    }

    @Test
    fun terminateRemovesTheInstance() {
        val old = FirestorePlugin.firestoreFor(request)
        assertEquals("ok", run(19, request))
        assertTrue(FirestorePlugin.instances.isEmpty())
        // Putting the terminated instance back lets kind 17 reach its client, whose
        // verifyNotTerminated check supplies the error message.
        FirestorePlugin.instances[old] = InstanceEntry(request)
        assertEquals("error: The client has already been terminated", run(17, request))
        FirestorePlugin.instances.clear()
        assertNotSame(old, FirestorePlugin.firestoreFor(request))
        // An unknown app fails in getByName, and the reply carries that exception's message.
        assertEquals("error: No app named other", run(18, AppRequest("other", "(default)")))
    }

    @Test
    fun terminateAllResetsThePlugin() {
        FirestorePlugin.firestoreFor(request)
        FirestorePlugin.firestoreFor(AppRequest("app", "second"))
        val plugin = FirestorePlugin()
        plugin.listeners["q"] = ListenerEntry(QueryListener {})
        val completion = CompletionSource()
        // Kind 16 must drop every cached instance, here both database ids, and the plugin's
        // listeners.
        TaskRunnable(16, plugin, completion).run()
        assertEquals(null, completion.get())
        assertTrue(FirestorePlugin.instances.isEmpty())
        assertTrue(plugin.listeners.isEmpty())
    }

    @Test
    fun loggingLevel() {
        assertEquals("ok", run(15, true))
        assertEquals(1, LogSettings.level)
        assertEquals("ok", run(15, false))
        assertEquals(2, LogSettings.level)
        // A null argument gets an error whose message is null, which the string template prints as
        // null.
        assertEquals("error: null", run(15, null))
    }

    @Test
    fun queryEventReachesTheDispatcher() {
        val event = QueryEvent(listOf("doc"))
        var got: QueryEvent? = null
        TaskRunnable(99, ListenerEntry(QueryListener { got = it }), event).run()
        // Kind 99 hands the very same event object to the entry owner's dispatcher.
        assertSame(event, got)
    }
}
