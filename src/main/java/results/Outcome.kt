/*
 * Wraps one value, possibly null, that completes a chained future.
 */
package results

class Outcome(@JvmField val value: Any?)
