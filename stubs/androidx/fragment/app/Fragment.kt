// Stand-ins for the app's fragment classes: an animated operation and a host activity.
package androidx.fragment.app

import android.view.View
import host.ComponentHost

/** An animated operation on [view]; [completion] completes it. */
class AnimationInfo(@JvmField val view: View, @JvmField val completion: Runnable)

open class FragmentActivity : ComponentHost()
