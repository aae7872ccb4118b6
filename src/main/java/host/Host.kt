package host

import android.app.Activity
import android.os.Bundle

/** An activity that tells its [lifecycle]'s observers when it is created. */
open class ComponentHost : Activity() {
    @JvmField val lifecycle = HostLifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so observers see a created activity; adding an observer
        // during this loop throws ConcurrentModificationException.
        lifecycle.observers.forEach { it.onCreate() }
    }
}

class HostLifecycle {
    @JvmField val observers = ArrayList<Observer>()

    fun addObserver(observer: Observer) {
        observers.add(observer)
    }

    fun interface Observer {
        fun onCreate()
    }
}

/** Takes back presses; bound to a [host], it finishes it. */
class BackDispatcher {
    @JvmField var host: Activity? = null

    fun onBackPressed() {
        // Does nothing until something binds a host.
        host?.finish()
    }
}
