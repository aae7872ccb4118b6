/*
 * A callback that receives a single int value.
 */
package callbacks

fun interface IntCallback {
    fun accept(value: Int)
}
