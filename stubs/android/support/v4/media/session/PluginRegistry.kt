// Stand-in for the app's messaging reset: empties the plugin's registrars and channels.
package android.support.v4.media.session

import handlers.ChannelRegistry
import handlers.MessagingPlugin

object PluginRegistry {
    @JvmStatic
    fun clear() {
        MessagingPlugin.registrars.clear()
        ChannelRegistry.channels.clear()
    }
}
