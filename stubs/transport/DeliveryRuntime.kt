// Stand-in for the report-delivery service: its scheduler keeps what it was asked to send.
package transport

class DeliveryRuntime private constructor() {
    @JvmField val scheduler = Scheduler()

    class Scheduler {
        @JvmField val scheduled = ArrayList<Pair<SendContext, Int>>()

        @Synchronized
        fun schedule(context: SendContext, attempt: Int) {
            scheduled.add(context to attempt)
        }
    }

    companion object {
        private val instance = DeliveryRuntime()

        @JvmStatic
        fun instance() = instance
    }
}
