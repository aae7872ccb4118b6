/*
 * Runs one of many unrelated deferred jobs from a single Runnable, chosen by the integer kind set
 * at construction, with two untyped payload slots whose meaning depends on that kind. run() casts
 * first and second to the types the chosen case expects, does the work, and reports results
 * through whatever reply or completion object came in a slot. Several Firestore cases block the
 * running thread on TaskAwait.await until the underlying task settles, then answer a Reply or fail
 * it through ErrorReplies. The player cases merge an info update into shared PlayerCore state and
 * deliver messages. Some cases take locks on shared objects (the Firestore instance map, client
 * providers, the user id reference) so that their read and write steps are not interleaved with
 * other holders of the same lock.
 */
package app.task

import analytics.AnalyticsCollector
import analytics.EventAction
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.support.v4.media.session.PluginRegistry
import android.view.ViewGroup
import androidx.fragment.app.AnimationInfo
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AudioSinkListener
import apps.AppInstance
import audio.AudioConfig
import audio.DispatchTask
import callbacks.IntCallback
import channel.ResultReply
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.firestore.FirebaseFirestore
import common.Assertions
import common.ValueSource
import compress.CompressTask
import config.PluginConfig
import core.CorePlugin
import database.DatabaseException
import database.ListenerEntry
import database.QueryEvent
import errors.ErrorReplies
import events.EventDispatcher
import executor.SerialQueue
import exif.ImageHeaderParser
import formats.FormatHandler
import future.ChainedFuture
import future.FutureUtils
import handlers.MessagingPlugin
import host.BackDispatcher
import host.ComponentHost
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicMarkableReference
import jobs.MetadataJob
import keys.MetadataFileWriter
import keys.StringSanitizer
import listeners.TokenForwarder
import logging.DebugLog
import messages.Reply
import metadata.UserMetadata
import observers.DispatcherObserver
import persistence.PersistenceCleaner
import player.InfoUpdate
import player.PlaybackThread
import player.PlayerCore
import player.PlayerError
import player.PlayerMessage
import player.PlaylistTimeline
import player.RenderCounters
import player.SourceHolder
import plugin.AppRequest
import plugin.FirestorePlugin
import plugin.InstanceEntry
import priority.SendPriority
import registry.FormatRegistry
import results.Outcome
import settings.LogSettings
import sinks.ListReceiver
import source.PeriodId
import sync.ClientTask
import sync.SyncClient
import tasks.CompletionSource
import timeline.MediaTimeline
import transport.DeliveryRuntime
import transport.SendContext
import upload.ReportUploader
import util.TaskAwait
import workers.BackgroundWorker

/**
 * The caller must pair each kind with payloads of the matching types, since every case casts
 * unconditionally and a mismatch fails with ClassCastException at that cast.
 */
class TaskRunnable(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {
    override fun run() {
        // Kinds 0 through 28 have their own branches; any other value falls into the else branch,
        // which treats first as a ListenerEntry.
        when (kind) {
            0 -> {
                // Kind 0 stores a new user id and, only if it differs from the current one,
                // schedules a metadata job to persist it.
                val facade = first as ReportingFacade
                val userId = second as String?
                val metadata = facade.controller.metadata
                val sanitized = StringSanitizer.sanitize(1024, userId)
                // Locking the reference makes read, compare and set one step relative to other
                // code that locks the same object, so two callers cannot both see the old id and
                // both schedule a write.
                synchronized(metadata.userIdReference as AtomicMarkableReference<*>) {
                    val current = (metadata.userIdReference as AtomicMarkableReference<*>).reference as String?
                    // nothing to persist when the id did not change
                    if (sanitized == current) {
                        return
                    }
                    (metadata.userIdReference as AtomicMarkableReference<String?>).set(sanitized, true)
                }
                (metadata.worker as BackgroundWorker).executor.submit(MetadataJob(13, metadata))
                return
            }
            1 -> {
                val container = first as ViewGroup
                val operation = second as AnimationInfo
                // The view transition ends before the operation's completion runs, so the
                // completion sees the view already detached from the transition.
                container.endViewTransition(operation.view)
                operation.completion.run()
            }
            2 -> {
                val metadata = first as UserMetadata
                (metadata.writer as MetadataFileWriter).writeKeys(metadata.sessionId as String?, second as List<*>?)
                return
            }
            3 -> {
                val activity: ComponentHost = first as FragmentActivity
                val dispatcher = second as BackDispatcher
                // Kind 3 ties the back dispatcher to the activity's lifecycle through an observer
                // built with that activity.
                activity.lifecycle.addObserver(DispatcherObserver(1, dispatcher, activity))
                return
            }
            4 -> {
                val context = second as Context
                val task = first as CompressTask
                // The argument list is positional: bytes, width, height, quality, rotate, adjust
                // flag, format, keep-exif flag, sample size, at indexes 0 through 8.
                val arr = task.call.arguments as List<*>
                val imageBytes = arr[0] as ByteArray
                val inputWidth = arr[1] as Int
                val inputHeight = arr[2] as Int
                val quality = arr[3] as Int
                val rotate = arr[4] as Int
                val shouldAdjustOrientation = arr[5] as Boolean
                val format = arr[6] as Int
                val keepExif = arr[7] as Boolean
                val inSampleSize = arr[8] as Int
                // The EXIF rotation is read only when adjustment is requested, and any parse
                // failure counts as no rotation rather than failing the compression.
                val rotation: Int =
                    if (shouldAdjustOrientation)
                        try {
                            ImageHeaderParser(ByteArrayInputStream(imageBytes)).rotationDegrees()
                        } catch (e: Exception) { 0 }
                    else 0
                // width and height swap places for quarter turns
                val targetHeight = if (rotation == 90 || rotation == 270) inputWidth else inputHeight
                val targetWidth = if (rotation == 90 || rotation == 270) inputHeight else inputWidth
                // An unknown format code yields no handler, and the caller then gets a null reply
                // instead of an error.
                val converter = FormatRegistry.handlers.get(format) as FormatHandler?
                if (converter == null) {
                    DebugLog.print("No support format.")
                    task.reply(null)
                } else {
                    val stream = ByteArrayOutputStream()
                    try {
                        // The handler receives the sum of the requested and EXIF rotations, so
                        // rotate 90 on an image with EXIF 90 is passed as 180.
                        converter.compress(
                            context,
                            imageBytes,
                            stream,
                            targetWidth,
                            targetHeight,
                            quality,
                            rotate + rotation,
                            keepExif,
                            inSampleSize
                        )
                        // Each path replies exactly once: the bytes on success, null on any
                        // exception, and the stream is closed in every case.
                        task.reply(stream.toByteArray())
                    } catch (e: Exception) {
                        if (PluginConfig.verbose) e.printStackTrace()
                        task.reply(null)
                    } finally {
                        stream.close()
                    }
                }
                return
            }
            5 -> {
                // Kind 5 forwards second as the success value, and does nothing when no reply
                // object was supplied.
                val reply = first as ResultReply?
                if (reply != null) {
                    reply.success(second as Serializable?)
                }
                return
            }
            6 -> {
                // Kind 6 reschedules the uploader's transport context at the highest priority.
                val uploader = first as ReportUploader
                try {
                    val holder = uploader.transport
                    val sendContext = (holder.context as SendContext).withPriority(SendPriority.HIGHEST)
                    DeliveryRuntime.instance().scheduler.schedule(sendContext, 1)
                } catch (e: Exception) {
                }
                (second as CountDownLatch).countDown()
                return
            }
            7 -> {
                // Kind 7 deletes the named app; an IllegalStateException from delete is ignored
                // and still counts as success, while other failures, including the name lookup, go
                // to setException.
                val appName = second as String?
                val completion = first as CompletionSource
                try {
                    val app = AppInstance.getByName(appName)
                    try {
                        app.delete()
                    } catch (e: IllegalStateException) {
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            8 -> {
                val task = second as Runnable
                val queue = first as SerialQueue
                try {
                    // The finally block advances the serial queue even when the task throws, so
                    // one failing task does not stall the tasks queued behind it.
                    task.run()
                } finally {
                    queue.scheduleNext()
                }
                return
            }
            9 -> {
                (first as TokenForwarder).events.emit(second as String?)
                return
            }
            10 -> {
                // Kind 10 tears down the plugin and settles the completion with null or the thrown
                // exception.
                val plugin = first as CorePlugin
                val completion = second as CompletionSource
                try {
                    plugin.teardown()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            11 -> {
                (first as ListReceiver).deliver(second as ArrayList<*>?)
                return
            }
            12 -> {
                // Kind 12 reads the current value and passes it straight to the callback on this
                // thread.
                val value = (first as ValueSource).currentValue()
                (second as IntCallback).accept(value)
                return
            }
            13 -> {
                val request = first as AppRequest
                val reply = second as Reply
                try {
                    // This blocks until persistence clearing finishes; a failure surfaces as an
                    // exception and is sent as an error reply.
                    TaskAwait.await(FirestorePlugin.firestoreFor(request).clearPersistence())
                    reply.success(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(reply, e)
                }
                return
            }
            14 -> {
                val request = first as AppRequest
                val reply = second as Reply
                try {
                    val provider = FirestorePlugin.firestoreFor(request).clientProvider
                    // Under the provider lock the client is created if needed, checked for
                    // termination and given the task, so concurrent callers share one client; this
                    // matches enableNetwork except that the task is built with 2 instead of 1.
                    val task = synchronized(provider) {
                        provider.ensureClient()
                        val client = provider.client as SyncClient
                        client.verifyNotTerminated()
                        val clientTask = ClientTask(client, 2)
                        client.queue.enqueue(clientTask)
                    }
                    // The wait happens after the lock is released, so other callers can enqueue
                    // while this one blocks.
                    TaskAwait.await(task)
                    reply.success(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(reply, e)
                }
                return
            }
            15 -> {
                val enabled = first as Boolean?
                val reply = second as Reply
                try {
                    // A null flag throws from !! and is reported through the reply like any other
                    // error; true sets level 1, false sets level 2.
                    if (enabled!!) {
                        LogSettings.level = 1
                    } else {
                        LogSettings.level = 2
                    }
                    reply.success(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(reply, e)
                }
                return
            }
            16 -> {
                val plugin = first as FirestorePlugin
                val completion = second as CompletionSource
                try {
                    // Kind 16 terminates every known Firestore instance, removes each from the
                    // map, then resets the plugin.
                    val instances = FirestorePlugin.instances
                    synchronized(instances) {
                        // Iterating over a copy of the keys allows entries to be removed from the
                        // map inside the loop.
                        for (firestore in ArrayList(instances.keys)) {
                            TaskAwait.await(firestore.terminate())
                            val current = FirestorePlugin.instances
                            // This locks the same map again, which the outer synchronized block
                            // already holds, so the inner lock is re-entered.
                            synchronized(current) {
                                if ((current.get(firestore) as InstanceEntry?) != null) {
                                    current.remove(firestore)
                                }
                            }
                        }
                    }
                    // Reset runs only if every instance terminated; the first failure skips the
                    // remaining instances and the reset and goes to setException.
                    plugin.reset()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
                return
            }
            17 -> {
                enableNetwork()
                return
            }
            18 -> {
                val request = first as AppRequest
                val reply = second as Reply
                try {
                    // This blocks until the instance's pending writes are done before replying
                    // with success.
                    TaskAwait.await(FirestorePlugin.firestoreFor(request).waitForPendingWrites())
                    reply.success(null)
                } catch (e: Exception) {
                    ErrorReplies.sendError(reply, e)
                }
                return
            }
            19 -> {
                terminateFirestore()
                return
            }
            20 -> {
                // Kind 20 runs the background Dart callback for the intent, passing the latch in
                // second along with it.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor
                    .executeDartCallbackInBackgroundIsolate(first as Intent?, second as CountDownLatch?)
                return
            }
            21 -> {
                // Kind 21 folds an info update from the playback thread into PlayerCore once all
                // outstanding operations have been acknowledged.
                val playerCore = first as PlayerCore
                val update = second as InfoUpdate
                var positionDiscontinuity = true
                // With pendingAcks 3 and operationAcks 2, one ack remains and nothing below is
                // applied yet.
                playerCore.pendingAcks -= update.operationAcks
                val remainingAcks = playerCore.pendingAcks
                // A discontinuity is recorded even while acks remain, so its reason is kept until
                // the state is finally applied.
                if (update.hasDiscontinuity) {
                    playerCore.pendingReason = update.discontinuityReason
                    playerCore.hasPendingDiscontinuity = true
                }
                // only apply the new state once every pending operation is acknowledged
                if (remainingAcks == 0) {
                    val newTimeline = update.state.timeline
                    // When the timeline goes from non-empty to empty, the masking window index and
                    // position are reset to -1 and 0.
                    if (!playerCore.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        playerCore.maskingWindowIndex = -1
                        playerCore.maskingPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        val timelines = (newTimeline as PlaylistTimeline).childTimelines.asList()
                        // Child timelines are matched to source holders by index, so the counts
                        // must be equal or checkState fails.
                        Assertions.checkState(timelines.size == playerCore.holders.size)
                        for (i in timelines.indices) {
                            (playerCore.holders.get(i) as SourceHolder).timeline = timelines.get(i) as MediaTimeline
                        }
                    }
                    var startPositionUs = -9223372036854775807L
                    if (playerCore.hasPendingDiscontinuity) {
                        // The same period and a start equal to the current position mean the
                        // playback position did not actually jump.
                        if (update.state.periodId.equals(playerCore.playbackInfo.periodId) &&
                            update.state.startPositionUs == playerCore.playbackInfo.positionUs
                        ) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            // For a content period in a non-empty timeline the start is shifted
                            // into window time, e.g. 2000000 plus a positionInWindowUs of 500000
                            // gives 2500000; ads and empty timelines keep the raw start.
                            if (!newTimeline.isEmpty() && !update.state.periodId.isAd()) {
                                val state = update.state
                                val periodId = state.periodId
                                val contentPositionUs = state.startPositionUs
                                val periodUid = periodId.periodUid
                                val period = playerCore.period
                                newTimeline.fillPeriod(periodUid, period)
                                startPositionUs = contentPositionUs + period.positionInWindowUs
                            } else {
                                startPositionUs = update.state.startPositionUs
                            }
                        }
                    } else {
                        startPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // The flag is cleared before the update is published, so a later update begins
                    // with no pending discontinuity.
                    playerCore.hasPendingDiscontinuity = false
                    playerCore.updatePlaybackInfo(
                        update.state,
                        1,
                        positionDiscontinuity,
                        playerCore.pendingReason,
                        startPositionUs,
                        -1,
                        false
                    )
                }
                return
            }
            22 -> {
                deliverMessage()
                return
            }
            23 -> {
                // Kind 23 completes a chained future from its input: a cancelled input cancels it,
                // otherwise a failure of the input becomes its failure.
                val input: Future<*> = second as ListenableFuture<*>
                val future = first as ChainedFuture
                try {
                    if (input.isCancelled) {
                        future.pendingInput = null
                        future.cancel(false)
                    } else {
                        try {
                            FutureUtils.awaitDone(input)
                        } catch (e: ExecutionException) {
                            // An ExecutionException is unwrapped so the future fails with the
                            // input's own cause rather than the wrapper.
                            future.setFailure(e.cause)
                        } catch (t: Throwable) {
                            future.setFailure(t)
                        }
                    }
                } finally {
                    // finish runs in every path, including cancellation and failure.
                    future.finish(null)
                }
                return
            }
            24 -> {
                (first as ChainedFuture).finish(second as Outcome?)
                return
            }
            25 -> {
                // Kind 25 clears the registry, completes with null and then detaches the plugin,
                // in that order.
                PluginRegistry.clear()
                (first as CompletionSource).setResult(null)
                (second as MessagingPlugin).detach()
                return
            }
            26 -> {
                notifyListeners()
                return
            }
            27 -> {
                // Kind 27 posts the audio config to the renderer's dispatcher handler; with no
                // handler the event is dropped.
                val audioConfig = second as AudioConfig?
                val dispatcher = (first as AudioSinkListener).renderer.eventDispatcher
                val handler: Handler? = dispatcher.handler
                if (handler != null) {
                    handler.post(DispatchTask(dispatcher, audioConfig, 2))
                }
                return
            }
            28 -> {
                val completion = second as CompletionSource
                val firestore = first as FirebaseFirestore
                try {
                    // Only a DatabaseException is routed to the completion; on success the
                    // completion gets null.
                    PersistenceCleaner.clear(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    completion.setResult(null)
                } catch (e: DatabaseException) {
                    completion.setException(e)
                }
                return
            }
            else -> {
                (first as ListenerEntry).owner.dispatcher.dispatch(second as QueryEvent?)
                return
            }
        }
    }

    /**
     * The arguments are swapped into place: the completion goes to first and the app name to
     * second, as kind 7 reads them.
     */
    constructor(appName: String?, completion: CompletionSource?) : this(7, completion, appName)

    /**
     * Builds kind 23 with the future first and its input second; flag is not stored.
     */
    constructor(future: ChainedFuture?, input: ListenableFuture<*>?, flag: Int) : this(23, future, input)

    /**
     * Kind 17 follows the same locked client setup and blocking wait as kind 14, but builds the
     * task with 1.
     */
    private fun enableNetwork() {
        val request = first as AppRequest
        val reply = second as Reply
        try {
            val provider = FirestorePlugin.firestoreFor(request).clientProvider
            val task = synchronized(provider) {
                provider.ensureClient()
                val client = provider.client as SyncClient
                client.verifyNotTerminated()
                val clientTask = ClientTask(client, 1)
                client.queue.enqueue(clientTask)
            }
            TaskAwait.await(task)
            reply.success(null)
        } catch (e: Exception) {
            ErrorReplies.sendError(reply, e)
        }
    }

    /**
     * Kind 19 terminates one instance, waits for that to finish, then removes it from the shared
     * map under the map's lock before replying.
     */
    private fun terminateFirestore() {
        val request = first as AppRequest
        val reply = second as Reply
        try {
            val firestore: FirebaseFirestore = FirestorePlugin.firestoreFor(request)
            TaskAwait.await(firestore.terminate())
            val instances = FirestorePlugin.instances
            synchronized(instances) {
                if ((instances.get(firestore) as InstanceEntry?) != null) {
                    instances.remove(firestore)
                }
            }
            reply.success(null)
        } catch (e: Exception) {
            ErrorReplies.sendError(reply, e)
        }
    }

    /**
     * Kind 22 delivers a player message to its target on the current thread.
     */
    private fun deliverMessage() {
        val message = second as PlayerMessage
        first as PlaybackThread
        try {
            // The empty block only acquires and releases the message lock, waiting for any thread
            // that currently holds it.
            synchronized(message) {}
            // A canceled message returns without being handled or marked processed.
            if (message.isCanceled) {
                return
            }
            try {
                message.target.handleMessage(message.type, message.payload)
            } finally {
                // The message is marked processed even when its handler throws.
                message.markAsProcessed(true)
            }
        } catch (e: PlayerError) {
            // A PlayerError is logged and rethrown wrapped in a RuntimeException, so it escapes
            // run.
            Assertions.logError(
                "ExoPlayerImplInternal",
                "Unexpected error delivering message on external thread.",
                e
            )
            throw RuntimeException(e)
        }
    }

    /**
     * Kind 26 sends an analytics event stamped with the event time of the queue tracker's reading
     * period.
     */
    private fun notifyListeners() {
        val dispatcher = first as EventDispatcher
        val counters = second as RenderCounters
        // As in deliverMessage, this only waits for any current holder of the counters' lock.
        synchronized(counters) {}
        val listener = dispatcher.listener
        val collector: AnalyticsCollector = listener.player.analytics
        collector.sendEvent(collector.eventTimeFor(collector.queueTracker.readingPeriod as PeriodId?), 1013, EventAction(17))
    }
}
