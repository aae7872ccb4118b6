package plugin

import apps.AppInstance
import com.google.firebase.firestore.FirebaseFirestore
import database.ListenerEntry

/** Which database of which app a call is for. */
data class AppRequest(val appName: String, val databaseId: String)

class InstanceEntry(@JvmField val request: AppRequest)

/** Keeps one database instance per app and database id, and the query listeners of the channel. */
class FirestorePlugin {
    /**
     * Keyed by listener id; reset drops them all.
     */
    @JvmField val listeners = HashMap<String, ListenerEntry>()

    fun reset() = listeners.clear()

    companion object {
        // Lock on this map for every read and write.
        @JvmField val instances = HashMap<FirebaseFirestore, InstanceEntry>()

        /** The instance registered for the request's app and database, made and registered when there is none. */
        @JvmStatic
        fun firestoreFor(request: AppRequest): FirebaseFirestore = synchronized(instances) {
            // Lookup and insert sit in one synchronized block, so a request gets at most one
            // instance; an unknown app name throws from getByName.
            instances.entries.firstOrNull { it.value.request == request }?.key
                ?: FirebaseFirestore(AppInstance.getByName(request.appName).context, request.databaseId, request.appName)
                    .also { instances[it] = InstanceEntry(request) }
        }
    }
}
