// Stand-ins for the app's fragment classes: an animated operation and a host activity.
package androidx.fragment.app

import host.ComponentHost

/** An animated operation; [b] completes it. */
class f_2(@JvmField val b: Runnable)

open class z : ComponentHost()
