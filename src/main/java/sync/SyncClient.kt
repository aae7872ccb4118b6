package sync

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import executor.SerialQueue
import java.util.concurrent.Future
import persistence.PersistenceCleaner

/** The instance's client: its local database, opened on [queue] when it starts, and its network state. */
class SyncClient(context: Context, persistenceKey: String, databaseId: String, @JvmField val queue: SerialQueue) {
    /**
     * Written by ClientTask and read from other threads, hence volatile.
     */
    @JvmField @Volatile var networkEnabled = true
    @Volatile private var terminated = false
    /**
     * Touched only by queue tasks, which run one at a time.
     */
    private var database: SQLiteDatabase? = null

    init {
        // Opens on the queue after the constructor returns; tasks queued later see it set.
        queue.execute { database = context.openOrCreateDatabase(PersistenceCleaner.databaseName(persistenceKey, databaseId), Context.MODE_PRIVATE, null) }
    }

    fun verifyNotTerminated() = check(!terminated) { "The client has already been terminated" }

    fun terminate(): Future<*> {
        // Set before the close is queued, so verifyNotTerminated rejects calls at once, before the
        // database closes.
        terminated = true
        return queue.enqueue { database?.close() }
    }
}

/** Starts the client on first use. */
class ClientProvider(private val factory: () -> SyncClient) {
    @JvmField var client: SyncClient? = null

    @Synchronized
    fun ensureClient() {
        // Synchronized so two first calls cannot build two clients.
        if (client == null) client = factory()
    }
}

/** Turns the client's network on ([kind] 1) or off (2). */
class ClientTask(private val client: SyncClient, private val kind: Int) : Runnable {
    override fun run() {
        // Any kind other than 1 turns the network off.
        client.networkEnabled = kind == 1
    }
}
