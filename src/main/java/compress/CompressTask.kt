package compress

import android.os.Handler
import android.os.Looper
import app.task.TaskRunnable
import channel.ResultReply

/** One compress call from the channel: kind 4 reads [call]'s arguments and answers through [reply]. */
class CompressTask(@JvmField val call: Call, private val result: ResultReply?) {
    class Call(@JvmField val arguments: Any?)

    fun reply(value: Any?) {
        /**
         * Posting to the main looper means the reply arrives after this returns, through task kind
         * 5.
         */
        Handler(Looper.getMainLooper()).post(TaskRunnable(5, result, value))
    }
}
