// Stand-ins for the app's fragment classes: an animated operation and a host activity.
package androidx.fragment.app

import android.view.View
import host.ComponentHost

/** An animated operation on [view]; [b] completes it. */
class f_2(@JvmField val view: View, @JvmField val b: Runnable)

open class z : ComponentHost()
