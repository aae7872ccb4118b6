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

/** [b] context, [c] database id, [d] persistence key, [k] client provider. */
class FirebaseFirestore(@JvmField val b: Context, @JvmField val c: String, @JvmField val d: String) {
    private val queue = SerialQueue(Executors.newSingleThreadExecutor())
    @JvmField val k = ClientProvider { SyncClient(b, d, c, queue) }

    /** Clears persistence. */
    fun a(): Future<*> = CompletionSource().also { queue.execute(TaskRunnable(28, this, it)) }

    /** Terminates the client. */
    fun j(): Future<*> = synchronized(k) {
        k.ensureClient()
        k.client!!.terminate()
    }

    /** Completes once all work queued before it has run. */
    fun l(): Future<*> = queue.enqueue {}
}
