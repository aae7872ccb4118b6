// Stand-in for the app's holder of an audio renderer.
package androidx.lifecycle

class E_2(@JvmField val v: Any?)
