/*
 * Receives a list, which may be null, handed on by a task.
 */
package sinks

fun interface ListReceiver {
    fun deliver(list: ArrayList<*>?)
}
