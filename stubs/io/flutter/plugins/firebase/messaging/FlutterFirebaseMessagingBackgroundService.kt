// Stand-in for the engine's background runner: hands each message to the handler that the caller set.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField val flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor()
    }
}

class FlutterFirebaseMessagingBackgroundExecutor {
    @JvmField var handler: ((Bundle?) -> Unit)? = null

    fun executeDartCallbackInBackgroundIsolate(intent: Intent?, latch: CountDownLatch?) {
        // This runs inline, not in a Dart isolate.
        handler?.invoke(intent?.extras)
        latch?.countDown()
    }
}
