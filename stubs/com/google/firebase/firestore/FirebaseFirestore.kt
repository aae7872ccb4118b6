// Replacement for the client SDK's entry class: one database instance with a local SQLite client.
package com.google.firebase.firestore

import android.content.Context
import app.task.TaskRunnable
import executor.SerialQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import sync.ClientProvider
import sync.SyncClient
import tasks.CompletionSource

class FirebaseFirestore(@JvmField val context: Context, @JvmField val databaseId: String, @JvmField val persistenceKey: String) {
    private val queue = SerialQueue(Executors.newSingleThreadExecutor())
    @JvmField val clientProvider = ClientProvider { SyncClient(context, persistenceKey, databaseId, queue) }

    fun clearPersistence(): Future<*> = CompletionSource().also { queue.execute(TaskRunnable(28, this, it)) }

    fun terminate(): Future<*> = synchronized(clientProvider) {
        clientProvider.ensureClient()
        clientProvider.client!!.terminate()
    }

    /** Completes once all work queued before it has run. */
    fun waitForPendingWrites(): Future<*> = queue.enqueue {}
}
