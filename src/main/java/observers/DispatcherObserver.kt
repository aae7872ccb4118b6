package observers

import host.BackDispatcher
import host.ComponentHost
import host.HostLifecycle

/** Binds [dispatcher] to [host] once the host is created ([kind] 1). */
class DispatcherObserver(
    @JvmField val kind: Int,
    private val dispatcher: BackDispatcher,
    private val host: ComponentHost
) : HostLifecycle.Observer {
    override fun onCreate() {
        // Runs after the activity's super.onCreate; back presses before that do nothing.
        dispatcher.host = host
    }
}
