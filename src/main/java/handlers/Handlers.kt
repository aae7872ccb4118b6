package handlers

import android.content.Context

/** The messaging plugin; [context] is what it holds from its host while attached. */
class MessagingPlugin(@JvmField var context: Context?) {
    fun detach() {
        // Drops the host's context so the detached plugin no longer holds it.
        context = null
    }

    companion object {
        /**
         * Process-wide and unsynchronized.
         */
        @JvmField val registrars = ArrayList<Any>()
    }
}

object ChannelRegistry {
    @JvmField val channels = HashMap<String, Any>()
}
