/*
 * Three levels of urgency a report can be sent with.
 */
package priority

enum class SendPriority { DEFAULT, VERY_LOW, HIGHEST }
